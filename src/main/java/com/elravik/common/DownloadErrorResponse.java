/*
 * Turns a business error code and message into a JSON ResponseEntity that wraps Result.error.
 */
package com.elravik.common;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Converts business exceptions into a consistent JSON HTTP error response; only 4xx codes are kept, others become 500.
 */
public final class DownloadErrorResponse {

    private DownloadErrorResponse() {
    }

    public static HttpStatus toHttpStatus(Integer code) {
        if (code == null) {
            return HttpStatus.INTERNAL_SERVER_ERROR;
        }

        // resolve returns null for codes that are not standard statuses. For example, 404 stays
        // 404, while 503 and 1001 both become 500.
        HttpStatus resolved = HttpStatus.resolve(code);
        if (resolved != null && resolved.is4xxClientError()) {
            return resolved;
        }
        return HttpStatus.INTERNAL_SERVER_ERROR;
    }

    public static ResponseEntity<Result<Void>> of(BusinessException e) {
        return of(e.getCode(), e.getMessage());
    }

    public static ResponseEntity<Result<Void>> of(Integer code, String message) {
        return ResponseEntity.status(toHttpStatus(code))
                .contentType(MediaType.APPLICATION_JSON)
                .body(Result.error(code == null ? 500 : code, message));
    }
}
