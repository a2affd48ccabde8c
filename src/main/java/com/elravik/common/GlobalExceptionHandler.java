/*
 * Turns exceptions thrown while handling web requests into Result error bodies, with one handler
 * per exception type. Each handler first logs at warn or error with the MDC traceId and a method,
 * URI and query description of the current request. Spring sends each exception to the handler
 * whose declared type is nearest in its class hierarchy, so the Exception handler only gets what
 * no narrower handler takes. Most handlers put the error code only in the body. The
 * registry-change and not-found handlers also set the HTTP status. Database and unhandled
 * exceptions get caller-facing text from the helper methods at the end, and the unhandled one
 * walks the cause chain.
 */
package com.elravik.common;

import com.elravik.driver.registry.DriverRegistryChangedException;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * A null request gives "N/A", and a null or empty query is dropped, so GET on /api/items with
     * query page=2 becomes "GET /api/items?page=2".
     */
    static String describeRequest(HttpServletRequest req) {
        if (req == null) return "N/A";
        String query = req.getQueryString();
        return req.getMethod() + " " + req.getRequestURI()
                + (query != null && !query.isEmpty() ? "?" + query : "");
    }

    private String currentRequest() {
        try {
            // Outside a request-bound thread the holder has no attributes, which gives "N/A". The
            // catch turns a failed cast or lookup into "N/A" as well, so describing the request
            // does not throw out of a handler.
            ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            return attrs == null ? "N/A" : describeRequest(attrs.getRequest());
        } catch (Exception e) {
            return "N/A";
        }
    }

    @ExceptionHandler(DriverRegistryChangedException.class)
    public ResponseEntity<Result<Void>> handleDriverRegistryChanged(DriverRegistryChangedException e) {
        log.warn("Driver registry changed | traceId={} | req={} | code={} | msg={}",
                MDC.get("traceId"), currentRequest(), e.getCode(), e.getMessage());
        // Unlike most handlers here, this one sets HTTP 409 on the response as well as carrying
        // the exception's own code in the body.
        return ResponseEntity.status(HttpStatus.CONFLICT).body(Result.error(e.getCode(), e.getMessage()));
    }

    @ExceptionHandler(BusinessException.class)
    public Result<Void> handleBusinessException(BusinessException e) {
        log.warn("Business exception | traceId={} | req={} | code={} | msg={}",
                MDC.get("traceId"), currentRequest(), e.getCode(), e.getMessage());
        return Result.error(e.getCode(), e.getMessage());
    }

    @ExceptionHandler(BindException.class)
    public Result<Void> handleBindException(BindException e) {
        // Only the first field error is reported, as field name plus message. If the binding holds
        // only object-level errors, the fixed fallback text is used.
        String message = e.getBindingResult().getFieldErrors().stream()
                .map(error -> error.getField() + ": " + error.getDefaultMessage())
                .findFirst()
                .orElse("参数校验失败");
        log.warn("Validation failed | traceId={} | req={} | msg={}",
                MDC.get("traceId"), currentRequest(), message);
        return Result.error(400, message);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public Result<Void> handleMethodArgumentNotValid(MethodArgumentNotValidException e) {
        // Follows the same first-error rule as the bind handler, but the field name is left out
        // and only the default message is returned.
        String message = e.getBindingResult().getFieldErrors().stream()
                .map(err -> err.getDefaultMessage())
                .findFirst()
                .orElse("参数校验失败");
        log.warn("Argument not valid | traceId={} | req={} | msg={}",
                MDC.get("traceId"), currentRequest(), message);
        return Result.error(400, message);
    }

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public Result<Void> handleHttpMediaTypeNotSupported(HttpMediaTypeNotSupportedException e) {
        log.warn("Content-Type not supported | traceId={} | req={} | msg={}",
                MDC.get("traceId"), currentRequest(), e.getMessage());
        return Result.error(400, "请求 Content-Type 不正确，请使用 application/json");
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public Result<Void> handleHttpMessageNotReadable(HttpMessageNotReadableException e) {
        log.warn("Request body unreadable | traceId={} | req={} | msg={}",
                MDC.get("traceId"), currentRequest(), e.getMessage());
        return Result.error(400, "请求体格式错误，请检查 JSON 格式");
    }

    @ExceptionHandler(MissingServletRequestParameterException.class)
    public Result<Void> handleMissingParam(MissingServletRequestParameterException e) {
        log.warn("Missing parameter | traceId={} | req={} | param={}",
                MDC.get("traceId"), currentRequest(), e.getParameterName());
        return Result.error(400, "缺少必要参数: " + e.getParameterName());
    }

    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public Result<Void> handleTypeMismatch(MethodArgumentTypeMismatchException e) {
        log.warn("Parameter type mismatch | traceId={} | req={} | param={} | msg={}",
                MDC.get("traceId"), currentRequest(), e.getName(), e.getMessage());
        return Result.error(400, "参数类型错误: " + e.getName());
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public Result<Void> handleMethodNotSupported(HttpRequestMethodNotSupportedException e) {
        log.warn("Method not supported | traceId={} | req={} | method={}",
                MDC.get("traceId"), currentRequest(), e.getMethod());
        return Result.error(405, "不支持的请求方法: " + e.getMethod());
    }

    @ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<Result<Void>> handleNoResourceFound(NoResourceFoundException e) {
        log.warn("Resource not found | traceId={} | req={} | path={}",
                MDC.get("traceId"), currentRequest(), e.getResourcePath());
        // Sets a real 404 status, and the body echoes the missing resource path.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(Result.error(404, "接口不存在: " + e.getResourcePath()));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public Result<Void> handleIllegalArgument(IllegalArgumentException e) {
        log.warn("Illegal argument | traceId={} | req={} | msg={}",
                MDC.get("traceId"), currentRequest(), e.getMessage());
        return Result.error(400, e.getMessage());
    }

    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public Result<Void> handleMaxUploadSizeExceeded(MaxUploadSizeExceededException e) {
        log.warn("Upload file too large | traceId={} | req={} | msg={}",
                MDC.get("traceId"), currentRequest(), e.getMessage());
        return Result.error(413, "Upload file exceeds the 64MB limit");
    }

    /**
     * 数据库/JDBC 层异常，返回可定位问题的简短描述给调用方。
     */
    @ExceptionHandler(java.sql.SQLException.class)
    public Result<Void> handleSQLException(java.sql.SQLException e) {
        // The trailing e has no matching placeholder, so SLF4J logs it as the exception with its
        // stack trace.
        log.warn("Database error | traceId={} | req={} | sqlState={} | errorCode={} | msg={}",
                MDC.get("traceId"), currentRequest(), e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
        // Code 400 goes in the body, with text from sqlUserMessage, so the caller sees the driver
        // message, SQLState and vendor code.
        return Result.error(400, sqlUserMessage(e));
    }

    /** 生成数据库异常的用户可见描述：异常消息加上 SQLState 与 errorCode。 */
    private String sqlUserMessage(java.sql.SQLException e) {
        String raw = e.getMessage();
        StringBuilder sb = new StringBuilder();
        // A null or blank message falls back to the exception's simple class name, so the text is
        // never empty.
        if (raw != null && !raw.isBlank()) {
            sb.append(raw.trim());
        } else {
            sb.append(e.getClass().getSimpleName());
        }
        String sqlState = e.getSQLState();
        int errorCode = e.getErrorCode();
        // The bracket is added only when there is a non-blank SQLState or a non-zero errorCode.
        // For example, message "Duplicate key", state "23000" and code 1062 give "Duplicate key
        // [SQLState=23000, errorCode=1062]", while a blank state with code 7 gives "...
        // [errorCode=7]".
        if ((sqlState != null && !sqlState.isBlank()) || errorCode != 0) {
            sb.append(" [");
            if (sqlState != null && !sqlState.isBlank()) {
                sb.append("SQLState=").append(sqlState);
                if (errorCode != 0) {
                    sb.append(", ");
                }
            }
            if (errorCode != 0) {
                sb.append("errorCode=").append(errorCode);
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * 未预处理异常（含常见 {@link NullPointerException}）。
     * 错误描述包含异常类型、消息及根因摘要。
     */
    @ExceptionHandler(Exception.class)
    public Result<Void> handleException(Exception e) {
        // As in the SQL handler, the extra trailing e makes SLF4J log the full stack trace.
        log.error("System error | traceId={} | req={} | msg={}",
                MDC.get("traceId"), currentRequest(), e.getMessage(), e);
        return Result.error(exceptionUserMessage(e));
    }

    /** 生成未预处理异常的用户可见描述，包含顶层异常与根因。 */
    static String exceptionUserMessage(Throwable e) {
        String msg = e.getMessage();
        // With a message the head uses the simple class name; without one it uses the fully
        // qualified name.
        String head = (msg != null && !msg.isBlank())
                ? e.getClass().getSimpleName() + ": " + msg.trim()
                : e.getClass().getName();
        Throwable root = rootCause(e);
        // Here there is no cause, or a cause cycle led back to e, so the head alone is returned.
        if (root == e) {
            return head;
        }
        String rootMsg = root.getMessage();
        if (rootMsg != null && !rootMsg.isBlank()) {
            rootMsg = rootMsg.trim();
            // 根因消息已包含在顶层异常描述里（如 SQLException 包裹驱动异常），无需重复拼接
            if (head.contains(rootMsg)) {
                return head;
            }
            // For example, RuntimeException("load failed") caused by IOException("disk full")
            // gives "RuntimeException: load failed | 根因: IOException: disk full".
            return head + " | 根因: " + root.getClass().getSimpleName() + ": " + rootMsg;
        }
        return head;
    }

    /** 沿 cause 链走到最底层异常（避免循环引用时用快慢指针防死循环）。 */
    private static Throwable rootCause(Throwable e) {
        // Fast moves two links per round and slow moves one. For A->B->C, fast stops on C and
        // returns it. For a cycle A->B->A, slow and fast both sit on A after two rounds, so the
        // loop ends and returns A.
        Throwable slow = e;
        Throwable fast = e;
        while (fast.getCause() != null) {
            fast = fast.getCause();
            // Stopping here on a chain whose length leaves one link keeps fast on the last
            // exception instead of stepping past it.
            if (fast.getCause() == null) break;
            fast = fast.getCause();
            slow = slow.getCause();
            if (slow == fast) break;
        }
        return fast;
    }
}
