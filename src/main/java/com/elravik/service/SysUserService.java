/*
 * Declares local account setup, local login, a default local session and a password change. It
 * also declares general user registration, login, lookup, listing, update and deletion.
 */
package com.elravik.service;

import com.elravik.dto.LocalAccountSetupDTO;
import com.elravik.dto.LocalLoginDTO;
import com.elravik.dto.LocalPasswordUpdateDTO;
import com.elravik.entity.SysUser;
import com.elravik.vo.LocalAuthSessionVO;
import com.elravik.vo.LocalAuthStatusVO;

import java.util.List;

/**
 * 系统用户服务接口
 */
public interface SysUserService {

    /** 查询当前本地账号初始化状态 */
    LocalAuthStatusVO getLocalAuthStatus();

    /** 初始化本地账号 */
    LocalAuthSessionVO setupLocalAdmin(LocalAccountSetupDTO dto);

    /** 本地登录 */
    LocalAuthSessionVO loginLocal(LocalLoginDTO dto);

    /** 获取默认本地会话 */
    LocalAuthSessionVO getDefaultLocalSession();

    /** 修改本地登录密码 */
    LocalAuthSessionVO updateLocalPassword(LocalPasswordUpdateDTO dto);

    /**
     * register and login take username and password strings directly and return the SysUser
     * entity, not a session view.
     */
    SysUser register(String username, String password, String nickname);

    SysUser login(String username, String password);

    SysUser getById(Long userId);

    List<SysUser> list();

    void update(SysUser user);

    void delete(Long userId);
}
