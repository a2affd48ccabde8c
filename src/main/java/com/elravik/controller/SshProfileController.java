/*
 * Manages stored SSH connection profiles under /api/ssh-profile by passing validated SshProfileDTO
 * bodies and path ids to SshProfileService and wrapping each returned value in Result.success.
 * Create and update take the same DTO, while list and detail return SshProfileVO views.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.SshProfileDTO;
import com.elravik.service.SshProfileService;
import com.elravik.vo.SshProfileVO;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/api/ssh-profile"})
@RequiredArgsConstructor
public class SshProfileController {
    private final SshProfileService sshProfileService;

    private static final Logger log = LoggerFactory.getLogger(SshProfileController.class);

    @PostMapping
    public Result<SshProfileVO> create(@Valid @RequestBody SshProfileDTO dto) {
        // Only name and host are logged for a new profile, not the rest of the DTO.
        log.info("[ssh-profile] create name={} host={}", dto.getName(), dto.getHost());
        SshProfileVO result = this.sshProfileService.create(dto);
        log.info("[ssh-profile] create success id={}", result.getId());
        return Result.success(result);
    }

    @PutMapping({"/{id}"})
    public Result<SshProfileVO> update(@PathVariable Long id, @Valid @RequestBody SshProfileDTO dto) {
        log.info("[ssh-profile] update id={} name={}", id, dto.getName());
        SshProfileVO result = this.sshProfileService.update(id, dto);
        log.info("[ssh-profile] update success");
        return Result.success(result);
    }

    @DeleteMapping({"/{id}"})
    public Result<Void> delete(@PathVariable Long id) {
        log.info("[ssh-profile] delete id={}", id);
        // There is no return value to inspect, so success is reported whenever the service call
        // returns normally.
        this.sshProfileService.delete(id);
        log.info("[ssh-profile] delete success");
        return Result.success();
    }

    // Spring matches the literal /list ahead of the /{id} pattern below, so this route is never
    // read as a detail request; a null list logs count 0.
    @GetMapping({"/list"})
    public Result<List<SshProfileVO>> listAll() {
        log.info("[ssh-profile] listAll");
        List<SshProfileVO> result = this.sshProfileService.listAll();
        log.info("[ssh-profile] listAll resultCount={}", Integer.valueOf(result != null ? result.size() : 0));
        return Result.success(result);
    }

    @GetMapping({"/{id}"})
    public Result<SshProfileVO> getDetail(@PathVariable Long id) {
        log.info("[ssh-profile] getDetail id={}", id);
        SshProfileVO result = this.sshProfileService.getDetail(id);
        log.info("[ssh-profile] getDetail success");
        return Result.success(result);
    }
}
