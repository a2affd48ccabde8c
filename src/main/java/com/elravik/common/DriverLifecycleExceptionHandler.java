/*
 * Maps DriverInUseException to a 409 Conflict response whose body carries the error code, message,
 * usage details, the current timestamp and the trace id from MDC. HIGHEST_PRECEDENCE puts this
 * advice ahead of others, so it handles this exception before any handler registered for its
 * BusinessException supertype.
 */
package com.elravik.common;

import com.elravik.vo.DriverUsageDetailVO;

import java.util.List;

import org.slf4j.MDC;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@Order(Ordered.HIGHEST_PRECEDENCE)
@RestControllerAdvice
public class DriverLifecycleExceptionHandler {

    @ExceptionHandler(DriverInUseException.class)
    public ResponseEntity<DriverInUseResponse> handleDriverInUse(DriverInUseException error) {
        DriverInUseResponse body = new DriverInUseResponse(
                error.getErrorCode(),
                error.getMessage(),
                error.getDetails(),
                System.currentTimeMillis(),
                MDC.get("traceId")
        );
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    public record DriverInUseResponse(
            String code,
            String message,
            List<DriverUsageDetailVO> details,
            long timestamp,
            String traceId
    ) {
    }
}
