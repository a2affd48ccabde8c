/*
 * Serves the HTTP endpoints under /api/datasource/backup. One endpoint exports a backup envelope
 * as a file download. The others inspect or restore an uploaded backup file using a passphrase
 * supplied by the caller. Export and inspect go to ConnectionBackupService. Restore looks up
 * ConnectionBackupRestoreService lazily, so the controller can start without that bean and only
 * restore requests fail. Each uploaded file is read fully into a byte array, and each passphrase
 * is handed over as a char array.
 */
package com.elravik.controller;

import com.elravik.common.BusinessException;
import com.elravik.common.Result;
import com.elravik.dto.backup.ConnectionBackupExportRequest;
import com.elravik.dto.backup.ConnectionBackupInspectResponse;
import com.elravik.dto.backup.ConnectionBackupRestoreResult;
import com.elravik.service.ConnectionBackupRestoreService;
import com.elravik.service.ConnectionBackupService;

import jakarta.validation.Valid;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/datasource/backup")
public class ConnectionBackupController {

    private static final Logger log = LoggerFactory.getLogger(ConnectionBackupController.class);

    private final ConnectionBackupService connectionBackupService;
    /**
     * Held as an ObjectProvider, so construction does not need a restore bean. The lookup happens
     * again on every restore request instead of once at startup.
     */
    private final ObjectProvider<ConnectionBackupRestoreService> restoreServiceProvider;

    public ConnectionBackupController(ConnectionBackupService connectionBackupService,
                                     ObjectProvider<ConnectionBackupRestoreService> restoreServiceProvider) {
        this.connectionBackupService = connectionBackupService;
        this.restoreServiceProvider = restoreServiceProvider;
    }

    @PostMapping("/export")
    public ResponseEntity<byte[]> export(@Valid @RequestBody ConnectionBackupExportRequest request) {
        log.info("[datasource-backup] export");
        // The service builds the whole envelope in memory. Its length is what the success log
        // reports.
        byte[] envelope = connectionBackupService.exportBackup(request);
        // The pattern yields eight date digits, a hyphen and six time digits in server local time.
        // Two exports within the same second therefore get the same file name. The name holds only
        // fixed text and digits, so it can be quoted in the header without escaping.
        String filename = "magicdb-backup-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".json";
        log.info("[datasource-backup] export success bytes={}", envelope.length);
        // The content type is octet-stream even though the name ends in .json. Together with the
        // attachment disposition, this makes clients save the bytes rather than render them.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                .body(envelope);
    }

    @PostMapping(value = "/inspect", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Result<ConnectionBackupInspectResponse> inspect(@RequestPart("file") MultipartFile file,
                                                           @RequestParam("passphrase") String passphrase) throws IOException {
        log.info("[datasource-backup] inspect fileName={} size={}",
                file.getOriginalFilename(), file.getSize());
        // getBytes loads the entire upload into memory. toCharArray creates a fresh char array for
        // the service on each call.
        ConnectionBackupInspectResponse result = connectionBackupService.inspectBackup(file.getBytes(), passphrase.toCharArray());
        log.info("[datasource-backup] inspect success dataSources={} sshProfiles={}",
                result.getDataSourceCount(), result.getSshProfileCount());
        return Result.success(result);
    }

    @PostMapping(value = "/restore", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Result<ConnectionBackupRestoreResult> restore(@RequestPart("file") MultipartFile file,
                                                         @RequestParam("passphrase") String passphrase) throws IOException {
        log.info("[datasource-backup] restore fileName={} size={}",
                file.getOriginalFilename(), file.getSize());
        // getIfAvailable returns null when no restore bean can be resolved. That case is turned
        // into a BusinessException saying restore is not ready yet, raised before the uploaded
        // bytes are read.
        ConnectionBackupRestoreService restoreService = restoreServiceProvider.getIfAvailable();
        if (restoreService == null) {
            throw new BusinessException("连接备份恢复功能尚未就绪");
        }
        // Restore takes the same inputs as inspect: the raw file bytes and the passphrase
        // characters.
        ConnectionBackupRestoreResult result = restoreService.restore(file.getBytes(), passphrase.toCharArray());
        log.info("[datasource-backup] restore success");
        return Result.success(result);
    }
}
