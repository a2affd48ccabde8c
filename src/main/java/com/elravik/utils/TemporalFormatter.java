/*
 * Renders java.time values and SQL timestamps as "yyyy-MM-dd HH:mm:ss" text, adding only the
 * significant fractional-second digits and, for offset-bearing types, the offset id. The public
 * format method picks a branch by runtime type, and its branches share one fraction routine.
 */
package com.elravik.utils;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public class TemporalFormatter {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String format(TemporalAccessor temporal) {
        // LocalDateTime has no offset
        if (temporal instanceof LocalDateTime ldt) {
            return formatDateTime(ldt);
        }

        // OffsetDateTime and ZonedDateTime get their offset id appended
        if (temporal instanceof OffsetDateTime odt) {
            // The offset id is "Z" for UTC and otherwise like "+05:30", appended with no
            // separator, so noon at +05:30 gives "... 12:00:00+05:30".
            return formatDateTime(odt.toLocalDateTime()) + odt.getOffset().getId();
        }
        if (temporal instanceof ZonedDateTime zdt) {
            // Only the offset is appended; a region zone's name is not shown.
            return formatDateTime(zdt.toLocalDateTime()) + zdt.getOffset().getId();
        }

        // Instant: convert to UTC LocalDateTime
        if (temporal instanceof Instant instant) {
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
            return formatDateTime(ldt) + "Z";
        }

        // LocalDate has no time component
        if (temporal instanceof LocalDate ld) {
            return ld.format(DATE_FORMAT);
        }

        // OffsetTime but not LocalTime
        if (temporal instanceof OffsetTime ot) {
            return formatTime(ot.toLocalTime()) + ot.getOffset().getId();
        }

        // LocalTime
        if (temporal instanceof LocalTime lt) {
            return formatTime(lt);
        }

        // Types matched by no branch, such as YearMonth, fall back to their own toString text.
        return temporal.toString();
    }

    private static String formatDateTime(LocalDateTime ldt) {
        return appendFractional(ldt.format(DATETIME_FORMAT), ldt.getNano());
    }

    private static String formatTime(LocalTime lt) {
        return appendFractional(lt.format(TIME_FORMAT), lt.getNano());
    }

    private static String appendFractional(String base, int nanos) {
        // Zero nanos add no dot at all, because stripping zeros would leave nothing after it.
        if (nanos == 0) {
            return base;
        }
        // Preserve all fractional digits (milliseconds, microseconds, nanoseconds)
        String frac = String.format("%09d", nanos).replaceAll("0+$", "");
        return base + "." + frac;
    }

    /**
     * A null timestamp throws NullPointerException; a Timestamp's nanos carry through, and no
     * offset is added.
     */
    public static String formatTimestamp(Timestamp ts) {
        return formatDateTime(ts.toLocalDateTime());
    }
}
