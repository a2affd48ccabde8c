/*
 * Generic response envelope built through the static factories. The success variants set code 200
 * and the message "success", with optional data. The error variants set the given code, or 500
 * when it is omitted, and leave data null.
 */
package com.elravik.common;

import lombok.Data;

/**
 * 统一响应体：code 200 表示成功，其余为 HTTP 风格的错误码。
 */
@Data
public class Result<T> {

    private Integer code;
    private String message;
    private T data;

    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setMessage("success");
        result.setData(data);
        return result;
    }

    public static <T> Result<T> error(String message) {
        return error(500, message);
    }

    public static <T> Result<T> error(Integer code, String message) {
        Result<T> result = new Result<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }
}
