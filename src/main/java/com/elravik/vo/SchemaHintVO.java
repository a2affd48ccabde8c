/*
 * Lombok data holder for a table name list and two String-keyed maps of string lists.
 */
package com.elravik.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SchemaHintVO {
    private List<String> tables;
    private Map<String, List<String>> columns;
    private Map<String, List<String>> columnDetails;
}
