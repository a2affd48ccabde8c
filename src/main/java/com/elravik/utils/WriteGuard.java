/*
 * Static checks run before write operations. Each one throws a BusinessException with code 403
 * when its condition fails. The checks are independent, so callers pick which apply: the
 * allowWrite flag, an exact confirmation text, or the extra production confirmation.
 */
package com.elravik.utils;

import com.elravik.common.BusinessException;
import com.elravik.entity.DataSource;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 写操作前置校验：properties 中 allowWrite 开关、确认文本、PROD 环境的生产确认。
 */
public final class WriteGuard {

    private static final String PROD = "PROD";

    private WriteGuard() {
    }

    /** properties 中 allowWrite 未启用（或 properties 无法解析）时拒绝，product 为提示中的产品名。 */
    public static void requireAllowWrite(ObjectMapper objectMapper, DataSource config, String product) {
        JsonNode properties = parseProperties(objectMapper, config.getProperties());
        // A missing allowWrite defaults to false, and unparseable properties become an empty
        // object, so both cases deny the write.
        if (!properties.path("allowWrite").asBoolean(false)) {
            throw new BusinessException(403, product + " 写操作未开启: allowWrite 未启用");
        }
    }

    /** 确认文本必须与 expected 完全一致。 */
    public static void requireConfirmation(String actual, String expected) {
        // The comparison is exact and case-sensitive, and a null actual never passes.
        if (actual == null || !actual.equals(expected)) {
            throw new BusinessException(403, "请输入确认文本: " + expected);
        }
    }

    /** PROD 环境的数据源需要生产确认文本 PROD。 */
    public static void requireProductionConfirmation(DataSource config, String productionConfirmation) {
        // The environment matches PROD in any case, but the confirmation must be exactly "PROD".
        // So environment "prod" with confirmation "prod" is rejected, and other environments skip
        // the check.
        if (PROD.equalsIgnoreCase(config.getEnvironment()) && !PROD.equals(productionConfirmation)) {
            throw new BusinessException(403, "生产环境操作需要输入确认文本: PROD");
        }
    }

    /**
     * Unlike PropertiesJson, a parse failure here yields an empty object instead of an error.
     */
    private static JsonNode parseProperties(ObjectMapper objectMapper, String json) {
        if (json == null || json.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            return objectMapper.readTree(json);
        } catch (Exception e) {
            return objectMapper.createObjectNode();
        }
    }
}
