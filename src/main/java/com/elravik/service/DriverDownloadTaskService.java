/*
 * Creates a download task for one driver library, chosen by driverKey and index, then fetches,
 * cancels or retries it by task ID; listTasks filters by database type with a limit.
 */
package com.elravik.service;

import com.elravik.vo.DriverDownloadTaskVO;

import java.util.List;

public interface DriverDownloadTaskService {

    DriverDownloadTaskVO createTask(String driverKey, int libraryIndex);

    DriverDownloadTaskVO getTask(String taskId);

    DriverDownloadTaskVO cancelTask(String taskId);

    DriverDownloadTaskVO retryTask(String taskId);

    List<DriverDownloadTaskVO> listTasks(String databaseType, int limit);
}
