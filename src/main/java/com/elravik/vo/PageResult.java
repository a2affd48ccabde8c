/*
 * Generic Lombok @Data page holder; of() fills all four fields in one call.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * 分页结果。
 */
@Data
public class PageResult<T> {

    private List<T> records;
    /**
     * A count across all pages, not records.size(): total 35 with pageSize 10 still gives pages of
     * at most 10 records.
     */
    private long total;
    private int page;
    private int pageSize;

    public static <T> PageResult<T> of(List<T> records, long total, int page, int pageSize) {
        PageResult<T> result = new PageResult<>();
        result.setRecords(records);
        result.setTotal(total);
        result.setPage(page);
        result.setPageSize(pageSize);
        return result;
    }
}
