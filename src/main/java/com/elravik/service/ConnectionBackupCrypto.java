/*
 * Turns a JSON payload into a passphrase-protected JSON envelope and back. encryptBackup draws a
 * fresh salt and IV on each call, derives an AES key from the passphrase with PBKDF2, encrypts
 * with AES-GCM and writes into the envelope every parameter a reader needs. decryptBackup checks
 * format and version, decodes those fields, derives the key again from the stored salt and
 * iteration count, and lets the GCM tag check reject a wrong passphrase or altered bytes. The two
 * methods share only the ObjectMapper and the SecureRandom.
 */
package com.elravik.service;

import com.elravik.common.BusinessException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * 连接配置备份加解密：PBKDF2-HMAC-SHA256 由备份口令派生 AES-256 密钥，AES-GCM 加密 payload，
 * 输出带盐、IV 与迭代次数的 JSON 信封；口令错误或内容被篡改时 GCM 校验失败。
 */
@Component
public class ConnectionBackupCrypto {

    /**
     * Written into the envelope's format field and compared on read; a file with any other value
     * is rejected before anything is decoded.
     */
    static final String ENVELOPE_FORMAT = "magicdb-backup";
    static final int ENVELOPE_VERSION = 1;
    private static final String KDF = "PBKDF2WithHmacSHA256";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * Used when writing new envelopes; decryption prefers the count stored in the envelope, so
     * changing this value still lets older files open.
     */
    private static final int ITERATIONS = 200_000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    /**
     * A fresh random IV is drawn for every backup, together with a fresh salt, so no two backups
     * share key material.
     */
    private static final int IV_BYTES = 12;
    /**
     * GCM appends a 128-bit tag to the ciphertext, so the stored ciphertext is 16 bytes longer
     * than the UTF-8 payload.
     */
    private static final int TAG_BITS = 128;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();

    /**
     * 用备份口令加密 payload JSON，返回信封文件内容。
     */
    public byte[] encryptBackup(String payloadJson, char[] passphrase) {
        requirePassphrase(passphrase);
        byte[] salt = randomBytes(SALT_BYTES);
        byte[] iv = randomBytes(IV_BYTES);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The key is derived again on every call; at 200,000 iterations this is the slow step
            // of the method.
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt, ITERATIONS), new GCMParameterSpec(TAG_BITS, iv));
            byte[] ciphertext = cipher.doFinal(payloadJson.getBytes(StandardCharsets.UTF_8));
            ObjectNode envelope = objectMapper.createObjectNode();
            envelope.put("format", ENVELOPE_FORMAT);
            envelope.put("version", ENVELOPE_VERSION);
            envelope.put("kdf", KDF);
            envelope.put("iterations", ITERATIONS);
            envelope.put("cipher", CIPHER);
            // Salt, IV and ciphertext are stored as Base64 text so the envelope stays plain JSON.
            envelope.put("salt", Base64.getEncoder().encodeToString(salt));
            envelope.put("iv", Base64.getEncoder().encodeToString(iv));
            envelope.put("ciphertext", Base64.getEncoder().encodeToString(ciphertext));
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(envelope);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("备份加密失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解密备份信封，返回 payload JSON；口令错误时抛出业务异常。
     */
    public String decryptBackup(byte[] backupBytes, char[] passphrase) {
        requirePassphrase(passphrase);
        JsonNode envelope;
        try {
            envelope = objectMapper.readTree(backupBytes);
        } catch (IOException e) {
            throw new BusinessException("不是有效的连接备份文件");
        }
        // Both a null tree and a missing or different format value are reported as an invalid
        // file.
        if (envelope == null || !ENVELOPE_FORMAT.equals(envelope.path("format").asText(null))) {
            throw new BusinessException("不是有效的连接备份文件");
        }
        // A missing version reads as 0 through asInt, so it is rejected as unsupported.
        if (envelope.path("version").asInt() != ENVELOPE_VERSION) {
            throw new BusinessException("不支持的备份文件版本: " + envelope.path("version").asText());
        }
        byte[] salt;
        byte[] iv;
        byte[] ciphertext;
        try {
            // Missing fields read as empty text; only malformed Base64 throws here, and it is
            // reported as a damaged file.
            salt = Base64.getDecoder().decode(envelope.path("salt").asText());
            iv = Base64.getDecoder().decode(envelope.path("iv").asText());
            ciphertext = Base64.getDecoder().decode(envelope.path("ciphertext").asText());
        } catch (IllegalArgumentException e) {
            throw new BusinessException("备份文件已损坏");
        }
        // When the field is absent or not numeric, the current default is used.
        int iterations = envelope.path("iterations").asInt(ITERATIONS);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt, iterations), new GCMParameterSpec(TAG_BITS, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            throw new BusinessException("备份口令错误或备份文件已损坏");
        } catch (GeneralSecurityException e) {
            throw new BusinessException("备份解密失败: " + e.getMessage());
        }
    }

    private SecretKeySpec deriveKey(char[] passphrase, byte[] salt, int iterations) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, iterations, KEY_BITS);
        try {
            byte[] key = SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            // Clears the spec's own copy of the passphrase even when derivation throws; the
            // caller's array is not touched here.
            spec.clearPassword();
        }
    }

    private void requirePassphrase(char[] passphrase) {
        // Rejects null, empty and whitespace-only passphrases before any crypto work; both public
        // methods call this first.
        if (passphrase == null || passphrase.length == 0 || new String(passphrase).isBlank()) {
            throw new BusinessException("备份口令不能为空");
        }
    }

    private byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
