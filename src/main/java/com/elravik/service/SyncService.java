package com.elravik.service;

import com.elravik.dto.SyncCompareDTO;
import com.elravik.dto.SyncExecuteDTO;
import com.elravik.dto.SyncScriptDTO;
import com.elravik.vo.SyncCompareResultVO;
import com.elravik.vo.SyncExecuteResultVO;
import com.elravik.vo.SyncScriptResultVO;

import java.sql.SQLException;

/**
 * 双库结构对比与同步服务接口
 * 负责表结构对比、同步脚本生成以及同步脚本执行
 */
public interface SyncService {

    /**
     * 对比两个数据源的表结构
     *
     * @param compareDto 对比请求参数
     * @return 对比结果
     */
    SyncCompareResultVO compareStructure(SyncCompareDTO compareDto) throws SQLException;

    /**
     * 生成同步 SQL 脚本
     *
     * @param scriptDto 生成请求参数
     * @return 同步脚本结果
     */
    SyncScriptResultVO generateSyncScripts(SyncScriptDTO scriptDto) throws SQLException;

    /**
     * 执行同步 SQL 脚本
     *
     * @param executeDto 执行请求参数
     * @return 执行结果
     */
    SyncExecuteResultVO executeSyncScripts(SyncExecuteDTO executeDto);
}
