/*
 * Signals that a node's version differed from the version the caller expected, and keeps the path
 * and both versions for callers that handle the exception.
 */
package com.elravik.zookeeper.exception;

import com.elravik.common.BusinessException;

/**
 * Exception raised when a ZooKeeper node version does not match the expected version.
 *
 * <p>Carries error code 409.</p>
 */
public class ZooKeeperVersionConflictException extends BusinessException {

    private final String path;

    private final Integer expectedVersion;

    private final Integer actualVersion;

    public ZooKeeperVersionConflictException(String path, Integer expectedVersion, Integer actualVersion) {
        // The message is built by a static helper because the super call must come first in a
        // constructor, before any fields are assigned.
        super(409, buildMessage(path, expectedVersion, actualVersion));
        this.path = path;
        this.expectedVersion = expectedVersion;
        this.actualVersion = actualVersion;
    }

    public String getPath() {
        return path;
    }

    public Integer getExpectedVersion() {
        return expectedVersion;
    }

    public Integer getActualVersion() {
        return actualVersion;
    }

    private static String buildMessage(String path, Integer expectedVersion, Integer actualVersion) {
        // A null actual version is shown as "unknown"; for example, path /a with expected 3 and
        // actual null gives "ZooKeeper node version conflict at /a: expected 3, actual unknown".
        String actual = actualVersion == null ? "unknown" : actualVersion.toString();
        return "ZooKeeper node version conflict at " + path + ": expected " + expectedVersion
                + ", actual " + actual;
    }

}
