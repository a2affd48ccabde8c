/*
 * Exposes user-account endpoints under /api/users and hands each call to SysUserService, wrapping
 * its return value in Result.success. Two groups sit side by side. The local-account calls cover
 * bootstrap status, first setup, JSON login, current session and password change, and they return
 * LocalAuthStatusVO or LocalAuthSessionVO. The plain user calls cover form login, register, list,
 * lookup and delete, and they return SysUser entities. The controller keeps no state beyond the
 * injected service.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.LocalAccountSetupDTO;
import com.elravik.dto.LocalLoginDTO;
import com.elravik.dto.LocalPasswordUpdateDTO;
import com.elravik.entity.SysUser;
import com.elravik.service.SysUserService;
import com.elravik.vo.LocalAuthSessionVO;
import com.elravik.vo.LocalAuthStatusVO;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户控制器
 */
@RestController
@RequestMapping("/api/users")
@RequiredArgsConstructor
public class SysUserController {
    
    private static final Logger log = LoggerFactory.getLogger(SysUserController.class);
    
    private final SysUserService sysUserService;
    
    @GetMapping("/bootstrap")
    public Result<LocalAuthStatusVO> bootstrap() {
        return Result.success(sysUserService.getLocalAuthStatus());
    }
    
    @PostMapping("/setup")
    public Result<LocalAuthSessionVO> setup(@RequestBody LocalAccountSetupDTO dto) {
        // Only the username is logged, and the ternary keeps a null dto from throwing in the log
        // call itself.
        log.info("[user] setup local account username={}", dto != null ? dto.getUsername() : null);
        return Result.success(sysUserService.setupLocalAdmin(dto));
    }
    
    @PostMapping("/login")
    public Result<LocalAuthSessionVO> login(@RequestBody LocalLoginDTO dto) {
        log.info("[user] local login username={}", dto != null ? dto.getUsername() : null);
        return Result.success(sysUserService.loginLocal(dto));
    }
    
    /**
     * Shares the /login path with the JSON handler above. Spring picks this one only when the
     * request's Content-Type is application/x-www-form-urlencoded, because the narrower consumes
     * condition wins. Form posts therefore get a SysUser back, while other bodies get a session
     * object.
     */
    @PostMapping(value = "/login", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Result<SysUser> loginForm(@RequestParam String username, @RequestParam String password) {
        log.info("[user] login username={}", username);
        SysUser result = sysUserService.login(username, password);
        log.info("[user] login success id={}", result.getId());
        return Result.success(result);
    }
    
    @GetMapping("/me")
    public Result<LocalAuthSessionVO> me() {
        return Result.success(sysUserService.getDefaultLocalSession());
    }
    
    @PostMapping("/password")
    public Result<LocalAuthSessionVO> updatePassword(@RequestBody LocalPasswordUpdateDTO dto) {
        return Result.success(sysUserService.updateLocalPassword(dto));
    }
    
    /**
     * username and password are required, so Spring rejects a request missing either before this
     * method runs. nickname is optional and arrives as null when absent.
     */
    @PostMapping("/register")
    public Result<SysUser> register(@RequestParam String username, @RequestParam String password, @RequestParam(required = false) String nickname) {
        log.info("[user] register username={} nickname={}", username, nickname);
        SysUser result = sysUserService.register(username, password, nickname);
        log.info("[user] register success id={}", result.getId());
        return Result.success(result);
    }
    
    @GetMapping("/list")
    public Result<List<SysUser>> list() {
        log.info("[user] list");
        List<SysUser> result = sysUserService.list();
        // A null list is reported as 0 so the log line cannot throw.
        log.info("[user] list success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }
    
    /**
     * The \d+ pattern limits this to all-digit ids, so paths such as /list, /me or /bootstrap
     * never match here. A path like /api/users/abc matches neither this nor the delete mapping.
     */
    @GetMapping("/{id:\\d+}")
    public Result<SysUser> getById(@PathVariable Long id) {
        log.info("[user] getById id={}", id);
        SysUser result = sysUserService.getById(id);
        log.info("[user] getById success");
        return Result.success(result);
    }
    
    @DeleteMapping("/{id:\\d+}")
    public Result<Void> delete(@PathVariable Long id) {
        log.info("[user] delete id={}", id);
        sysUserService.delete(id);
        log.info("[user] delete success");
        return Result.success();
    }
}
