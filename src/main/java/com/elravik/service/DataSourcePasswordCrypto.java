/*
 * Encrypts and decrypts single password-like strings with AES-GCM under one lazily loaded key.
 * Encrypted values are PREFIX followed by Base64 of the 12-byte IV joined to ciphertext and tag.
 * Both public methods use tryDecrypt to tell real ciphertext apart from plain text that merely
 * starts with the prefix. The key comes from a configured secret if one is set, otherwise from a
 * key file in the data directory, otherwise from a newly generated key that is written to that
 * file; once loaded, it is cached for the life of the instance.
 */
package com.elravik.service;

import com.elravik.config.SchemaBootstrapMarker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 连接口令类字段的加解密（AES-GCM，密文形如 {@code ENC:v1:<base64(iv + 密文)>}）。
 *
 * <p>密钥来源：配置项 {@code app.security.secret-key}（任意字符串，取其 SHA-256）；
 * 未配置时首次使用生成随机密钥，保存在应用数据目录的 {@code .datasource-secret.key} 中并在之后读取。</p>
 *
 * <p>空值原样返回；解密非本类密文（如表单明文口令）时原样返回；对已加密的值再次加密保持不变。</p>
 */
@Slf4j
@Component
public class DataSourcePasswordCrypto {

    static final String PREFIX = "ENC:v1:";
    private static final String KEY_FILE_NAME = ".datasource-secret.key";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final String configuredKey;
    private final Path keyFile;
    private final SecureRandom random = new SecureRandom();
    /**
     * Volatile, so a thread that sees a non-null key in key() also sees it fully built.
     */
    private volatile SecretKey key;

    public DataSourcePasswordCrypto(@Value("${app.security.secret-key:}") String configuredKey,
                                    @Value("${spring.datasource.url:}") String datasourceUrl) {
        this.configuredKey = configuredKey;
        // Only the path is resolved here; the key file is not read or created until the first
        // encrypt or decrypt.
        this.keyFile = SchemaBootstrapMarker.resolveDataDir(datasourceUrl).resolve(KEY_FILE_NAME);
    }

    public String encryptIfPresent(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        // A value that already holds valid ciphertext stays unchanged, so encrypting twice has no
        // extra effect; text that starts with the prefix but fails to decrypt is treated as plain
        // text and encrypted.
        if (value.startsWith(PREFIX) && tryDecrypt(value) != null) {
            return value;
        }
        try {
            // A new random IV on each call means the same password encrypts to different text
            // every time.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout is the IV first, then ciphertext with the 16-byte tag; for example, a 6-byte
            // password gives 12 + 6 + 16 = 34 bytes, which Base64 turns into 48 characters.
            byte[] payload = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, payload, 0, iv.length);
            System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
            return PREFIX + Base64.getEncoder().encodeToString(payload);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("口令加密失败", e);
        }
    }

    public String decryptIfPresent(String value) {
        if (value == null || value.isBlank() || !value.startsWith(PREFIX)) {
            return value;
        }
        String plain = tryDecrypt(value);
        // A prefixed value that cannot be decrypted, for example one made under another key, is
        // returned as stored instead of failing.
        return plain == null ? value : plain;
    }

    private String tryDecrypt(String value) {
        try {
            byte[] payload = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            // A payload no longer than the IV holds no ciphertext, so it is reported as not
            // decryptable.
            if (payload.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, payload, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(payload, IV_LENGTH, payload.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    private SecretKey key() {
        // Double-checked locking: the unsynchronized read serves the common case, and the second
        // check inside the lock makes sure only one thread loads the key.
        SecretKey current = key;
        if (current == null) {
            synchronized (this) {
                if (key == null) {
                    key = new SecretKeySpec(loadKeyBytes(), "AES");
                }
                current = key;
            }
        }
        return current;
    }

    private byte[] loadKeyBytes() {
        try {
            if (configuredKey != null && !configuredKey.isBlank()) {
                // Any string works, because its SHA-256 digest is always 32 bytes, which makes an
                // AES-256 key; a configured key takes precedence over any key file.
                return MessageDigest.getInstance("SHA-256").digest(configuredKey.getBytes(StandardCharsets.UTF_8));
            }
            if (Files.exists(keyFile)) {
                byte[] bytes = Base64.getDecoder().decode(Files.readString(keyFile, StandardCharsets.UTF_8).trim());
                // The file must hold Base64 of exactly 32 bytes; any other length throws instead
                // of silently using a different key.
                if (bytes.length != 32) {
                    throw new IllegalStateException("密钥文件内容无效: " + keyFile);
                }
                return bytes;
            }
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            Path parent = keyFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Stored as Base64 text, the same form the read branch above expects, so later starts
            // load this key instead of generating a new one.
            Files.writeString(keyFile, Base64.getEncoder().encodeToString(bytes), StandardCharsets.UTF_8);
            log.info("Generated data source secret key file: {}", keyFile.toAbsolutePath());
            return bytes;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("无法读取或生成连接口令密钥: " + keyFile, e);
        }
    }
}
