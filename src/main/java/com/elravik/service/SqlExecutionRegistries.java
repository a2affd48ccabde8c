/*
 * Exposes one SqlExecutionRegistry created at class load; shared() returns that same instance on
 * every call.
 */
package com.elravik.service;

public final class SqlExecutionRegistries {

    private static final SqlExecutionRegistry SHARED = new SqlExecutionRegistry();

    private SqlExecutionRegistries() {
    }

    public static SqlExecutionRegistry shared() {
        return SHARED;
    }
}
