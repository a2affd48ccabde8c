/*
 * Service operations on import tasks: create one from a DTO or an uploaded file, list by data
 * source with a limit, look one up, cancel it, and retry its failed batches. Each returns view
 * objects.
 */
package com.elravik.importtask.service;

import com.elravik.importtask.dto.ImportTaskCreateDTO;
import com.elravik.importtask.dto.ImportTaskUploadDTO;
import com.elravik.importtask.vo.ImportTaskVO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface ImportTaskService {

    ImportTaskVO createTask(ImportTaskCreateDTO dto);

    ImportTaskVO uploadTask(MultipartFile file, ImportTaskUploadDTO dto);

    List<ImportTaskVO> listTasks(Long dataSourceId, Integer limit);

    ImportTaskVO getTask(String taskId);

    ImportTaskVO cancelTask(String taskId);

    ImportTaskVO retryFailedBatches(String taskId);
}
