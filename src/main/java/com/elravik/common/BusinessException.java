/*
 * Unchecked exception that carries a numeric error code next to its message; the two constructors
 * that take no code set it to 500.
 */
package com.elravik.common;

/**
 * 业务异常：用户可修正的错误，默认错误码 500。
 */
public class BusinessException extends RuntimeException {

    private final Integer code;

    public BusinessException(String message) {
        this(500, message);
    }

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
        this.code = 500;
    }

    public Integer getCode() {
        return code;
    }
}
