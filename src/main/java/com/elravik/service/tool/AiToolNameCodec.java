/*
 * Converts tool names between a dotted internal form and a wire form with double underscores, so
 * "sql.run" goes out as "sql__run" and comes back as "sql.run". isValidWireName limits wire names
 * to ASCII letters, digits, underscore and hyphen.
 */
package com.elravik.service.tool;

public final class AiToolNameCodec {

    private static final String WIRE_SEPARATOR = "__";
    private static final String INTERNAL_SEPARATOR = ".";

    private AiToolNameCodec() {
    }

    public static String toWire(String internalName) {
        // Null and empty names pass through unchanged in both directions.
        if (internalName == null || internalName.isEmpty()) {
            return internalName;
        }
        return internalName.replace(INTERNAL_SEPARATOR, WIRE_SEPARATOR);
    }

    public static String toInternal(String wireName) {
        if (wireName == null || wireName.isEmpty()) {
            return wireName;
        }
        // Every "__" becomes ".", so an internal name round-trips only if it has no "__" of its
        // own.
        return wireName.replace(WIRE_SEPARATOR, INTERNAL_SEPARATOR);
    }

    public static boolean isValidWireName(String wireName) {
        if (wireName == null || wireName.isEmpty()) {
            return false;
        }
        // Explicit ASCII ranges reject accented and other non-ASCII letters. A dotted internal
        // name also fails here, because '.' is not allowed.
        for (int i = 0; i < wireName.length(); i++) {
            char c = wireName.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_'
                    || c == '-';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }
}
