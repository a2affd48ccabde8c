/*
 * Overrides MyBatis-Plus updateById for BackupTask so that writing a task's progress and status
 * only succeeds when the status change is allowed. A write that would move a finished or canceled
 * task back to an earlier state matches no row and changes nothing.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.BackupTask;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface BackupTaskMapper extends BaseMapper<BackupTask> {

    /**
     * The WHERE clause accepts an unchanged status, PENDING or RUNNING moving to RUNNING,
     * CANCELING, COMPLETED, FAILED or CANCELED, and CANCELING moving to CANCELED. Any other move,
     * for example COMPLETED back to RUNNING, or an unknown task_id, returns 0, so callers must
     * read the count to see if the write took. Every listed column is overwritten, so null entity
     * fields are stored as NULL rather than skipped.
     */
    @Override
    @Update("""
            <script>
            UPDATE backup_task
            SET backup_id = #{et.backupId},
                status = #{et.status},
                progress = #{et.progress},
                current_step = #{et.currentStep},
                completed_units = #{et.completedUnits},
                total_units = #{et.totalUnits},
                success_units = #{et.successUnits},
                failed_units = #{et.failedUnits},
                result_reference = #{et.resultReference},
                error_message = #{et.errorMessage},
                cancelable = #{et.cancelable},
                started_at = #{et.startedAt},
                finished_at = #{et.finishedAt},
                updated_at = #{et.updatedAt}
            WHERE task_id = #{et.taskId}
              AND (
                    status = #{et.status}
                    OR (
                        status IN ('PENDING', 'RUNNING')
                        AND #{et.status} IN ('RUNNING', 'CANCELING', 'COMPLETED', 'FAILED', 'CANCELED')
                    )
                    OR (status = 'CANCELING' AND #{et.status} = 'CANCELED')
                  )
            </script>
            """)
    int updateById(@Param("et") BackupTask task);
}
