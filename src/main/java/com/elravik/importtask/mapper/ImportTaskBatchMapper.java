/*
 * MyBatis mapper over the import_task_batch rows that split one import task into ordered batches.
 * A batch moves from PENDING to RUNNING through markRunning, then to COMPLETED or FAILED.
 * Completing a batch clears its sql_text, so only FAILED rows that still hold SQL come back from
 * selectRetryableFailed for a retry.
 */
package com.elravik.importtask.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.importtask.entity.ImportTaskBatchEntity;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ImportTaskBatchMapper extends BaseMapper<ImportTaskBatchEntity> {

    /**
     * Rows come back in batch_index order, so callers see the batches in sequence.
     */
    @Select("SELECT * FROM import_task_batch WHERE task_id=#{taskId} ORDER BY batch_index")
    List<ImportTaskBatchEntity> selectByTaskId(@Param("taskId") String taskId);

    /**
     * A FAILED row counts as retryable only while sql_text is present, and markCompleted nulls it.
     */
    @Select("SELECT * FROM import_task_batch WHERE task_id=#{taskId} AND status='FAILED' "
            + "AND sql_text IS NOT NULL ORDER BY batch_index")
    List<ImportTaskBatchEntity> selectRetryableFailed(@Param("taskId") String taskId);

    /**
     * There is no status guard here, so a row in any status becomes RUNNING.
     */
    @Update("UPDATE import_task_batch SET status='RUNNING' WHERE id=#{id}")
    int markRunning(@Param("id") Long id);

    /**
     * Nulling sql_text and error_message takes the row out of selectRetryableFailed for good.
     */
    @Update("UPDATE import_task_batch SET status='COMPLETED', affected_rows=#{affectedRows}, "
            + "error_message=NULL, sql_text=NULL WHERE id=#{id}")
    int markCompleted(@Param("id") Long id, @Param("affectedRows") int affectedRows);

    /**
     * sql_text is kept, so the batch stays retryable, and affected_rows is reset to 0.
     */
    @Update("UPDATE import_task_batch SET status='FAILED', affected_rows=0, error_message=#{errorMessage} "
            + "WHERE id=#{id}")
    int markFailed(@Param("id") Long id, @Param("errorMessage") String errorMessage);

    /**
     * Only PENDING batches of the one task change. RUNNING, COMPLETED and FAILED rows are
     * untouched.
     */
    @Update("""
            UPDATE import_task_batch SET status='FAILED', affected_rows=0, error_message=#{errorMessage}
            WHERE task_id=#{taskId} AND status='PENDING'
            """)
    int markPendingFailedByTaskId(@Param("taskId") String taskId,
                                  @Param("errorMessage") String errorMessage);

    /**
     * This applies to unfinished batches of every task, not one task, and sets a fixed message.
     */
    @Update("""
            UPDATE import_task_batch SET status='FAILED', error_message='应用重启前未完成'
            WHERE status IN ('PENDING','RUNNING')
            """)
    int markInterruptedBatchesFailed();

    @Delete("DELETE FROM import_task_batch WHERE task_id=#{taskId}")
    int deleteByTaskId(@Param("taskId") String taskId);
}
