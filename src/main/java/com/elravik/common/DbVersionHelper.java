/*
 * Turns free-form database version strings into [major, minor, patch] arrays and compares them
 * against fixed thresholds for particular products. Every product check except the Kingbase one
 * parses the string the same way.
 */
package com.elravik.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbVersionHelper {

    /**
     * find() takes the first dotted match anywhere in the text, e.g. "8.0.33-log" -> [8,0,33] and
     * "PostgreSQL 14.5 on x86_64" -> [14,5,0].
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");
    private static final Pattern MAJOR_ONLY_PATTERN = Pattern.compile("(\\d+)");

    public static int[] parseVersion(String versionString) {
        if (versionString == null) {
            return null;
        }

        Matcher matcher = VERSION_PATTERN.matcher(versionString);
        if (matcher.find()) {
            int major = Integer.parseInt(matcher.group(1));
            int minor = Integer.parseInt(matcher.group(2));
            int patch = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
            return new int[]{major, minor, patch};
        }

        // Used only when no dotted pair exists, e.g. "V12" -> [12,0,0]. A digit run too large for
        // int throws NumberFormatException, which is not caught here.
        Matcher majorOnly = MAJOR_ONLY_PATTERN.matcher(versionString);
        if (majorOnly.find()) {
            return new int[]{Integer.parseInt(majorOnly.group(1)), 0, 0};
        }

        return null;
    }

    /**
     * Only major and minor are compared, and patch is ignored: [12,1,0] meets 12.1, [12,0,9] does
     * not, and [13,0,0] does.
     */
    public static boolean isVersionAtLeast(int[] version, int major, int minor) {
        if (version == null) {
            return false;
        }
        if (version[0] > major) {
            return true;
        }
        if (version[0] == major && version[1] >= minor) {
            return true;
        }
        return false;
    }

    public static boolean isMySql55OrOlder(String versionString) {
        int[] v = parseVersion(versionString);
        // Example: "5.5.62" -> true, "4.1.0" -> true, "5.6.0" -> false; an unparsable string gives
        // false.
        return v != null && (v[0] < 5 || (v[0] == 5 && v[1] <= 5));
    }

    public static boolean isMySql8OrNewer(String versionString) {
        int[] v = parseVersion(versionString);
        return isVersionAtLeast(v, 8, 0);
    }

    public static boolean isOceanBase3x(String versionString) {
        int[] v = parseVersion(versionString);
        return v != null && v[0] == 3;
    }

    public static boolean isOceanBase4OrNewer(String versionString) {
        int[] v = parseVersion(versionString);
        return isVersionAtLeast(v, 4, 0);
    }

    public static boolean isSqlServer2012OrNewer(String versionString) {
        int[] v = parseVersion(versionString);
        return isVersionAtLeast(v, 11, 0);
    }

    public static boolean isKingbaseV8R6OrNewer(String versionString) {
        if (versionString == null) {
            return false;
        }
        // A plain case-sensitive substring test with no numeric parsing, so only these three
        // release tags match.
        return versionString.contains("V8R6") || versionString.contains("V8R7") || versionString.contains("V8R8");
    }

    public static boolean isDM8OrNewer(String versionString) {
        int[] v = parseVersion(versionString);
        return isVersionAtLeast(v, 8, 0);
    }

    public static boolean isOracle12cOrNewer(String versionString) {
        int[] v = parseVersion(versionString);
        return isVersionAtLeast(v, 12, 1);
    }

    public static boolean isPostgreSQL10OrNewer(String versionString) {
        int[] v = parseVersion(versionString);
        return isVersionAtLeast(v, 10, 0);
    }
}
