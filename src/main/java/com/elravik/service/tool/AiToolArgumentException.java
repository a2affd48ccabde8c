/*
 * Unchecked error for bad tool arguments, which the registry reports as TOOL_ARGUMENT_INVALID.
 */
package com.elravik.service.tool;

public class AiToolArgumentException extends RuntimeException {

    public AiToolArgumentException(String message) {
        super(message);
    }
}
