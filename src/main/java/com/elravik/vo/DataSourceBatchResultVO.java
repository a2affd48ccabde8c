/*
 * Batch summary whose three counters are filled in from the item list by the of factory.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * 批量操作结果：逐项明细与成功/失败计数。
 */
@Data
public class DataSourceBatchResultVO {
    private int total;
    private int successCount;
    private int failedCount;
    private List<DataSourceBatchItemVO> items;

    /**
     * items must be non-null, and failures are counted as total minus successes. So 5 items with 3
     * successes give failedCount 2, and an empty list gives all zeros.
     */
    public static DataSourceBatchResultVO of(List<DataSourceBatchItemVO> items) {
        DataSourceBatchResultVO result = new DataSourceBatchResultVO();
        result.setItems(items);
        result.setTotal(items.size());
        result.setSuccessCount((int) items.stream().filter(DataSourceBatchItemVO::isSuccess).count());
        result.setFailedCount(result.getTotal() - result.getSuccessCount());
        return result;
    }
}
