/*
 * Lombok @Data bean holding an execution plan both as raw text and as PlanNode objects that can
 * nest through their children lists.
 */
package com.elravik.vo;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 执行计划VO
 */
@Data
public class ExplainPlanVO {
    private String rawText;
    private List<PlanNode> nodes;

    /**
     * 执行计划节点
     */
    @Data
    public static class PlanNode {
        private String id;
        private String operation;
        private String table;
        /** 访问类型 */
        private String type;
        private Long rows;
        private Double cost;
        private Double percent;
        private String extra;
        private boolean warn;
        private int depth;
        /**
         * Starts as an empty list, so a leaf node holds no children instead of null.
         */
        private List<PlanNode> children = new ArrayList<>();
        private Map<String, Object> attributes;
    }
}
