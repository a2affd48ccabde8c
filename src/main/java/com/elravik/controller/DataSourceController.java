/*
 * Exposes HTTP endpoints under /api/datasource for managing saved database connections, and every
 * handler passes its work to one of three injected services. Single-record CRUD and the two
 * connection tests go to DataSourceService. Duplication and the batch test, move and delete go to
 * DataSourceBatchService. The Navicat, DBeaver, DataGrip and batch imports go to ImportService.
 * Most handlers log before and after one service call, and each returns the service's value
 * through Result.success. Create and update validate against the DataSourceDTO.Save group, while
 * every other handler that takes a JSON body uses plain @Valid.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.dto.BatchImportDTO;
import com.elravik.dto.DataGripImportDTO;
import com.elravik.dto.DataSourceBatchFolderDTO;
import com.elravik.dto.DataSourceBatchIdsDTO;
import com.elravik.dto.DataSourceDTO;
import com.elravik.service.DataSourceBatchService;
import com.elravik.service.DataSourceService;
import com.elravik.service.ImportService;
import com.elravik.vo.DataSourceBatchResultVO;
import com.elravik.vo.DataSourceVO;
import com.elravik.vo.ImportResultVO;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据源控制器
 * 
 * <p>提供数据源管理服务，支持多数据库类型的连接配置管理：
 * <ul>
 *   <li>数据源 CRUD 操作</li>
 *   <li>连接测试功能（支持已保存和未保存的数据源）</li>
 *   <li>批量操作与连接配置导入</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/datasource")
@RequiredArgsConstructor
public class DataSourceController {

    private static final Logger log = LoggerFactory.getLogger(DataSourceController.class);

    // ==================== 依赖注入 ====================
    
    private final DataSourceService dataSourceService;
    
    /** 复制与批量操作 */
    private final DataSourceBatchService dataSourceBatchService;
    
    private final ImportService importService;

    // ==================== 数据源管理 ====================

    /**
     * 创建数据源
     *
     * @param dto 数据源配置
     * @return 创建后的数据源信息
     * @apiNote POST /api/datasource
     */
    @PostMapping
    public Result<DataSourceVO> create(@Validated(DataSourceDTO.Save.class) @RequestBody DataSourceDTO dto) {
        // @Validated with the Save group checks only the constraints declared for
        // DataSourceDTO.Save, and it does so before this line runs, so a body that fails them
        // never reaches the service.
        log.info("[datasource] create name={} type={}", dto.getName(), dto.getDbType());
        DataSourceVO result = dataSourceService.create(dto);
        // The logged id comes from the DataSourceVO that the service returns, not from the request
        // DTO.
        log.info("[datasource] create success id={}", result.getId());
        return Result.success(result);
    }

    /**
     * 更新数据源
     *
     * @param id  数据源 ID
     * @param dto 数据源配置
     * @return 更新后的数据源信息
     * @apiNote PUT /api/datasource/{id}
     */
    @PutMapping("/{id}")
    public Result<DataSourceVO> update(@PathVariable Long id, @Validated(DataSourceDTO.Save.class) @RequestBody DataSourceDTO dto) {
        log.info("[datasource] update id={} name={}", id, dto.getName());
        // The record to change is named by the path variable, and the body is checked against the
        // same Save group as create.
        DataSourceVO result = dataSourceService.update(id, dto);
        log.info("[datasource] update success");
        return Result.success(result);
    }

    /**
     * 删除数据源
     *
     * @param id 数据源 ID
     * @return 操作结果
     * @apiNote DELETE /api/datasource/{id}
     */
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        log.info("[datasource] delete id={}", id);
        // Success with no payload is returned only after delete returns; an exception from the
        // service propagates out of this method instead.
        dataSourceService.delete(id);
        log.info("[datasource] delete success");
        return Result.success();
    }

    /**
     * 获取数据源列表
     *
     * <p>返回所有数据源连接配置。
     *
     * @return 数据源列表
     * @apiNote GET /api/datasource/list
     */
    @GetMapping("/list")
    public Result<List<DataSourceVO>> listAll() {
        // GET /list is a literal path, and Spring ranks it above GET /{id}, so the segment "list"
        // is never converted to a Long id.
        log.info("[datasource] listAll");
        List<DataSourceVO> result = dataSourceService.listAll();
        // The count falls back to 0 when the service returns null, but that null is still passed
        // to Result.success unchanged.
        log.info("[datasource] listAll resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * 获取数据源详情
     *
     * @param id 数据源 ID
     * @return 数据源详情
     * @apiNote GET /api/datasource/{id}
     */
    @GetMapping("/{id}")
    public Result<DataSourceVO> getDetail(@PathVariable Long id) {
        log.info("[datasource] getDetail id={}", id);
        DataSourceVO result = dataSourceService.getDetail(id);
        log.info("[datasource] getDetail success");
        return Result.success(result);
    }

    /**
     * 测试数据源连接（已保存的数据源）
     *
     * @param id 数据源 ID
     * @return 连接是否成功
     * @apiNote POST /api/datasource/{id}/test
     */
    @PostMapping("/{id}/test")
    public Result<Boolean> testConnection(@PathVariable Long id) {
        log.info("[datasource] testConnection id={}", id);
        // The Long overload of testConnection is chosen here, so only the id travels to the
        // service; the handler below calls the DTO overload with the same method name.
        Boolean result = dataSourceService.testConnection(id);
        log.info("[datasource] testConnection success result={}", result);
        return Result.success(result);
    }

    /**
     * 测试数据源连接（未保存的数据源）
     *
     * <p>用于在保存前验证连接配置是否正确。
     *
     * @param dto 数据源配置
     * @return 连接是否成功
     * @apiNote POST /api/datasource/test
     */
    @PostMapping("/test")
    public Result<Boolean> testConnectionWithoutSave(@Valid @RequestBody DataSourceDTO dto) {
        log.info("[datasource] testConnectionWithoutSave name={} type={}", dto.getName(), dto.getDbType());
        // Plain @Valid applies only the Default validation group, so constraints that belong only
        // to the Save group are not enforced for this connection test.
        Boolean result = dataSourceService.testConnection(dto);
        log.info("[datasource] testConnectionWithoutSave success result={}", result);
        return Result.success(result);
    }

    // ==================== 扩展能力 ====================

    /**
     * 快速复制数据源
     *
     * <p>HTTP 入参仅数据源 ID；实际复制逻辑由 {@link DataSourceBatchService} 处理。
     *
     * @param id 源数据源 ID
     * @return 新数据源信息
     */
    @PostMapping("/{id}/duplicate")
    public Result<DataSourceVO> duplicate(@PathVariable Long id) {
        log.info("[datasource] duplicate id={}", id);
        // Both ids are logged: for example, copying record 5 into a new record 12 logs sourceId=5
        // newId=12.
        DataSourceVO result = dataSourceBatchService.duplicate(id);
        log.info("[datasource] duplicate success sourceId={} newId={}", id, result.getId());
        return Result.success(result);
    }

    /**
     * 批量连接测试
     */
    @PostMapping("/batch/test")
    public Result<DataSourceBatchResultVO> batchTest(@Valid @RequestBody DataSourceBatchIdsDTO dto) {
        // The batch handlers log nothing themselves and return the service's
        // DataSourceBatchResultVO as it is, after @Valid has checked the DTO.
        return Result.success(dataSourceBatchService.testConnections(dto));
    }

    /**
     * 批量移动目录
     *
     * <p>将多个连接移动到同一目标目录。
     */
    @PutMapping("/batch/folder")
    public Result<DataSourceBatchResultVO> batchFolder(@Valid @RequestBody DataSourceBatchFolderDTO dto) {
        // PUT /batch/folder has two segments, so it cannot collide with PUT /{id}, which matches a
        // single segment only.
        return Result.success(dataSourceBatchService.updateFolder(dto));
    }

    /**
     * 批量删除连接
     */
    @DeleteMapping("/batch")
    public Result<DataSourceBatchResultVO> batchDelete(@Valid @RequestBody DataSourceBatchIdsDTO dto) {
        // DELETE /batch is a literal path and outranks DELETE /{id}, so /api/datasource/batch
        // reaches this handler rather than delete with the id "batch".
        return Result.success(dataSourceBatchService.delete(dto));
    }

    // ==================== 导入功能 ====================

    /**
     * 导入 Navicat 连接配置
     *
     * @param file Navicat 导出文件
     * @return 导入结果统计
     * @apiNote POST /api/datasource/import/navicat
     */
    @PostMapping(value = "/import/navicat", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Result<ImportResultVO> importNavicat(@RequestPart("file") MultipartFile file) {
        // consumes limits this mapping to multipart/form-data, and the upload must arrive as a
        // part named file; its name and byte size are logged before the service reads it.
        log.info("[datasource] importNavicat fileName={} size={}",
                file.getOriginalFilename(), file.getSize());
        // Whatever the failed count, a returned ImportResultVO is wrapped in Result.success; only
        // an exception from the service prevents that.
        ImportResultVO result = importService.importNavicat(file);
        log.info("[datasource] importNavicat success success={} failed={}",
                result.getSuccess(), result.getFailed());
        return Result.success(result);
    }

    /**
     * 导入 DBeaver 连接配置
     *
     * @param file DBeaver 配置文件
     * @return 导入结果统计
     * @apiNote POST /api/datasource/import/dbeaver
     */
    @PostMapping(value = "/import/dbeaver", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Result<ImportResultVO> importDBeaver(@RequestPart("file") MultipartFile file) {
        log.info("[datasource] importDBeaver fileName={} size={}",
                file.getOriginalFilename(), file.getSize());
        // Same flow as the Navicat import; only the ImportService method differs.
        ImportResultVO result = importService.importDBeaver(file);
        log.info("[datasource] importDBeaver success success={} failed={}",
                result.getSuccess(), result.getFailed());
        return Result.success(result);
    }

    /**
     * 导入 DataGrip 连接配置
     *
     * @param dto DataGrip 配置
     * @return 导入结果统计
     * @apiNote POST /api/datasource/import/datagrip
     */
    @PostMapping(value = "/import/datagrip", consumes = MediaType.APPLICATION_JSON_VALUE)
    public Result<ImportResultVO> importDataGrip(@Valid @RequestBody DataGripImportDTO dto) {
        log.info("[datasource] importDataGrip");
        // Unlike the file-based imports, the DataGrip input is a JSON body validated with @Valid,
        // and no request detail is logged before the call.
        ImportResultVO result = importService.importDataGrip(dto);
        log.info("[datasource] importDataGrip success success={} failed={}",
                result.getSuccess(), result.getFailed());
        return Result.success(result);
    }

    /**
     * 批量导入连接配置
     *
     * @param dto 批量导入数据
     * @return 导入结果统计
     * @apiNote POST /api/datasource/import/batch
     */
    @PostMapping(value = "/import/batch", consumes = MediaType.APPLICATION_JSON_VALUE)
    public Result<ImportResultVO> importBatch(@Valid @RequestBody BatchImportDTO dto) {
        // The count is the size of the submitted connections list, read before import, so three
        // entries log count=3 however many later succeed.
        log.info("[datasource] importBatch count={}", dto.getConnections().size());
        ImportResultVO result = importService.importBatch(dto);
        log.info("[datasource] importBatch success success={} failed={}",
                result.getSuccess(), result.getFailed());
        return Result.success(result);
    }
}
