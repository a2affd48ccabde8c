/*
 * Manages SSH connection profiles stored through MyBatis-Plus. Profile names are kept unique.
 * Password, private key and passphrase are stored only after passing through
 * DataSourcePasswordCrypto.encryptIfPresent. Deletion is refused while any DataSource row refers
 * to the profile through sshProfileId. Views returned to callers are built by convertToVO, which
 * adds flags telling whether each secret is set and a usage count queried fresh each time.
 * getEntity is the one method that returns the stored entity with its encrypted fields.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.elravik.common.BusinessException;
import com.elravik.dto.SshProfileDTO;
import com.elravik.entity.DataSource;
import com.elravik.entity.SshProfile;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.mapper.SshProfileMapper;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.SshProfileService;
import com.elravik.vo.SshProfileVO;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** SSH 配置服务实现。 */
@Service
@RequiredArgsConstructor
public class SshProfileServiceImpl extends ServiceImpl<SshProfileMapper, SshProfile> implements SshProfileService {

    /**
     * Returned by normalizeAuthType whenever the requested type is null or blank.
     */
    private static final String DEFAULT_AUTH_TYPE = "PASSWORD";

    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;

    /** 创建 SSH 配置，口令类字段加密落库。 */
    @Override
    @Transactional
    public SshProfileVO create(SshProfileDTO dto) {
        // The name check is a count query run before the insert, inside the same transaction as
        // the save.
        if (lambdaQuery().eq(SshProfile::getName, dto.getName()).count() > 0) {
            throw new BusinessException("SSH 配置名称已存在");
        }
        SshProfile entity = new SshProfile();
        BeanUtils.copyProperties(dto, entity);
        // The id is cleared after copying so that save always inserts a new row, even if the
        // copied properties set one.
        entity.setId(null);
        entity.setAuthType(normalizeAuthType(dto.getAuthType()));
        entity.setPassword(passwordCrypto.encryptIfPresent(dto.getPassword()));
        entity.setPrivateKey(passwordCrypto.encryptIfPresent(dto.getPrivateKey()));
        entity.setPassphrase(passwordCrypto.encryptIfPresent(dto.getPassphrase()));
        save(entity);
        return convertToVO(entity);
    }

    /** 更新 SSH 配置，口令类字段留空时保留原值。 */
    @Override
    @Transactional
    public SshProfileVO update(Long id, SshProfileDTO dto) {
        SshProfile entity = getById(id);
        if (entity == null) throw new BusinessException("SSH 配置不存在");
        // The stored ciphertexts are captured before copyProperties overwrites the entity's fields
        // with DTO values.
        String oldPassword = entity.getPassword();
        String oldPrivateKey = entity.getPrivateKey();
        String oldPassphrase = entity.getPassphrase();
        // The uniqueness query runs only when the name changes, so keeping the profile's own name
        // never collides with itself. Renaming "a" to "b" while another profile is named "b" is
        // rejected.
        if (!entity.getName().equals(dto.getName()) && lambdaQuery().eq(SshProfile::getName, dto.getName()).count() > 0) {
            throw new BusinessException("SSH 配置名称已存在");
        }
        BeanUtils.copyProperties(dto, entity);
        // The path id is restored after copying, so it always decides which row is updated.
        entity.setId(id);
        entity.setAuthType(normalizeAuthType(dto.getAuthType()));
        // A blank secret keeps the earlier ciphertext, and a non-blank one is encrypted and
        // replaces it. This means update can never clear a stored secret.
        if (isBlank(dto.getPassword())) entity.setPassword(oldPassword);
        else entity.setPassword(passwordCrypto.encryptIfPresent(dto.getPassword()));
        if (isBlank(dto.getPrivateKey())) entity.setPrivateKey(oldPrivateKey);
        else entity.setPrivateKey(passwordCrypto.encryptIfPresent(dto.getPrivateKey()));
        if (isBlank(dto.getPassphrase())) entity.setPassphrase(oldPassphrase);
        else entity.setPassphrase(passwordCrypto.encryptIfPresent(dto.getPassphrase()));
        updateById(entity);
        return convertToVO(entity);
    }

    /** 删除 SSH 配置，仍被数据源引用时拒绝删除。 */
    @Override
    @Transactional
    public void delete(Long id) {
        SshProfile entity = getById(id);
        if (entity == null) throw new BusinessException("SSH 配置不存在");
        // The profile is looked up first, so a missing id reports "not found" before any reference
        // check runs.
        long references = countReferences(id);
        if (references > 0) throw new BusinessException("该 SSH 配置仍被 " + references + " 个数据源引用，无法删除");
        removeById(id);
    }

    /** 查询 SSH 配置详情。 */
    @Override
    public SshProfileVO getDetail(Long id) {
        SshProfile entity = getById(id);
        if (entity == null) throw new BusinessException("SSH 配置不存在");
        return convertToVO(entity);
    }

    /** 查询全部 SSH 配置。 */
    @Override
    public List<SshProfileVO> listAll() {
        // Each profile in the list triggers its own count query through convertToVO.
        return list().stream().map(this::convertToVO).collect(Collectors.toList());
    }

    /** 返回含密文字段的实体，供内部使用。 */
    @Override
    public SshProfile getEntity(Long id) {
        if (id == null) return null;
        return getById(id);
    }

    /** 统计引用该 SSH 配置的数据源数量。 */
    @Override
    public long countReferences(Long id) {
        // A null id gives 0 without querying.
        if (id == null) return 0;
        return dataSourceMapper.selectCount(new LambdaQueryWrapper<DataSource>().eq(DataSource::getSshProfileId, id));
    }

    private SshProfileVO convertToVO(SshProfile entity) {
        SshProfileVO vo = new SshProfileVO();
        BeanUtils.copyProperties(entity, vo);
        // Each flag is true only when the stored ciphertext is non-blank.
        vo.setHasPassword(!isBlank(entity.getPassword()));
        vo.setHasPrivateKey(!isBlank(entity.getPrivateKey()));
        vo.setHasPassphrase(!isBlank(entity.getPassphrase()));
        vo.setUsageCount(countReferences(entity.getId()));
        return vo;
    }

    private String normalizeAuthType(String value) {
        if (isBlank(value)) return DEFAULT_AUTH_TYPE;
        // Locale.ROOT keeps upper-casing independent of the server locale. For example, "
        // private_key " becomes PRIVATE_KEY, while "ssh-key" raises an error quoting the original
        // input.
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "PASSWORD", "PRIVATE_KEY" -> normalized;
            default -> throw new BusinessException("不支持的 SSH 认证方式: " + value);
        };
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
