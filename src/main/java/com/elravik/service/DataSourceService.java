/*
 * Extends MyBatis-Plus IService for generic CRUD on the DataSource entity and adds DTO-in, VO-out
 * create, update, delete, detail and list operations, plus connection tests by stored ID or by
 * DTO.
 */
package com.elravik.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.vo.DataSourceVO;

import java.util.List;

public interface DataSourceService extends IService<DataSource> {

    DataSourceVO create(DataSourceDTO dataSourceDTO);

    DataSourceVO update(Long id, DataSourceDTO dataSourceDTO);

    void delete(Long id);

    DataSourceVO getDetail(Long id);

    List<DataSourceVO> listAll();

    boolean testConnection(Long id);

    boolean testConnection(DataSourceDTO dto);
}
