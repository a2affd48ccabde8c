/*
 * Imports from Navicat or DBeaver uploads, from DataGrip through a DTO rather than a file, or from
 * a batch DTO, each reporting through ImportResultVO.
 */
package com.elravik.service;

import com.elravik.dto.BatchImportDTO;
import com.elravik.dto.DataGripImportDTO;
import com.elravik.vo.ImportResultVO;

import org.springframework.web.multipart.MultipartFile;

public interface ImportService {

    ImportResultVO importNavicat(MultipartFile file);

    ImportResultVO importDBeaver(MultipartFile file);

    ImportResultVO importDataGrip(DataGripImportDTO dto);

    ImportResultVO importBatch(BatchImportDTO dto);
}
