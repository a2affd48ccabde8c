/*
 * Declares SSH profile create, update, delete and lookups returning view objects. It also declares
 * a raw entity lookup for internal readers and a count of the data sources that reference a
 * profile.
 */
package com.elravik.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.elravik.dto.SshProfileDTO;
import com.elravik.entity.SshProfile;
import com.elravik.vo.SshProfileVO;

import java.util.List;

/**
 * Extends the MyBatis-Plus IService, so generic entity persistence is available next to these
 * methods.
 */
public interface SshProfileService extends IService<SshProfile> {

    SshProfileVO create(SshProfileDTO dto);

    SshProfileVO update(Long id, SshProfileDTO dto);

    void delete(Long id);

    SshProfileVO getDetail(Long id);

    List<SshProfileVO> listAll();

    /**
     * 根据 id 返回实体，供内部读取 SSH 配置。
     */
    SshProfile getEntity(Long id);

    /**
     * 查询引用该 SSH 的数据源数量。
     */
    long countReferences(Long sshProfileId);
}
