/*
 * Builds and inspects encrypted backups of every saved SSH profile and data source. exportBackup
 * reads all rows of both tables through the mappers and turns each into a record whose secret
 * fields passwordCrypto has decrypted. It serializes the payload to JSON with the shared
 * ObjectMapper and has backupCrypto encrypt it under the caller's passphrase. inspectBackup
 * reverses those two steps, checks the format marker and counts entries and metadata lists. It
 * also fingerprints the encrypted bytes and queries each table by name to report conflicts. No
 * state is kept between calls.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.backup.BackupClientMetadata;
import com.elravik.dto.backup.BackupDataSourceRecord;
import com.elravik.dto.backup.BackupSshProfileRecord;
import com.elravik.dto.backup.ConnectionBackupExportRequest;
import com.elravik.dto.backup.ConnectionBackupInspectResponse;
import com.elravik.dto.backup.ConnectionBackupPayload;
import com.elravik.entity.DataSource;
import com.elravik.entity.SshProfile;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.mapper.SshProfileMapper;
import com.elravik.service.ConnectionBackupCrypto;
import com.elravik.service.ConnectionBackupService;
import com.elravik.service.DataSourcePasswordCrypto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * 连接配置包导出与预检：导出时解密口令类字段后整体用备份口令加密；预检时解密并统计条目与同名冲突。
 */
@Service
@RequiredArgsConstructor
public class ConnectionBackupServiceImpl implements ConnectionBackupService {

    private final ConnectionBackupCrypto backupCrypto;
    private final DataSourceMapper dataSourceMapper;
    private final SshProfileMapper sshProfileMapper;
    private final DataSourcePasswordCrypto passwordCrypto;
    /**
     * Unknown properties are ignored so that a backup carrying fields the payload class does not
     * declare still parses; the same instance both writes and reads payloads.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public byte[] exportBackup(ConnectionBackupExportRequest request) {
        ConnectionBackupPayload payload = new ConnectionBackupPayload();
        // OffsetDateTime.toString gives ISO-8601 text with the server's offset, and inspectBackup
        // returns it unchanged.
        payload.setExportedAt(OffsetDateTime.now().toString());
        payload.setAppVersion(request.getAppVersion());
        payload.setClientMetadata(request.getClientMetadata());
        // A null wrapper puts no condition on the query, so every row of each table is exported.
        payload.setSshProfiles(sshProfileMapper.selectList(null).stream().map(this::toRecord).toList());
        payload.setDataSources(dataSourceMapper.selectList(null).stream().map(this::toRecord).toList());
        String json;
        try {
            json = objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            // The payload is assembled here from entity data, so a serialization failure is raised
            // as an internal error rather than a BusinessException.
            throw new IllegalStateException("备份内容序列化失败: " + e.getOriginalMessage(), e);
        }
        // The JSON holds decrypted secrets, and only the encrypted bytes produced from it are
        // returned.
        return backupCrypto.encryptBackup(json, request.getPassphrase().toCharArray());
    }

    @Override
    public ConnectionBackupInspectResponse inspectBackup(byte[] backupBytes, char[] passphrase) {
        // Empty input is rejected before any decryption is attempted.
        if (backupBytes == null || backupBytes.length == 0) {
            throw new BusinessException("备份文件内容为空");
        }
        ConnectionBackupPayload payload;
        try {
            // Parse failures become a BusinessException with the parser's message, and exceptions
            // thrown by decryptBackup itself propagate unchanged.
            payload = objectMapper.readValue(backupCrypto.decryptBackup(backupBytes, passphrase),
                    ConnectionBackupPayload.class);
        } catch (JsonProcessingException e) {
            throw new BusinessException("备份内容不是合法的 JSON: " + e.getOriginalMessage());
        }
        // Calling equals on the constant means a payload with no format field fails this check
        // instead of throwing.
        if (!ConnectionBackupPayload.FORMAT.equals(payload.getFormat())) {
            throw new BusinessException("备份内容格式不正确: format=" + payload.getFormat());
        }
        // Missing lists count as empty, so the counts below become 0 and the conflict loops do
        // nothing.
        List<BackupDataSourceRecord> dataSources = payload.getDataSources() == null ? List.of() : payload.getDataSources();
        List<BackupSshProfileRecord> sshProfiles = payload.getSshProfiles() == null ? List.of() : payload.getSshProfiles();
        BackupClientMetadata metadata = payload.getClientMetadata();

        ConnectionBackupInspectResponse response = new ConnectionBackupInspectResponse();
        response.setAppVersion(payload.getAppVersion());
        response.setExportedAt(payload.getExportedAt());
        response.setDataSourceCount(dataSources.size());
        response.setSshProfileCount(sshProfiles.size());
        response.setTagCount(metadata == null ? 0 : sizeOf(metadata.getTags()));
        response.setFavoriteCount(metadata == null ? 0 : sizeOf(metadata.getFavorites()));
        response.setGroupCount(metadata == null ? 0 : sizeOf(metadata.getGroups()));
        // The hash covers the encrypted file bytes rather than the decrypted JSON.
        response.setFingerprint(sha256(backupBytes));

        List<ConnectionBackupInspectResponse.ConflictItem> conflicts = new ArrayList<>();
        // Each profile costs one exact-name query, and only the first existing row's id is
        // reported. Two backup entries with the same name each produce their own conflict item.
        for (BackupSshProfileRecord profile : sshProfiles) {
            List<SshProfile> existing = sshProfileMapper.selectList(
                    new LambdaQueryWrapper<SshProfile>().eq(SshProfile::getName, profile.getName()));
            if (!existing.isEmpty()) {
                conflicts.add(new ConnectionBackupInspectResponse.ConflictItem(
                        "SSH_PROFILE", profile.getName(), existing.get(0).getId(), "NAME_EXISTS"));
            }
        }
        for (BackupDataSourceRecord dataSource : dataSources) {
            List<DataSource> existing = dataSourceMapper.selectList(
                    new LambdaQueryWrapper<DataSource>().eq(DataSource::getName, dataSource.getName()));
            if (!existing.isEmpty()) {
                conflicts.add(new ConnectionBackupInspectResponse.ConflictItem(
                        "DATA_SOURCE", dataSource.getName(), existing.get(0).getId(), "NAME_EXISTS"));
            }
        }
        response.setConflicts(conflicts);
        return response;
    }

    /**
     * Plain fields are copied as they are, and the password, private key and passphrase are stored
     * decrypted. sourceId keeps the database id so that references to it can be resolved later.
     */
    private BackupSshProfileRecord toRecord(SshProfile profile) {
        BackupSshProfileRecord record = new BackupSshProfileRecord();
        record.setSourceId(profile.getId());
        record.setName(profile.getName());
        record.setHost(profile.getHost());
        record.setPort(profile.getPort());
        record.setUsername(profile.getUsername());
        record.setAuthType(profile.getAuthType());
        record.setTimeout(profile.getTimeout());
        record.setPassword(passwordCrypto.decryptIfPresent(profile.getPassword()));
        record.setPrivateKey(passwordCrypto.decryptIfPresent(profile.getPrivateKey()));
        record.setPassphrase(passwordCrypto.decryptIfPresent(profile.getPassphrase()));
        return record;
    }

