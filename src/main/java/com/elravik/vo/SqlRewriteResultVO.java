/*
 * Lombok generates the accessors, equality, builder and both constructors for the rewrite result
 * and for each issue it lists.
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
public class SqlRewriteResultVO {

    private String rewrittenSql;

    private String explanation;

    private List<CompatibilityIssue> issues;

    /**
     * Boxed, so it can be null, which is a third state apart from false.
     */
    private Boolean requiresManualReview;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CompatibilityIssue {

        private String description;

        private String originalSyntax;

        private String rewrittenSyntax;

        private String confidence;
    }
}
