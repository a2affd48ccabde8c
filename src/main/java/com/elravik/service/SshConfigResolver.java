/*
 * Turns a data source's SSH settings into one EffectiveSshConfig. The values come from a
 * referenced SSH profile when the profile id is positive, and from the data source's own inline
 * fields otherwise. Secrets on both paths pass through decrypt. The services sit in static fields
 * set by the Spring constructor or the static setters. Until one of these runs, a profile lookup
 * ends in BusinessException and stored values are returned undecrypted.
 */
package com.elravik.service;

import com.elravik.common.BusinessException;
import com.elravik.entity.DataSource;
import com.elravik.entity.SshProfile;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 解析数据源的 SSH 配置，兼容 profile 引用和内联字段。
 *
 * <p>通过静态字段保存 Spring 注入的服务，供静态方法使用。</p>
 */
@Component
@Lazy(false)
public class SshConfigResolver {

    /**
     * Static so that the static methods can reach them; null until the constructor or a setter
     * assigns them.
     */
    private static SshProfileService sshProfileService;
    private static DataSourcePasswordCrypto passwordCrypto;

    public SshConfigResolver(SshProfileService sshProfileService, DataSourcePasswordCrypto passwordCrypto) {
        SshConfigResolver.sshProfileService = sshProfileService;
        SshConfigResolver.passwordCrypto = passwordCrypto;
    }

    /**
     * Overwrites the static field, so the last call wins over the value the constructor set.
     */
    public static void setSshProfileService(SshProfileService service) {
        sshProfileService = service;
    }

    public static void setPasswordCrypto(DataSourcePasswordCrypto crypto) {
        passwordCrypto = crypto;
    }

    /**
     * Enabled only when sshEnabled equals the Integer 1; a null config or a null flag gives false.
     */
    public static boolean isSshEnabled(DataSource config) {
        return config != null && Integer.valueOf(1).equals(config.getSshEnabled());
    }

    /**
     * 解析数据源的 SSH 配置为内联字段组。
     *
     * <p>优先使用引用的 SSH profile；未引用时回退到数据源自身内联字段。</p>
     */
    public static EffectiveSshConfig resolve(DataSource config) {
        // A disabled or null config returns null rather than an empty config, so callers must
        // check for it.
        if (!isSshEnabled(config)) {
            return null;
        }
        Long profileId = config.getSshProfileId();
        // A null, zero or negative profile id falls through to the inline fields, which leave
        // authType and timeout null.
        if (profileId != null && profileId > 0) {
            // With no profile service set, the lookup yields null and ends in the missing-profile
            // BusinessException.
            SshProfile profile = sshProfileService != null ? sshProfileService.getEntity(profileId) : null;
            if (profile == null) {
                throw new BusinessException("数据源引用的 SSH 配置不存在或已被删除（sshProfileId="
                        + profileId + "），请重新选择 SSH 配置或改用内联 SSH 参数");
            }
            // Host, port, username, auth type and timeout are copied as stored; only password,
            // private key and passphrase are decrypted.
            return new EffectiveSshConfig(
                    profile.getHost(),
                    profile.getPort(),
                    profile.getUsername(),
                    profile.getAuthType(),
                    decrypt(profile.getPassword()),
                    decrypt(profile.getPrivateKey()),
                    decrypt(profile.getPassphrase()),
                    profile.getTimeout()
            );
        }
        // 未引用 profile：使用内联字段
        return new EffectiveSshConfig(
                config.getSshHost(),
                config.getSshPort(),
                config.getSshUsername(),
                null,
                decrypt(config.getSshPassword()),
                decrypt(config.getSshPrivateKey()),
                decrypt(config.getSshPassphrase()),
                null
        );
    }

    /**
     * Without a crypto service the stored value is returned unchanged; otherwise decryptIfPresent
     * decides the result.
     */
    private static String decrypt(String value) {
        return passwordCrypto == null ? value : passwordCrypto.decryptIfPresent(value);
    }

    public record EffectiveSshConfig(
            String host,
            Integer port,
            String username,
            String authType,
            String password,
            String privateKey,
            String passphrase,
            Integer timeout
    ) {}
}
