/*
 * How a database folds identifiers written without quotes.
 */
package com.elravik.capability;

public enum DatabaseCapabilityIdentifierCase {
    PRESERVE,
    LOWER,
    UPPER
}
