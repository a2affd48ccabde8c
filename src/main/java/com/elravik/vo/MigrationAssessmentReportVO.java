/*
 * Holds the results of a database migration assessment as a plain Lombok value object: the report
 * carries overall figures, a Meta block describing source and target, and lists of type issues,
 * object issues and recommendations, each built from its own nested class. Lombok generates
 * getters, setters, equality, a builder and both constructors for the report and for each nested
 * class.
 */
package com.elravik.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MigrationAssessmentReportVO {

    private String overallRisk;
    private String estimatedEffort;
    private Integer totalObjects;
    private List<TypeIssue> typeIssues;
    private List<ObjectIssue> objectIssues;
    private List<Recommendation> recommendations;
    private Meta meta;
    /**
     * Boxed types, here and in the nested classes, stay null when a builder call leaves them out.
     */
    private Boolean partial;
    private List<String> scanWarnings;

    /**
     * Because this is static, Lombok leaves it out of the builder, the constructors and the
     * accessors.
     */
    public static final int AFFECTED_COLUMN_SAMPLE_LIMIT = 50;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Meta {
        private String sourceName;
        private String sourceDbType;
        private String sourceDatabase;
        private String sourceVersion;
        private String targetDbType;
        private String targetVersion;
        private String assessedAt;
        private Integer tableCount;
        private Integer columnCount;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TypeIssue {
        private String sourceType;
        private String targetType;
        private String risk;
        private String warning;
        private Integer affectedCount;
        private Integer affectedTableCount;
        private List<String> affectedColumns;
        private Boolean truncated;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ObjectIssue {
        private String objectType;
        private String objectName;
        private String risk;
        private String reason;
        private String recommendation;
        private String category;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Recommendation {
        private String priority;
        private String title;
        private String detail;
        private List<String> relatedItems;
        private String targetSection;
    }
}
