/*
 * Reports whether a driver key equals "h2" once trimmed, lowercased and with underscores made
 * hyphens; null counts as empty.
 */
package com.elravik.driver;

import java.util.Locale;

public final class DriverKeyPolicy {

    private DriverKeyPolicy() {
    }

    public static boolean isApplicationClasspathOnly(String driverKey) {
        return "h2".equals((driverKey == null ? "" : driverKey.trim().toLowerCase(Locale.ROOT))
                .replace('_', '-'));
    }
}
