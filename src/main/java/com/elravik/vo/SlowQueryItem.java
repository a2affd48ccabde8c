/*
 * Holds one slow-query record as six strings (SQL text, duration, rows examined and sent, schema,
 * start time) behind plain getters and setters. Equality, hashing and the text form are all
 * computed field by field from these six values. Nothing parses or checks the values, so numbers
 * and times are kept exactly as given.
 */
package com.elravik.vo;

public class SlowQueryItem {
    private String sqlText;
    /**
     * Kept as text, so equality is textual: "100" and "100.0" make two items unequal even though
     * they read as the same duration.
     */
    private String executionTimeMs;
    private String rowsExamined;
    private String rowsSent;
    private String schema;
    private String startTime;

    public String getSqlText() {
        return this.sqlText;
    }

    public String getExecutionTimeMs() {
        return this.executionTimeMs;
    }

    public String getRowsExamined() {
        return this.rowsExamined;
    }

    public String getRowsSent() {
        return this.rowsSent;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public void setSqlText(final String sqlText) {
        this.sqlText = sqlText;
    }

    public void setExecutionTimeMs(final String executionTimeMs) {
        this.executionTimeMs = executionTimeMs;
    }

    public void setRowsExamined(final String rowsExamined) {
        this.rowsExamined = rowsExamined;
    }

    public void setRowsSent(final String rowsSent) {
        this.rowsSent = rowsSent;
    }

    public void setSchema(final String schema) {
        this.schema = schema;
    }

    public void setStartTime(final String startTime) {
        this.startTime = startTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SlowQueryItem)) return false;
        final SlowQueryItem other = (SlowQueryItem) o;
        if (!other.canEqual(this)) return false;
        final Object this$sqlText = this.getSqlText();
        final Object other$sqlText = other.getSqlText();
        if (this$sqlText == null ? other$sqlText != null : !this$sqlText.equals(other$sqlText)) return false;
        final Object this$executionTimeMs = this.getExecutionTimeMs();
        final Object other$executionTimeMs = other.getExecutionTimeMs();
        if (this$executionTimeMs == null ? other$executionTimeMs != null : !this$executionTimeMs.equals(other$executionTimeMs))
            return false;
        final Object this$rowsExamined = this.getRowsExamined();
        final Object other$rowsExamined = other.getRowsExamined();
        if (this$rowsExamined == null ? other$rowsExamined != null : !this$rowsExamined.equals(other$rowsExamined))
            return false;
        final Object this$rowsSent = this.getRowsSent();
        final Object other$rowsSent = other.getRowsSent();
        if (this$rowsSent == null ? other$rowsSent != null : !this$rowsSent.equals(other$rowsSent)) return false;
        final Object this$schema = this.getSchema();
        final Object other$schema = other.getSchema();
        if (this$schema == null ? other$schema != null : !this$schema.equals(other$schema)) return false;
        final Object this$startTime = this.getStartTime();
        final Object other$startTime = other.getStartTime();
        if (this$startTime == null ? other$startTime != null : !this$startTime.equals(other$startTime)) return false;
        return true;
    }

    /**
     * A subclass that adds its own fields should override this to accept only its own type, which
     * keeps equals symmetric between the two classes.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SlowQueryItem;
    }

    @Override
    public int hashCode() {
        // The hash folds each field in as result * 59 plus the field's hash, with 43 standing for
        // null. For a first field of null, the result goes from 1 to 1 * 59 + 43 = 102. Every
        // field has a setter, so changing one after the item is placed in a hash-based set or map
        // changes its hash and the entry can no longer be found.
        final int PRIME = 59;
        int result = 1;
        final Object $sqlText = this.getSqlText();
        result = result * PRIME + ($sqlText == null ? 43 : $sqlText.hashCode());
        final Object $executionTimeMs = this.getExecutionTimeMs();
        result = result * PRIME + ($executionTimeMs == null ? 43 : $executionTimeMs.hashCode());
        final Object $rowsExamined = this.getRowsExamined();
        result = result * PRIME + ($rowsExamined == null ? 43 : $rowsExamined.hashCode());
        final Object $rowsSent = this.getRowsSent();
        result = result * PRIME + ($rowsSent == null ? 43 : $rowsSent.hashCode());
        final Object $schema = this.getSchema();
        result = result * PRIME + ($schema == null ? 43 : $schema.hashCode());
        final Object $startTime = this.getStartTime();
        result = result * PRIME + ($startTime == null ? 43 : $startTime.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // A null field prints as the word null, and the SQL text is printed in full.
        return "SlowQueryItem(sqlText=" + this.getSqlText() + ", executionTimeMs=" + this.getExecutionTimeMs() + ", rowsExamined=" + this.getRowsExamined() + ", rowsSent=" + this.getRowsSent() + ", schema=" + this.getSchema() + ", startTime=" + this.getStartTime() + ")";
    }
}
