/*
 * Declares reading and saving a user setting as a string value under a string key.
 */
package com.elravik.service;

/**
 * 用户设置服务接口
 */
public interface UserSettingService {

    String get(String settingKey);

    void save(String settingKey, String settingValue);
}
