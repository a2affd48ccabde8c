/*
 * Converts message or node payloads between text and bytes in one of three encodings.
 * normalizeEncoding maps user input to a canonical name and rejects anything else. decode
 * normalizes by itself, but encode switches on the name as given, so callers pass it a normalized
 * value.
 */
package com.elravik.utils;

import com.elravik.common.BusinessException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

/**
 * 消息 / 节点内容的编码转换：UTF8、BASE64、HEX 文本与字节互转。
 */
public final class PayloadCodec {

    private static final List<String> ENCODINGS = List.of("UTF8", "BASE64", "HEX");

    private PayloadCodec() {
    }

    /** 规范化编码名（空为 UTF8，忽略大小写和 "-"），不支持的编码抛出 BusinessException。 */
    public static String normalizeEncoding(String encoding) {
        // Null or blank input means UTF8. Otherwise the input is trimmed, upper-cased and stripped
        // of hyphens, so "utf-8" gives "UTF8".
        String value = encoding == null || encoding.isBlank() ? "UTF8"
                : encoding.trim().toUpperCase(Locale.ROOT).replace("-", "");
        if (!ENCODINGS.contains(value)) {
            throw new BusinessException("不支持的编码: " + encoding + "（支持 UTF8、BASE64、HEX）");
        }
        return value;
    }

    /** 按编码把文本解成字节。 */
    public static byte[] decode(String payload, String encoding) {
        String value = normalizeEncoding(encoding);
        try {
            return switch (value) {
                // Base64 and hex input are trimmed, but UTF8 text is taken as-is. Malformed input
                // makes the JDK decoders throw IllegalArgumentException, which becomes a
                // BusinessException naming the encoding.
                case "BASE64" -> Base64.getDecoder().decode(payload.trim());
                case "HEX" -> HexFormat.of().parseHex(payload.trim());
                default -> payload.getBytes(StandardCharsets.UTF_8);
            };
        } catch (IllegalArgumentException e) {
            throw new BusinessException("payload 不是合法的 " + value + " 文本");
        }
    }

    /** 按已规范化的编码把字节转成文本，null 视为空内容。 */
    public static String encode(byte[] body, String encoding) {
        byte[] bytes = body == null ? new byte[0] : body;
        // Any value other than BASE64 or HEX is treated as UTF-8. Hex output is lower case, so
        // bytes 0x0A and 0xFF give "0aff".
        return switch (encoding) {
            case "BASE64" -> Base64.getEncoder().encodeToString(bytes);
            case "HEX" -> HexFormat.of().formatHex(bytes);
            default -> new String(bytes, StandardCharsets.UTF_8);
        };
    }
}
