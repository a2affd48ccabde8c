/*
 * Binds the current SQL execution id and timeout to the calling thread, so code deeper in a tool
 * call can read them without extra parameters. withSqlExecution sets the value for one action and
 * restores the earlier value afterwards.
 */
package com.elravik.service.tool;

import java.util.concurrent.Callable;

public final class AiToolExecutionContext {

    private static final ThreadLocal<SqlExecution> CURRENT_SQL_EXECUTION = new ThreadLocal<>();

    private AiToolExecutionContext() {
    }

    public record SqlExecution(String executionId, int timeoutSecs) {
    }

    /**
     * Returns null when called outside withSqlExecution on this thread.
     */
    public static SqlExecution currentSqlExecution() {
        return CURRENT_SQL_EXECUTION.get();
    }

    public static <T> T withSqlExecution(String executionId, int timeoutSecs, Callable<T> action) throws Exception {
        // Keeping the previous value lets calls nest: an inner call restores the outer execution
        // instead of clearing it.
        SqlExecution previous = CURRENT_SQL_EXECUTION.get();
        CURRENT_SQL_EXECUTION.set(new SqlExecution(executionId, timeoutSecs));
        try {
            return action.call();
        } finally {
            if (previous == null) {
                // Removing the entry, rather than setting null, leaves nothing behind on pooled
                // threads after the outermost call.
                CURRENT_SQL_EXECUTION.remove();
            } else {
                CURRENT_SQL_EXECUTION.set(previous);
            }
        }
    }
}
