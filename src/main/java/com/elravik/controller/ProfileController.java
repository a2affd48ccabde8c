/*
 * Exposes HTTP endpoints for two kinds of stored profiles, sync and transfer, each with list, save
 * and delete, and reads and writes rows directly through MyBatis-Plus mappers with no service
 * layer in between. Saving copies the request DTO onto a new entity, updates when the DTO carries
 * an id and inserts otherwise, then re-reads the row by id so the response reflects what the
 * database holds. Entities become view objects through the two private converters. For sync
 * profiles the table list is stored as JSON text and parsed back into a list on every read, using
 * the one shared ObjectMapper.
 */
package com.elravik.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.common.Result;
import com.elravik.dto.DataSyncProfileDTO;
import com.elravik.dto.DataTransferProfileDTO;
import com.elravik.entity.DataSyncProfile;
import com.elravik.entity.DataTransferProfile;
import com.elravik.mapper.DataSyncProfileMapper;
import com.elravik.mapper.DataTransferProfileMapper;
import com.elravik.vo.DataSyncProfileVO;
import com.elravik.vo.DataTransferProfileVO;

import jakarta.validation.Valid;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/profile")
@RequiredArgsConstructor
public class ProfileController {

    private final DataSyncProfileMapper syncProfileMapper;
    private final DataTransferProfileMapper transferProfileMapper;
    private final ObjectMapper objectMapper;

    // ---- Data Sync Profiles ----

    @GetMapping("/sync")
    public Result<List<DataSyncProfileVO>> listSyncProfiles() {
        log.info("[profile] listSyncProfiles");
        // The descending createTime sort puts the newest profiles first; an empty table gives an
        // empty list.
        List<DataSyncProfile> list = syncProfileMapper.selectList(
                new LambdaQueryWrapper<DataSyncProfile>().orderByDesc(DataSyncProfile::getCreateTime));
        List<DataSyncProfileVO> result = list.stream().map(this::toSyncVO).collect(Collectors.toList());
        log.info("[profile] listSyncProfiles success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping("/sync")
    public Result<DataSyncProfileVO> saveSyncProfile(@Valid @RequestBody DataSyncProfileDTO dto) {
        log.info("[profile] saveSyncProfile id={} name={}", dto.getId(), dto.getName());
        DataSyncProfile entity = new DataSyncProfile();
        // copyProperties copies only same-named properties with compatible types, so the table
        // names are set explicitly below as JSON text.
        BeanUtils.copyProperties(dto, entity);
        // A null table list leaves the entity field as the copy left it. A list such as ["a","b"]
        // is stored as that JSON text, and a serialization failure stores "[]" instead of failing
        // the request.
        if (dto.getTableNames() != null) {
            try {
                entity.setTableNames(objectMapper.writeValueAsString(dto.getTableNames()));
            } catch (JsonProcessingException e) {
                entity.setTableNames("[]");
            }
        }

        // A non-null id means an update, otherwise an insert; an id that matches no row updates
        // nothing and then reaches the 404 below.
        if (dto.getId() != null) {
            syncProfileMapper.updateById(entity);
        } else {
            syncProfileMapper.insert(entity);
        }

        // After an insert, this re-read depends on the mapper writing the generated id back onto
        // entity.
        DataSyncProfile saved = syncProfileMapper.selectById(entity.getId());
        if (saved == null) {
            throw new BusinessException(404, "Sync profile not found");
        }
        DataSyncProfileVO result = toSyncVO(saved);
        log.info("[profile] saveSyncProfile success");
        return Result.success(result);
    }

    @DeleteMapping("/sync/{id}")
    public Result<Void> deleteSyncProfile(@PathVariable Long id) {
        log.info("[profile] deleteSyncProfile id={}", id);
        // The delete count is ignored, so an unknown id still returns success.
        syncProfileMapper.deleteById(id);
        log.info("[profile] deleteSyncProfile success");
        return Result.success();
    }

    // ---- Data Transfer Profiles ----

    @GetMapping("/transfer")
    public Result<List<DataTransferProfileVO>> listTransferProfiles() {
        log.info("[profile] listTransferProfiles");
        List<DataTransferProfile> list = transferProfileMapper.selectList(
                new LambdaQueryWrapper<DataTransferProfile>().orderByDesc(DataTransferProfile::getCreateTime));
        List<DataTransferProfileVO> result = list.stream().map(this::toTransferVO).collect(Collectors.toList());
        log.info("[profile] listTransferProfiles success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping("/transfer")
    public Result<DataTransferProfileVO> saveTransferProfile(@Valid @RequestBody DataTransferProfileDTO dto) {
        log.info("[profile] saveTransferProfile id={} name={}", dto.getId(), dto.getName());
        DataTransferProfile entity = new DataTransferProfile();
        BeanUtils.copyProperties(dto, entity);

        if (dto.getId() != null) {
            transferProfileMapper.updateById(entity);
        } else {
            transferProfileMapper.insert(entity);
        }

        // The same re-read rule applies as for sync profiles: a row that cannot be found becomes a
        // 404 BusinessException.
        DataTransferProfile saved = transferProfileMapper.selectById(entity.getId());
        if (saved == null) {
            throw new BusinessException(404, "Transfer profile not found");
        }
        DataTransferProfileVO result = toTransferVO(saved);
        log.info("[profile] saveTransferProfile success");
        return Result.success(result);
    }

    @DeleteMapping("/transfer/{id}")
    public Result<Void> deleteTransferProfile(@PathVariable Long id) {
        log.info("[profile] deleteTransferProfile id={}", id);
        transferProfileMapper.deleteById(id);
        log.info("[profile] deleteTransferProfile success");
        return Result.success();
    }

    // ---- Converters ----

    private DataSyncProfileVO toSyncVO(DataSyncProfile e) {
        DataSyncProfileVO vo = new DataSyncProfileVO();
        BeanUtils.copyProperties(e, vo);
        // Stored JSON text is parsed into a List<String>. Text that fails to parse yields an empty
        // list, so one bad row does not break the whole listing, and a null column leaves the list
        // as copyProperties left it.
        if (e.getTableNames() != null) {
            try {
                vo.setTableNames(objectMapper.readValue(e.getTableNames(),
                        new TypeReference<List<String>>() {}));
            } catch (JsonProcessingException ex) {
                vo.setTableNames(List.of());
            }
        }
        return vo;
    }

    private DataTransferProfileVO toTransferVO(DataTransferProfile e) {
        DataTransferProfileVO vo = new DataTransferProfileVO();
        // Transfer profiles need no field conversion, so copyProperties alone builds the VO.
        BeanUtils.copyProperties(e, vo);
        return vo;
    }
}
