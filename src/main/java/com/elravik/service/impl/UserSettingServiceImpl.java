/*
 * Stores one JSON settings document per setting key through UserSettingMapper. get returns the
 * stored JSON, or "{}" when no row exists, so callers always receive parseable JSON. save
 * validates the payload first. It then looks the key up and either updates that row in place or
 * inserts a new one. The lookup and the write are two separate mapper calls.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.entity.UserSetting;
import com.elravik.mapper.UserSettingMapper;
import com.elravik.service.UserSettingService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class UserSettingServiceImpl implements UserSettingService {

    private static final int MAX_JSON_BYTES = 64 * 1024; // 64KB safety cap
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final UserSettingMapper userSettingMapper;

    @Override
    public String get(String key) {
        UserSetting s = userSettingMapper.selectOne(new LambdaQueryWrapper<UserSetting>()
                .eq(UserSetting::getSettingKey, key));
        return s != null ? s.getSettingJson() : "{}";
    }

    @Override
    public void save(String key, String json) {
        // Validation runs before any database access, so a rejected payload never reaches the
        // table.
        validate(json);
        UserSetting existing = userSettingMapper.selectOne(new LambdaQueryWrapper<UserSetting>()
                .eq(UserSetting::getSettingKey, key));
        if (existing != null) {
            existing.setSettingJson(json);
            userSettingMapper.updateById(existing);
        } else {
            UserSetting s = new UserSetting();
            s.setSettingKey(key);
            s.setSettingJson(json);
            userSettingMapper.insert(s);
        }
    }

    private void validate(String json) {
        if (json == null || json.isEmpty()) {
            throw new IllegalArgumentException("settings payload is empty");
        }
        // The size is counted in bytes of the default charset, not in characters. Under UTF-8,
        // 30,000 three-byte characters make 90,000 bytes and are rejected, even though the string
        // length is under 65,536.
        if (json.getBytes().length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("settings payload exceeds 64KB");
        }
        try {
            // The parsed tree is only a syntax check and is discarded; the original string is what
            // gets stored.
            JsonNode node = MAPPER.readerFor(JsonNode.class)
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readValue(json);
            if (node == null || node.isMissingNode()) {
                throw new IllegalArgumentException("no JSON content");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("settings payload is not valid JSON: " + e.getMessage());
        }
    }
}