    /**
     * Every credential field, including the SSH ones, is decrypted. sshProfileId still points at
     * the stored profile id, which matches a profile record's sourceId in the same backup.
     */
    private BackupDataSourceRecord toRecord(DataSource source) {
        BackupDataSourceRecord record = new BackupDataSourceRecord();
        record.setSourceId(source.getId());
        record.setName(source.getName());
        record.setDbType(source.getDbType());
        record.setHost(source.getHost());
        record.setPort(source.getPort());
        record.setDatabaseName(source.getDatabaseName());
        record.setEnvironment(source.getEnvironment());
        record.setUsername(source.getUsername());
        record.setPassword(passwordCrypto.decryptIfPresent(source.getPassword()));
        record.setUrl(source.getUrl());
        record.setDriverClass(source.getDriverClass());
        record.setDriverKey(source.getDriverKey());
        record.setProperties(source.getProperties());
        record.setSshEnabled(source.getSshEnabled());
        record.setSshHost(source.getSshHost());
        record.setSshPort(source.getSshPort());
        record.setSshUsername(source.getSshUsername());
        record.setSshPassword(passwordCrypto.decryptIfPresent(source.getSshPassword()));
        record.setSshPrivateKey(passwordCrypto.decryptIfPresent(source.getSshPrivateKey()));
        record.setSshPassphrase(passwordCrypto.decryptIfPresent(source.getSshPassphrase()));
        record.setSshProfileId(source.getSshProfileId());
        record.setFolderPath(source.getFolderPath());
        return record;
    }

    /**
     * A null list counts as 0 so that absent metadata sections do not throw.
     */
    private int sizeOf(List<?> items) {
        return items == null ? 0 : items.size();
    }

    private String sha256(byte[] bytes) {
        try {
            // The result is 64 lowercase hex characters, because SHA-256 yields 32 bytes and
            // HexFormat.of() formats in lowercase.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is treated as an internal
            // error.
            throw new IllegalStateException(e);
        }
    }
}
