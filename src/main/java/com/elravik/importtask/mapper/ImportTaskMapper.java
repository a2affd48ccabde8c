/*
 * MyBatis mapper that moves import_task rows through their lifecycle: PENDING, then RUNNING, then
 * a terminal status, with CANCELING between them when a stop is asked for. Each update has a WHERE
 * guard on the current status. A change that no longer applies updates zero rows, so the returned
 * count shows whether it took effect. requestCancel sets cancel_requested, which blocks
 * markRunning and markParsed and is read through isCancelRequested. The two markInterrupted
 * methods change CANCELING tasks to CANCELED and PENDING or RUNNING tasks to FAILED in bulk.
 */
package com.elravik.importtask.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.importtask.entity.ImportTaskEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ImportTaskMapper extends BaseMapper<ImportTaskEntity> {

    /**
     * This returns 0 if the task has left PENDING or a cancel came first. In that case the caller
     * should not start the import.
     */
    @Update("""
            UPDATE import_task SET status='RUNNING', started_at=CURRENT_TIMESTAMP,
                current_step='准备执行', cancelable=TRUE, updated_at=CURRENT_TIMESTAMP
            WHERE task_id=#{taskId} AND status='PENDING' AND cancel_requested=FALSE
            """)
    int markRunning(@Param("taskId") String taskId);

    /**
     * total_units is stored while the task is still PENDING, and a pending cancel blocks it the
     * same way as markRunning.
     */
    @Update("""
            UPDATE import_task SET total_units=#{totalUnits}, current_step='等待执行',
                updated_at=CURRENT_TIMESTAMP
            WHERE task_id=#{taskId} AND status='PENDING' AND cancel_requested=FALSE
            """)
    int markParsed(@Param("taskId") String taskId, @Param("totalUnits") int totalUnits);

    /**
     * Only PENDING or RUNNING tasks can be cancelled, so a second request on a CANCELING task
     * returns 0.
     */
    @Update("""
            UPDATE import_task SET status='CANCELING', cancel_requested=TRUE,
                current_step='正在安全停止', cancelable=FALSE, updated_at=CURRENT_TIMESTAMP
            WHERE task_id=#{taskId} AND status IN ('PENDING','RUNNING')
            """)
    int requestCancel(@Param("taskId") String taskId);

    /**
     * This gives a Boolean wrapper, which is null when no row has this taskId.
     */
    @Select("SELECT cancel_requested FROM import_task WHERE task_id=#{taskId}")
    Boolean isCancelRequested(@Param("taskId") String taskId);

    /**
     * Progress is still accepted during CANCELING, so counters stay current while the task stops.
     * After a terminal status it updates nothing.
     */
    @Update("""
            UPDATE import_task SET progress=#{progress}, current_step=#{currentStep},
                completed_units=#{completedUnits}, success_units=#{successUnits}, failed_units=#{failedUnits},
                success_rows=#{successRows}, failed_rows=#{failedRows}, updated_at=CURRENT_TIMESTAMP
            WHERE task_id=#{taskId} AND status IN ('RUNNING','CANCELING')
            """)
    int updateProgress(@Param("taskId") String taskId,
                       @Param("progress") int progress,
                       @Param("currentStep") String currentStep,
                       @Param("completedUnits") int completedUnits,
                       @Param("successUnits") int successUnits,
                       @Param("failedUnits") int failedUnits,
                       @Param("successRows") int successRows,
                       @Param("failedRows") int failedRows);

    /**
     * Two guards must both pass. The row must still be in expectedStatus, and the pair of target
     * and current status must be allowed. CANCELED may follow PENDING, RUNNING or CANCELING.
     * COMPLETED, COMPLETED_WITH_ERRORS and FAILED may follow only PENDING or RUNNING. For example,
     * expectedStatus CANCELING with status COMPLETED fails the second guard and returns 0, so a
     * completion cannot overwrite a cancel that was asked for during the run. Any other target
     * status never matches.
     */
    @Update("""
            UPDATE import_task SET status=#{status}, progress=#{progress}, current_step=#{currentStep},
                completed_units=#{completedUnits}, success_units=#{successUnits}, failed_units=#{failedUnits},
                success_rows=#{successRows}, failed_rows=#{failedRows}, error_message=#{errorMessage},
                cancelable=FALSE, finished_at=CURRENT_TIMESTAMP, updated_at=CURRENT_TIMESTAMP
            WHERE task_id=#{taskId} AND status=#{expectedStatus}
              AND ((#{status}='CANCELED' AND status IN ('PENDING','RUNNING','CANCELING'))
                OR (#{status} IN ('COMPLETED','COMPLETED_WITH_ERRORS','FAILED')
                    AND status IN ('PENDING','RUNNING')))
            """)
    int finish(@Param("taskId") String taskId,
               @Param("expectedStatus") String expectedStatus,
               @Param("status") String status,
               @Param("progress") int progress,
               @Param("currentStep") String currentStep,
               @Param("completedUnits") int completedUnits,
               @Param("successUnits") int successUnits,
               @Param("failedUnits") int failedUnits,
               @Param("successRows") int successRows,
               @Param("failedRows") int failedRows,
               @Param("errorMessage") String errorMessage);

    /**
     * Every task left in CANCELING is treated as finished cancelling, and its error_message is
     * cleared.
     */
    @Update("""
            UPDATE import_task SET status='CANCELED', current_step='取消已完成',
                error_message=NULL, cancelable=FALSE, finished_at=CURRENT_TIMESTAMP,
                updated_at=CURRENT_TIMESTAMP
            WHERE status='CANCELING'
            """)
    int markInterruptedCancelingTasksCanceled();

    /**
     * Every PENDING or RUNNING task becomes FAILED with a fixed message and a finish time.
     */
    @Update("""
            UPDATE import_task SET status='FAILED', current_step='任务已中断',
                error_message='应用重启，后台导入已中断；可重试失败批次', cancelable=FALSE,
                finished_at=CURRENT_TIMESTAMP, updated_at=CURRENT_TIMESTAMP
            WHERE status IN ('PENDING','RUNNING')
            """)
    int markInterruptedTasksFailed();
}
