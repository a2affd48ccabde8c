/*
 * Quoting style a database uses for identifiers.
 */
package com.elravik.capability;

public enum DatabaseCapabilityIdentifierQuote {
    BACKTICK,
    DOUBLE_QUOTE,
    BRACKET,
    NONE
}
