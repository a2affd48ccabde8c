/*
 * Lombok-built value object reporting migration progress: the global phase and table counts, the
 * current table's row counts, overall progress, per-table outcomes, a resume point and log lines,
 * with FailedTable carrying the reason and phase for each failed table.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MigrationExecuteResultVO {
    /** 全局进度信息 */
    private String phase;                    // 当前阶段
    private Integer totalTables;             // 总表数
    private Integer completedTables;         // 已完成表数
    private String currentTable;             // 当前处理的表

    /** 当前表进度 */
    private Long currentTableTotalRows;      // 当前表总行数
    private Long currentTableMigratedRows;   // 当前表已迁移行数

    /** 全局进度 */
    private Integer overallProgress;         // 总进度

    /** 分类别表状态 */
    private List<String> successTables;      // 成功的表
    private List<FailedTable> failedTables;  // 失败的表

    /** 断点信息 */
    private String resumeTable;              // 恢复表
    private Long resumeOffset;               // 恢复偏移量

    /** 日志 */
    private List<String> logs;

    @Data
    @Builder
    public static class FailedTable {
        private String tableName;
        private String reason;
        private String phase;                // 失败时所处阶段
    }
}
