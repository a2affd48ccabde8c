/*
 * Shrinks sample data rows before they go into an AI context: up to a row limit of rows are kept,
 * each is copied into a new insertion-ordered map, and any String value longer than the field
 * limit is cut and ends with "...". applyStructureOnly instead drops the sample rows and marks the
 * snapshot structure-only. normalizeLimit replaces a negative limit with its default, but a zero
 * limit is kept as given.
 */
package com.elravik.utils;

import com.elravik.dto.AiContextSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AI 上下文裁剪工具
 */
public final class AiContextTrimUtils {

    public static final int DEFAULT_MAX_SAMPLE_ROWS = 20;
    public static final int DEFAULT_MAX_FIELD_LENGTH = 128;

    private AiContextTrimUtils() {
    }

    public static List<Map<String, Object>> trimSampleRows(List<Map<String, Object>> sampleRows) {
        return trimSampleRows(sampleRows, DEFAULT_MAX_SAMPLE_ROWS, DEFAULT_MAX_FIELD_LENGTH);
    }

    public static List<Map<String, Object>> trimSampleRows(List<Map<String, Object>> sampleRows,
                                                           int maxSampleRows,
                                                           int maxFieldLength) {
        // Null or empty input is returned as is rather than copied, so the caller may get back its
        // own list object.
        if (sampleRows == null || sampleRows.isEmpty()) {
            return sampleRows;
        }

        final int safeMaxRows = normalizeLimit(maxSampleRows, DEFAULT_MAX_SAMPLE_ROWS);
        final int safeMaxFieldLength = normalizeLimit(maxFieldLength, DEFAULT_MAX_FIELD_LENGTH);
        List<Map<String, Object>> trimmedRows = new ArrayList<>();
        // Example: 50 rows with a limit of 20 keeps rows 0 to 19, and a limit of 0 gives an empty
        // list.
        for (Map<String, Object> row : sampleRows.subList(0, Math.min(sampleRows.size(), safeMaxRows))) {
            Map<String, Object> nextRow = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                nextRow.put(entry.getKey(), truncateValue(entry.getValue(), safeMaxFieldLength));
            }
            trimmedRows.add(nextRow);
        }
        return trimmedRows;
    }

    public static AiContextSnapshot applyStructureOnly(AiContextSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        // This changes the given snapshot and returns it, and the sample rows become null rather
        // than an empty list.
        snapshot.setContextMode(AiContextSnapshot.ContextMode.STRUCTURE_ONLY);
        snapshot.setSampleRows(null);
        return snapshot;
    }

    public static Object truncateValue(Object value, int maxFieldLength) {
        if (!(value instanceof String text)) {
            return value;
        }
        final int safeMaxFieldLength = normalizeLimit(maxFieldLength, DEFAULT_MAX_FIELD_LENGTH);
        // Example: a limit of 5 turns "abcdefgh" into "abcde...", so a result can be three
        // characters longer than the limit. Values that are not strings, such as numbers, pass
        // through unchanged.
        if (text.length() <= safeMaxFieldLength) {
            return text;
        }
        return text.substring(0, safeMaxFieldLength) + "...";
    }

    private static int normalizeLimit(int value, int fallback) {
        // Only negative values are replaced, so 0 means keep nothing.
        return value < 0 ? fallback : value;
    }
}
