/*
 * Manages saved database connection definitions through a MyBatis-Plus service over the DataSource
 * table: creating, updating, deleting, reading and testing them. Create and update copy the
 * incoming DTO onto the entity, normalize the environment tag, fill in the URL, driver class and
 * driver key, and encrypt the secret fields before saving. Update and delete both request resource
 * cleanup for the affected id. Connection tests either decrypt a copy of a stored row or build an
 * unsaved entity from a DTO, reject native (non-JDBC) types, and hand the entity to
 * DynamicDataSource.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.elravik.common.BusinessException;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DataSourceResourceCleanupService;
import com.elravik.service.DataSourceService;
import com.elravik.service.DriverCenterService;
import com.elravik.vo.DataSourceVO;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class DataSourceServiceImpl extends ServiceImpl<DataSourceMapper, DataSource> implements DataSourceService {

    /**
     * Encrypts secrets before they are persisted and decrypts a copy of them for connection tests.
     */
    private final DataSourcePasswordCrypto passwordCrypto;
    /**
     * Resolves the driver key from the requested key, the db type name and the driver class.
     */
    private final DriverCenterService       driverCenterService;

    private final DataSourceResourceCleanupService resourceCleanupService;

    @Override
    @Transactional
    public DataSourceVO create(DataSourceDTO dto) {
        // Names must be unique, so a count query runs before any field is copied or anything is
        // saved.
        if (lambdaQuery().eq(DataSource::getName, dto.getName()).count() > 0) {
            throw new BusinessException("连接名称已存在");
        }
        DataSource entity = new DataSource();
        BeanUtils.copyProperties(dto, entity);
        entity.setEnvironment(normalizeEnvironment(dto.getEnvironment()));
        fillUrlAndDriver(dto, entity);
        // Each secret goes through encryptIfPresent, so absent values are left to that helper and
        // are not rejected here.
        entity.setPassword(passwordCrypto.encryptIfPresent(dto.getPassword()));
        entity.setSshPassword(passwordCrypto.encryptIfPresent(dto.getSshPassword()));
        entity.setSshPrivateKey(passwordCrypto.encryptIfPresent(dto.getSshPrivateKey()));
        entity.setSshPassphrase(passwordCrypto.encryptIfPresent(dto.getSshPassphrase()));
        entity.setHttpProxyPassword(passwordCrypto.encryptIfPresent(dto.getHttpProxyPassword()));
        save(entity);
        return convertToVO(entity);
    }

    @Override
    @Transactional
    public DataSourceVO update(Long id, DataSourceDTO dto) {
        DataSource entity = getById(id);
        if (entity == null) {
            throw new BusinessException("数据源不存在");
        }
        // Old values are captured before copyProperties overwrites them, so that secrets,
        // properties, driver key and environment can be kept when the DTO leaves them blank.
        String oldPassword = entity.getPassword();
        String oldSshPassword = entity.getSshPassword();
        String oldSshPrivateKey = entity.getSshPrivateKey();
        String oldSshPassphrase = entity.getSshPassphrase();
        String oldHttpProxyPassword = entity.getHttpProxyPassword();
        String oldProperties = entity.getProperties();
        String oldDbType = entity.getDbType();
        String oldDriverKey = entity.getDriverKey();
        String oldEnvironment = entity.getEnvironment();
        // Uniqueness is checked only when the name changes, so saving a row under its own name
        // does not count the row itself.
        if (!entity.getName().equals(dto.getName()) && lambdaQuery().eq(DataSource::getName, dto.getName()).count() > 0) {
            throw new BusinessException("连接名称已存在");
        }
        // A blank environment keeps the stored tag; a non-blank one must pass
        // normalizeEnvironment.
        String normalizedEnvironment = isBlank(dto.getEnvironment())
                ? oldEnvironment
                : normalizeEnvironment(dto.getEnvironment());
        BeanUtils.copyProperties(dto, entity);
        entity.setId(id);
        entity.setEnvironment(normalizedEnvironment);
        // The previous driver key is restored only when the DTO gives none, the old key is not
        // application-classpath-only, and the db type is unchanged. Example: a stored MYSQL row
        // with key K and a MYSQL DTO with no key keeps K; if the DTO switches to another type, the
        // key stays blank and fillUrlAndDriver resolves a new one.
        if (isBlank(dto.getDriverKey())
                && !isBlank(oldDriverKey)
                && !com.elravik.driver.DriverKeyPolicy.isApplicationClasspathOnly(oldDriverKey)
                && Objects.equals(oldDbType, dto.getDbType())) {
            entity.setDriverKey(oldDriverKey);
        }
        // This must run after the restore above: fillUrlAndDriver keeps a non-blank entity key and
        // re-resolves it only when the DTO supplies a key.
        fillUrlAndDriver(dto, entity);
        // A blank password means keep the existing one, so the old, already encrypted value is put
        // back unchanged.
        if (dto.getPassword() != null && !dto.getPassword().isBlank()) {
            entity.setPassword(passwordCrypto.encryptIfPresent(dto.getPassword()));
        } else {
            entity.setPassword(oldPassword);
        }
        if (dto.getSshPassword() != null && !dto.getSshPassword().isBlank()) {
            entity.setSshPassword(passwordCrypto.encryptIfPresent(dto.getSshPassword()));
        } else {
            entity.setSshPassword(oldSshPassword);
        }
        // Unlike the other secrets, the private key is chosen first and then passed through
        // encryptIfPresent, whether it came from the DTO or was restored.
        if (dto.getSshPrivateKey() == null || dto.getSshPrivateKey().isBlank()) {
            entity.setSshPrivateKey(oldSshPrivateKey);
        }
        entity.setSshPrivateKey(passwordCrypto.encryptIfPresent(entity.getSshPrivateKey()));
        if (dto.getSshPassphrase() != null && !dto.getSshPassphrase().isBlank()) {
            entity.setSshPassphrase(passwordCrypto.encryptIfPresent(dto.getSshPassphrase()));
        } else {
            entity.setSshPassphrase(oldSshPassphrase);
        }
        if (dto.getHttpProxyPassword() != null && !dto.getHttpProxyPassword().isBlank()) {
            entity.setHttpProxyPassword(passwordCrypto.encryptIfPresent(dto.getHttpProxyPassword()));
        } else {
            entity.setHttpProxyPassword(oldHttpProxyPassword);
        }
        // Blank properties keep the stored ones. This happens after fillUrlAndDriver, which has
        // already built any missing URL from the DTO's properties.
        if (dto.getProperties() == null || dto.getProperties().isBlank()) {
            entity.setProperties(oldProperties);
        }
        updateById(entity);
        // updateById skips null fields, so a cleared driver key is written explicitly
        if (entity.getDriverKey() == null) {
            update(new com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper<DataSource>()
                    .eq(DataSource::getId, id)
                    .set(DataSource::getDriverKey, null));
        }
        // Cleanup is requested for this id after the row and any cleared driver key have been
        // written.
        resourceCleanupService.cleanupAfterCommit(id);
        return convertToVO(entity);
    }

    @Override
    @Transactional
    public void delete(Long id) {
        DataSource entity = getById(id);
        if (entity == null) {
            throw new BusinessException("数据源不存在");
        }
        removeById(id);
        // Deletion requests the same per-id cleanup as update.
        resourceCleanupService.cleanupAfterCommit(id);
    }

    @Override
    public DataSourceVO getDetail(Long id) {
        DataSource entity = getById(id);
        if (entity == null) {
            throw new BusinessException("数据源不存在");
        }
        return convertToVO(entity);
    }

    @Override
    public List<DataSourceVO> listAll() {
        // Loads every row with no paging and converts each one the same way as getDetail.
        return list().stream().map(this::convertToVO).collect(Collectors.toList());
    }

    @Override
    public boolean testConnection(Long id) {
        DataSource entity = getById(id);
        if (entity == null) {
            throw new BusinessException("数据源不存在");
        }
        // Secrets are decrypted on a copy, so the entity loaded by getById is never given
        // plain-text values.
        DataSource decrypted = withDecryptedPassword(entity);
        assertJdbcTestSupported(decrypted.getDbType());
        // Stored rows may lack a URL or driver, so these are derived from the stored host, port
        // and database name.
        fillUrlAndDriverIfMissing(decrypted);
        return com.elravik.config.DynamicDataSource.testConnection(decrypted);
    }

    @Override
    public boolean testConnection(DataSourceDTO dto) {
        // Tests an unsaved definition. The DTO's secrets are used as given and nothing is read
        // from the database.
        assertJdbcTestSupported(dto.getDbType());
        DataSource entity = new DataSource();
        BeanUtils.copyProperties(dto, entity);
        fillUrlAndDriver(dto, entity);
        return com.elravik.config.DynamicDataSource.testConnection(entity);
    }

    /**
     * Native types clear the URL, driver class and key, and stop there. For JDBC types, a blank
     * URL is built from host, port, database name and properties, and a blank driver class takes
     * the type's default. The driver key is resolved when the entity has none or the DTO supplies
     * one, so a non-blank entity key survives only when the DTO gives no key.
     */
    private void fillUrlAndDriver(DataSourceDTO dto, DataSource entity) {
        DbTypeEnum dbType = resolveDbType(dto.getDbType());
        if (dbType == DbTypeEnum.MONGODB_NATIVE) {
            entity.setDbType(DbTypeEnum.MONGODB_NATIVE.name());
        }
        if (dbType.isNative()) {
            entity.setUrl("");
            entity.setDriverClass("");
            entity.setDriverKey(null);
            return;
        }
        if (entity.getUrl() == null || entity.getUrl().isBlank()) {
            entity.setUrl(dbType.buildUrl(
                    dto.getHost(), dto.getPort(), dto.getDatabaseName(), dto.getProperties()));
        }
        if (entity.getDriverClass() == null || entity.getDriverClass().isBlank()) {
            entity.setDriverClass(dbType.getDriverClass());
        }
        if (isBlank(entity.getDriverKey())) {
            entity.setDriverKey(driverCenterService.resolveDriverKey(
                    dto.getDriverKey(), dto.getDbType(), entity.getDriverClass()));
        } else if (!isBlank(dto.getDriverKey())) {
            entity.setDriverKey(driverCenterService.resolveDriverKey(
                    dto.getDriverKey(), dto.getDbType(), entity.getDriverClass()));
        }
    }

    /**
     * Turns the IllegalArgumentException from fromName into a BusinessException that quotes the
     * raw name.
     */
    private DbTypeEnum resolveDbType(String name) {
        try {
            return DbTypeEnum.fromName(name);
        } catch (IllegalArgumentException e) {
            throw new BusinessException("不支持的数据库类型: " + name);
        }
    }

    /**
     * Native types have their own test interface, so both JDBC test paths reject them before any
     * entity is built.
     */
    private void assertJdbcTestSupported(String dbTypeName) {
        DbTypeEnum dbType = resolveDbType(dbTypeName);
        if (dbType.isNative()) {
            throw new BusinessException(dbType.getDisplayName() + " 请使用 NoSQL 专用连接测试接口");
        }
    }

    /**
     * Counterpart of fillUrlAndDriver for stored rows. It reads host, port and properties from the
     * entity, passes no requested key, and resolves a key only when the stored one is blank.
     */
    private void fillUrlAndDriverIfMissing(DataSource entity) {
        DbTypeEnum dbType = resolveDbType(entity.getDbType());
        if (dbType.isNative()) {
            entity.setUrl("");
            entity.setDriverClass("");
            entity.setDriverKey(null);
            return;
        }
        if (entity.getUrl() == null || entity.getUrl().isBlank()) {
            entity.setUrl(dbType.buildUrl(entity.getHost(), entity.getPort(), entity.getDatabaseName(), entity.getProperties()));
        }
        if (entity.getDriverClass() == null || entity.getDriverClass().isBlank()) {
            entity.setDriverClass(dbType.getDriverClass());
        }
        if (isBlank(entity.getDriverKey())) {
            entity.setDriverKey(driverCenterService.resolveDriverKey(null, entity.getDbType(), entity.getDriverClass()));
        }
    }

    private DataSourceVO convertToVO(DataSource entity) {
        DataSourceVO vo = new DataSourceVO();
        BeanUtils.copyProperties(entity, vo);
        return vo;
    }

    /**
     * Returns a new entity built by property copy, with the password, SSH password, SSH passphrase
     * and proxy password decrypted.
     */
    private DataSource withDecryptedPassword(DataSource entity) {
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(entity, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(entity.getPassword()));
        copy.setSshPassword(passwordCrypto.decryptIfPresent(entity.getSshPassword()));
        copy.setSshPassphrase(passwordCrypto.decryptIfPresent(entity.getSshPassphrase()));
        copy.setHttpProxyPassword(passwordCrypto.decryptIfPresent(entity.getHttpProxyPassword()));
        return copy;
    }

    /**
     * Blank input returns null. Other input is trimmed and upper-cased with the root locale, so "
     * prod " becomes "PROD". Any value outside the six allowed tags fails, and the error quotes
     * the original input.
     */
    private String normalizeEnvironment(String value) {
        if (isBlank(value)) {
            return null;
        }
        String normalized = value.trim().toUpperCase(java.util.Locale.ROOT);
        switch (normalized) {
            case "DEV", "TEST", "SIT", "UAT", "STAGING", "PROD" -> {
                return normalized;
            }
            default -> throw new BusinessException("不支持的环境标识: " + value);
        }
    }

    /**
     * Whitespace-only strings count as blank, as well as null.
     */
    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
