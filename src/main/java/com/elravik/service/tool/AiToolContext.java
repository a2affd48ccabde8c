/*
 * Per-call state handed to tools: the run, conversation and workbench tab the call came from, and
 * the data source, database and schema it targets. It also carries cooperative cancellation and an
 * optional absolute deadline in epoch milliseconds. Tools must poll cancelled() and expired()
 * themselves.
 */
package com.elravik.service.tool;

import java.util.function.BooleanSupplier;

public record AiToolContext(
        String runId,
        String conversationId,
        Long dataSourceId,
        String databaseName,
        String schemaName,
        String workbenchTabId,
        BooleanSupplier cancelToken,
        Long deadlineMillis
) {

    /**
     * A null token means the run can never report cancellation.
     */
    public boolean cancelled() {
        return cancelToken != null && cancelToken.getAsBoolean();
    }

    /** 距 run deadline 剩余毫秒；无 deadline 时返回 Long.MAX_VALUE。 */
    public long remainingMillis() {
        if (deadlineMillis == null) {
            return Long.MAX_VALUE;
        }
        // Goes negative once the deadline has passed; a deadline 1000 ms in the past gives -1000.
        return deadlineMillis - System.currentTimeMillis();
    }

    public boolean expired() {
        return remainingMillis() <= 0;
    }

    public static AiToolContext of(Long dataSourceId, String databaseName, String schemaName) {
        // Only the target location is set, so cancelled() is false and remainingMillis() is
        // Long.MAX_VALUE.
        return new AiToolContext(null, null, dataSourceId, databaseName, schemaName, null, null, null);
    }
}
