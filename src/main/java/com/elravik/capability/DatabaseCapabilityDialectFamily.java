/*
 * Broad SQL dialect groups that a database capability can be classified under.
 */
package com.elravik.capability;

public enum DatabaseCapabilityDialectFamily {
    MYSQL,
    POSTGRESQL,
    ORACLE,
    SQLSERVER,
    SQLITE,
    ANSI,
    NOSQL,
    GENERIC
}
