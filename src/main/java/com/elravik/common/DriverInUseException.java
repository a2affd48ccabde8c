/*
 * Conflict error raised when a driver is still in use, carrying the usage entries that block the
 * update.
 */
package com.elravik.common;

import com.elravik.vo.DriverUsageDetailVO;

import java.util.List;

public class DriverInUseException extends BusinessException {

    public static final String ERROR_CODE = "DRIVER_IN_USE";

    private final List<DriverUsageDetailVO> details;

    public DriverInUseException(List<DriverUsageDetailVO> details) {
        super(409, "驱动正在使用中，无法更新运行时");
        // The details are copied into an unmodifiable list, and null becomes an empty list.
        // List.copyOf throws NullPointerException if any element is null.
        this.details = details == null ? List.of() : List.copyOf(details);
    }

    public String getErrorCode() {
        return ERROR_CODE;
    }

    public List<DriverUsageDetailVO> getDetails() {
        return details;
    }
}
