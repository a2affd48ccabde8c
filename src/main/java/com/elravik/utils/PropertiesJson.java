/*
 * Parses a data source's properties text into a Jackson object node, with blank text giving an
 * empty object and every other failure raising a BusinessException.
 */
package com.elravik.utils;

import com.elravik.common.BusinessException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 数据源 properties（JSON 对象文本）的解析。
 */
public final class PropertiesJson {

    private PropertiesJson() {
    }

    /** 空文本为空对象；不是合法 JSON 或不是 JSON 对象时抛出 BusinessException，product 为提示中的产品名。 */
    public static JsonNode parseObject(ObjectMapper objectMapper, String raw, String product) {
        if (raw == null || raw.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            JsonNode value = objectMapper.readTree(raw);
            if (!value.isObject()) {
                throw new BusinessException(product + " properties 必须是 JSON 对象");
            }
            return value;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException(product + " properties 必须是合法 JSON", e);
        }
    }
}
