/*
 * Serves REST endpoints under /api/metadata that read catalog information for the data source
 * named by dataSourceId, change it (create database, rename object, save routine source) or export
 * it as DDL or a data dictionary. Each handler logs the request, hands the parameters to one
 * service, logs a count or length and wraps the value in Result.success. Database and table
 * listings ask the Cassandra route service first and fall back to MetadataService only when it
 * reports the request unhandled. Table DDL, database DDL and data dictionary exports fill a
 * ToolUsageRecord with parameters, status and duration and save it whatever the outcome. Cache
 * eviction clears the per-data-source state in DynamicDataSource and then every metadata cache
 * named in the list.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.CreateDatabaseDTO;
import com.elravik.dto.DataDictionaryExportRequest;
import com.elravik.dto.RenameObjectDTO;
import com.elravik.dto.RoutineSourceSaveDTO;
import com.elravik.service.CassandraSystemSchemaMetadataRouteService;
import com.elravik.service.DataDictionaryService;
import com.elravik.service.DatabaseObjectMetadataService;
import com.elravik.service.DdlExportService;
import com.elravik.service.MetadataService;
import com.elravik.service.RoutineParameterMetadataService;
import com.elravik.service.RoutineSourceService;
import com.elravik.service.ToolUsageRecordService;
import com.elravik.vo.CreateDatabaseResultVO;
import com.elravik.vo.DbObjectInfoVO;
import com.elravik.vo.RoutineParameterVO;
import com.elravik.vo.RoutineSourceSaveVO;
import com.elravik.vo.RoutineSourceVO;
import com.elravik.vo.SchemaHintVO;
import com.elravik.vo.TableVO;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import jakarta.validation.Valid;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/metadata")
@RequiredArgsConstructor
public class MetadataController {

    private static final Logger log = LoggerFactory.getLogger(MetadataController.class);
    /**
     * Names of the caches that evictCache empties; a metadata cache whose name is not listed here
     * survives that endpoint, so a new cache must be added to this list to be reset by it.
     */
    private static final List<String> METADATA_CACHE_NAMES = List.of(
            "meta-databases",
            "meta-schemas",
            "meta-tables",
            "meta-views",
            "meta-functions",
            "meta-procedures",
            "meta-triggers",
            "meta-table-detail",
            "meta-objects",
            "meta-routine-parameters",
            "meta-package-members"
    );

    private final MetadataService metadataService;
    private final DatabaseObjectMetadataService databaseObjectMetadataService;
    private final RoutineParameterMetadataService routineParameterMetadataService;
    private final RoutineSourceService routineSourceService;
    private final DdlExportService ddlExportService;
    private final DataDictionaryService dataDictionaryService;
    private final ToolUsageRecordService toolUsageRecordService;
    /**
     * Used only by evictCache, to look up the caches named in METADATA_CACHE_NAMES.
     */
    private final CacheManager cacheManager;
    /**
     * Asked before MetadataService, but only for the database and table lists.
     */
    private final CassandraSystemSchemaMetadataRouteService cassandraMetadataRouteService;

    @GetMapping("/databases")
    public Result<List<String>> getDatabases(@RequestParam Long dataSourceId) throws SQLException {
        log.info("[metadata] getDatabases dataSourceId={}", dataSourceId);
        // The route result carries handled() and values(); when handled is true its values are
        // returned and MetadataService is not called at all.
        var routed = cassandraMetadataRouteService.routeDatabases(dataSourceId);
        List<String> result = routed.handled()
                ? routed.values()
                : metadataService.getDatabases(dataSourceId);
        // A null list is logged as 0 but still passed unchanged to Result.success; the same
        // pattern repeats in the listing handlers below.
        log.info("[metadata] getDatabases success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * Declares no SQLException, unlike the other read endpoints, so any failure here reaches the
     * caller as an unchecked exception.
     */
    @GetMapping("/strategy")
    public Result<String> getMetadataStrategy(@RequestParam Long dataSourceId) {
        log.info("[metadata] getMetadataStrategy dataSourceId={}", dataSourceId);
        String result = metadataService.getMetadataStrategy(dataSourceId);
        log.info("[metadata] getMetadataStrategy success strategy={}", result);
        return Result.success(result);
    }

    @GetMapping("/version")
    public Result<String> getDatabaseVersion(@RequestParam Long dataSourceId) throws SQLException {
        log.info("[metadata] getDatabaseVersion dataSourceId={}", dataSourceId);
        String result = metadataService.getDatabaseVersion(dataSourceId);
        log.info("[metadata] getDatabaseVersion success version={}", result);
        return Result.success(result);
    }
    /**
     * Returns the service's map directly, with no request or result logging.
     */
    @GetMapping("/product")
    public Result<Map<String, String>> getDatabaseProduct(@RequestParam Long dataSourceId) throws SQLException {
        return Result.success(metadataService.getDatabaseProduct(dataSourceId));
    }

    /**
     * databaseName is optional and reaches the service as null when the query parameter is absent.
     */
    @GetMapping("/schemas")
    public Result<List<String>> getSchemas(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName) throws SQLException {
        log.info("[metadata] getSchemas dataSourceId={} databaseName={}", dataSourceId, databaseName);
        List<String> result = metadataService.getSchemas(dataSourceId, databaseName);
        log.info("[metadata] getSchemas success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @PostMapping("/databases")
    public Result<CreateDatabaseResultVO> createDatabase(@Valid @RequestBody CreateDatabaseDTO dto) {
        log.info("[metadata] createDatabase databaseName={}", dto.getDatabaseName());
        CreateDatabaseResultVO result = metadataService.createDatabase(dto);
        log.info("[metadata] createDatabase success");
        return Result.success(result);
    }

    @GetMapping("/tables")
    public Result<List<String>> getTables(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName) throws SQLException {
        log.info("[metadata] getTables dataSourceId={} databaseName={} schemaName={}", dataSourceId, databaseName, schemaName);
        // The Cassandra route is given only dataSourceId and databaseName; schemaName matters only
        // on the MetadataService fallback path.
        var routed = cassandraMetadataRouteService.routeTables(dataSourceId, databaseName);
        List<String> result = routed.handled()
                ? routed.values()
                : metadataService.getTables(dataSourceId, databaseName, schemaName);
        log.info("[metadata] getTables success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/views")
    public Result<List<String>> getViews(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName) throws SQLException {
        // schemaName is forwarded to the service even though only dataSourceId and databaseName
        // are logged; the functions, procedures and triggers handlers follow the same pattern.
        log.info("[metadata] getViews dataSourceId={} databaseName={}", dataSourceId, databaseName);
        List<String> result = metadataService.getViews(dataSourceId, databaseName, schemaName);
        log.info("[metadata] getViews success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/functions")
    public Result<List<String>> getFunctions(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName) throws SQLException {
        log.info("[metadata] getFunctions dataSourceId={} databaseName={}", dataSourceId, databaseName);
        List<String> result = metadataService.getFunctions(dataSourceId, databaseName, schemaName);
        log.info("[metadata] getFunctions success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/procedures")
    public Result<List<String>> getProcedures(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName) throws SQLException {
        log.info("[metadata] getProcedures dataSourceId={} databaseName={}", dataSourceId, databaseName);
        List<String> result = metadataService.getProcedures(dataSourceId, databaseName, schemaName);
        log.info("[metadata] getProcedures success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/triggers")
    public Result<List<String>> getTriggers(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName) throws SQLException {
        log.info("[metadata] getTriggers dataSourceId={} databaseName={}", dataSourceId, databaseName);
        List<String> result = metadataService.getTriggers(dataSourceId, databaseName, schemaName);
        log.info("[metadata] getTriggers success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * triggerName is the only required name here, so Spring rejects a request without it before
     * this method runs.
     */
    @GetMapping("/trigger-table")
    public Result<String> getTriggerTable(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam String triggerName) throws SQLException {
        log.info("[metadata] getTriggerTable dataSourceId={} databaseName={} triggerName={}", dataSourceId, databaseName, triggerName);
        String result = metadataService.getTriggerTable(dataSourceId, databaseName, schemaName, triggerName);
        log.info("[metadata] getTriggerTable success table={}", result);
        return Result.success(result);
    }

    /**
     * objectKind is optional and reaches the service as null when omitted.
     */
    @GetMapping("/objects")
    public Result<List<DbObjectInfoVO>> getObjects(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam(required = false) String objectKind) throws SQLException {
        log.info("[metadata] getObjects dataSourceId={} databaseName={} schemaName={} objectKind={}",
                dataSourceId, databaseName, schemaName, objectKind);
        List<DbObjectInfoVO> result = databaseObjectMetadataService.getObjects(dataSourceId, databaseName, schemaName, objectKind);
        log.info("[metadata] getObjects success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * subprogramId, overload, objectKind and argSignature are all optional and arrive as null when
     * omitted; routineName is required.
     */
    @GetMapping("/routine-parameters")
    public Result<List<RoutineParameterVO>> getRoutineParameters(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam String routineName,
            @RequestParam(required = false) String packageName,
            @RequestParam(required = false) Integer subprogramId,
            @RequestParam(required = false) String overload,
            @RequestParam(required = false) String objectKind,
            @RequestParam(required = false) String argSignature) throws SQLException {
        log.info("[metadata] getRoutineParameters dataSourceId={} databaseName={} schemaName={} routineName={} packageName={} subprogramId={} overload={} objectKind={} argSignature={}",
                dataSourceId, databaseName, schemaName, routineName, packageName, subprogramId, overload, objectKind, argSignature);
        List<RoutineParameterVO> result;
        // The nine-argument lookup is used when objectKind or argSignature holds non-blank text;
        // otherwise the seven-argument one is used. For example, objectKind=FUNCTION with no
        // argSignature takes the first branch with argSignature null, while objectKind=" " and no
        // argSignature takes the second, because blank text counts as absent.
        if ((objectKind != null && !objectKind.isBlank()) || (argSignature != null && !argSignature.isBlank())) {
            result = routineParameterMetadataService.getRoutineParameters(
                    dataSourceId,
                    databaseName,
                    schemaName,
                    routineName,
                    packageName,
                    subprogramId,
                    overload,
                    objectKind,
                    argSignature);
        } else {
            result = routineParameterMetadataService.getRoutineParameters(
                    dataSourceId,
                    databaseName,
                    schemaName,
                    routineName,
                    packageName,
                    subprogramId,
                    overload);
        }
        log.info("[metadata] getRoutineParameters success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * packageName is required; database and schema narrow the search only when given.
     */
    @GetMapping("/package-members")
    public Result<List<DbObjectInfoVO>> getPackageMembers(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam String packageName) throws SQLException {
        log.info("[metadata] getPackageMembers dataSourceId={} databaseName={} schemaName={} packageName={}",
                dataSourceId, databaseName, schemaName, packageName);
        List<DbObjectInfoVO> result = databaseObjectMetadataService.getPackageMembers(
                dataSourceId, databaseName, schemaName, packageName);
        log.info("[metadata] getPackageMembers success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/table-detail")
    public Result<TableVO> getTableDetail(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam String tableName) throws SQLException {
        log.info("[metadata] getTableDetail dataSourceId={} tableName={}", dataSourceId, tableName);
        TableVO result = metadataService.getTableDetail(dataSourceId, databaseName, schemaName, tableName);
        // The log line calls result.getColumns(), so this handler relies on the service returning
        // a TableVO rather than null; only a null column list is counted as 0.
        log.info("[metadata] getTableDetail success columns={}", result.getColumns() != null ? result.getColumns().size() : 0);
        return Result.success(result);
    }

    /**
     * includeColumns is true when the parameter is omitted, so a caller must send
     * includeColumns=false to leave columns out.
     */
    @GetMapping("/schema-hint")
    public Result<SchemaHintVO> getSchemaHint(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam(required = false, defaultValue = "true") boolean includeColumns) throws SQLException {
        log.info("[metadata] getSchemaHint dataSourceId={} databaseName={} includeColumns={}", dataSourceId, databaseName, includeColumns);
        SchemaHintVO result = metadataService.getSchemaHint(dataSourceId, databaseName, schemaName, includeColumns);
        // As with the table detail, this reads result.getTables() directly, so the service must
        // return a SchemaHintVO.
        log.info("[metadata] getSchemaHint success tableCount={}", result.getTables() != null ? result.getTables().size() : 0);
        return Result.success(result);
    }

    /**
     * query is optional text passed through unchanged; the service decides how it narrows the
     * returned tables.
     */
    @GetMapping("/smart-schema-context")
    public Result<SchemaHintVO> getSmartSchemaContext(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam(required = false) String query) throws SQLException {
        log.info("[metadata] getSmartSchemaContext dataSourceId={} databaseName={}", dataSourceId, databaseName);
        SchemaHintVO result = metadataService.getSmartSchemaContext(dataSourceId, databaseName, schemaName, query);
        log.info("[metadata] getSmartSchemaContext success tableCount={}", result.getTables() != null ? result.getTables().size() : 0);
        return Result.success(result);
    }

    /**
     * Uses POST so the SQL text travels in the request body, not in the URL.
     */
    @PostMapping("/sql-schema-context")
    public Result<SchemaHintVO> getSchemaContextForSql(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestBody(required = false) Map<String, String> body) throws SQLException {
        // The body is optional; a missing body or a body without the key "sql" both give a null
        // sql, which is passed on as is.
        String sql = body != null ? body.get("sql") : null;
        // Only the SQL length is logged, never the statement text, so statements stay out of the
        // log.
        log.info("[metadata] getSchemaContextForSql dataSourceId={} databaseName={} sqlLen={}",
                dataSourceId, databaseName, sql != null ? sql.length() : 0);
        SchemaHintVO result = metadataService.getSchemaContextForSql(dataSourceId, databaseName, schemaName, sql);
        log.info("[metadata] getSchemaContextForSql success tableCount={}", result.getTables() != null ? result.getTables().size() : 0);
        return Result.success(result);
    }

    /**
     * Takes only a schema, with no databaseName parameter, unlike the other schema-scoped
     * listings.
     */
    @GetMapping("/sequences")
    public Result<List<Map<String, Object>>> getSequences(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String schemaName) throws SQLException {
        log.info("[metadata] getSequences dataSourceId={}", dataSourceId);
        List<Map<String, Object>> result = metadataService.getSequences(dataSourceId, schemaName);
        log.info("[metadata] getSequences success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/extensions")
    public Result<List<Map<String, Object>>> getExtensions(@RequestParam Long dataSourceId) throws SQLException {
        log.info("[metadata] getExtensions dataSourceId={}", dataSourceId);
        List<Map<String, Object>> result = metadataService.getExtensions(dataSourceId);
        log.info("[metadata] getExtensions success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    @GetMapping("/tablespaces")
    public Result<List<Map<String, Object>>> getTablespaces(@RequestParam Long dataSourceId) throws SQLException {
        log.info("[metadata] getTablespaces dataSourceId={}", dataSourceId);
        List<Map<String, Object>> result = metadataService.getTablespaces(dataSourceId);
        log.info("[metadata] getTablespaces success resultCount={}", result != null ? result.size() : 0);
        return Result.success(result);
    }

    /**
     * The DTO is validated before renameObject is entered; the log records object type and both
     * names before the rename is attempted.
     */
    @PostMapping("/rename")
    public Result<Void> renameObject(@Valid @RequestBody RenameObjectDTO dto) throws SQLException {
        log.info("[metadata] renameObject type={} oldName={} newName={}",
                dto.getObjectType(), dto.getOldName(), dto.getNewName());
        metadataService.renameObject(dto);
        log.info("[metadata] renameObject success");
        return Result.success();
    }

    @PostMapping("/cache/evict")
    public Result<Void> evictCache(@RequestParam Long dataSourceId) {
        log.info("[metadata] evictCache dataSourceId={}", dataSourceId);
        // Per-data-source state held by DynamicDataSource is dropped first; the named caches are
        // then cleared in full.
        DynamicDataSource.evictCacheForDataSource(dataSourceId);
        for (String cacheName : METADATA_CACHE_NAMES) {
            // getCache can return null for a name the CacheManager does not know, and such names
            // are skipped instead of failing the request.
            var cache = cacheManager.getCache(cacheName);
            if (cache != null) {
                // clear() empties the whole cache, so entries of every other data source in these
                // caches are evicted too, not only those for dataSourceId.
                cache.clear();
            }
        }
        log.info("[metadata] evictCache success");
        return Result.success();
    }

    /**
     * includeIndexes and includeForeignKeys both default to true; tableName is required while
     * database and schema are optional.
     */
    @GetMapping("/ddl/table")
    public Result<String> exportTableDdl(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam String tableName,
            @RequestParam(required = false, defaultValue = "true") boolean includeIndexes,
            @RequestParam(required = false, defaultValue = "true") boolean includeForeignKeys) throws SQLException {
        log.info("[metadata] exportTableDdl dataSourceId={} tableName={}", dataSourceId, tableName);
        // Start time in milliseconds; the duration is computed in the finally block, so it covers
        // both successful and failed exports.
        long start = System.currentTimeMillis();
        var record = new com.elravik.entity.ToolUsageRecord();
        record.setToolType("DDL_EXPORT");
        record.setDataSourceId(dataSourceId);
        record.setDatabaseName(databaseName);
        // The table name is escaped with Jackson's JsonStringEncoder so quotes and backslashes
        // keep the stored JSON valid; a table named a"b is stored as
        // {"action":"table","table":"a\"b"}.
        record.setParameters("{\"action\":\"table\",\"table\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(tableName)) + "\"}");

        try {
            String result = ddlExportService.exportTableDdl(dataSourceId, databaseName, schemaName, tableName, includeIndexes, includeForeignKeys);
            record.setStatus("success");
            // Only the DDL length is recorded, not the DDL itself; a null result is recorded as
            // length 0.
            record.setResultSummary("{\"length\":" + (result != null ? result.length() : 0) + "}");
            log.info("[metadata] exportTableDdl success length={}", result != null ? result.length() : 0);
            return Result.success(result);
        } catch (Exception e) {
            // The exception message becomes the record's error text before the same exception is
            // rethrown, so the client still sees the original failure.
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[metadata] exportTableDdl failed", e);
            // Java's precise rethrow lets this compile against the method's throws SQLException,
            // since e can only be what the try block throws.
            throw e;
        } finally {
            record.setDuration(System.currentTimeMillis() - start);
            // A failure while saving the usage record is swallowed, so record keeping never
            // replaces the export's return value or its exception.
            try {
                toolUsageRecordService.saveRecord(record);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unlike the table and database exports, this path writes no ToolUsageRecord; parentTableName
     * is optional and passed through as null when absent.
     */
    @GetMapping("/ddl/object")
    public Result<String> exportObjectDdl(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam String objectKind,
            @RequestParam String objectName,
            @RequestParam(required = false) String parentTableName) throws SQLException {
        log.info("[metadata] exportObjectDdl dataSourceId={} objectKind={} objectName={} parentTableName={}",
                dataSourceId, objectKind, objectName, parentTableName);
        String result = ddlExportService.exportObjectDdl(
                dataSourceId, databaseName, schemaName, objectKind, objectName, parentTableName);
        log.info("[metadata] exportObjectDdl success length={}", result != null ? result.length() : 0);
        return Result.success(result);
    }

    /**
     * argSignature is optional and passed through so the service can pick one routine among
     * several with the same name.
     */
    @GetMapping("/routine-source")
    public Result<RoutineSourceVO> getRoutineSource(
            @RequestParam Long dataSourceId,
            @RequestParam(required = false) String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam String objectKind,
            @RequestParam String objectName,
            @RequestParam(required = false) String argSignature) throws SQLException {
        log.info("[metadata] getRoutineSource dataSourceId={} objectKind={} objectName={} argSignature={}",
                dataSourceId, objectKind, objectName, argSignature);
        return Result.success(routineSourceService.getSource(
                dataSourceId, databaseName, schemaName, objectKind, objectName, argSignature));
    }

    /**
     * Validated like the save request but declares no SQLException, and returns the service's
     * string result.
     */
    @PostMapping("/routine-source/preview")
    public Result<String> previewRoutineSource(@Valid @RequestBody RoutineSourceSaveDTO request) {
        log.info("[metadata] previewRoutineSource dataSourceId={} objectKind={} objectName={}",
                request.getDataSourceId(), request.getObjectKind(), request.getObjectName());
        return Result.success(routineSourceService.previewSource(request));
    }

    /**
     * Mapped to PUT on the same path as the GET above, so reading and saving a routine's source
     * share one URL.
     */
    @PutMapping("/routine-source")
    public Result<RoutineSourceSaveVO> saveRoutineSource(@Valid @RequestBody RoutineSourceSaveDTO request) throws SQLException {
        log.info("[metadata] saveRoutineSource dataSourceId={} objectKind={} objectName={}",
                request.getDataSourceId(), request.getObjectKind(), request.getObjectName());
        return Result.success(routineSourceService.saveSource(request));
    }

    /**
     * databaseName is required here, unlike table DDL; indexes and foreign keys default to true,
     * views and procedures to false.
     */
    @GetMapping("/ddl/database")
    public Result<String> exportDatabaseDdl(
            @RequestParam Long dataSourceId,
            @RequestParam String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam(required = false, defaultValue = "true") boolean includeIndexes,
            @RequestParam(required = false, defaultValue = "true") boolean includeForeignKeys,
            @RequestParam(required = false, defaultValue = "false") boolean includeViews,
            @RequestParam(required = false, defaultValue = "false") boolean includeProcedures) throws SQLException {
        log.info("[metadata] exportDatabaseDdl dataSourceId={} databaseName={}", dataSourceId, databaseName);
        long start = System.currentTimeMillis();
        var record = new com.elravik.entity.ToolUsageRecord();
        record.setToolType("DDL_EXPORT");
        record.setDataSourceId(dataSourceId);
        record.setDatabaseName(databaseName);
        // The booleans are written as JSON literals, so includeViews=true and
        // includeProcedures=false give
        // {"action":"database","includeViews":true,"includeProcedures":false}; the database name
        // is kept in its own field.
        record.setParameters("{\"action\":\"database\",\"includeViews\":" + includeViews + ",\"includeProcedures\":" + includeProcedures + "}");

        try {
            String result = ddlExportService.exportDatabaseDdl(dataSourceId, databaseName, schemaName, includeIndexes,
                    includeForeignKeys, includeViews, includeProcedures);
            record.setStatus("success");
            // As with table export, the summary stores only the length of the generated DDL.
            record.setResultSummary("{\"length\":" + (result != null ? result.length() : 0) + "}");
            log.info("[metadata] exportDatabaseDdl success length={}", result != null ? result.length() : 0);
            return Result.success(result);
        } catch (Exception e) {
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[metadata] exportDatabaseDdl failed", e);
            throw e;
        } finally {
            record.setDuration(System.currentTimeMillis() - start);
            try {
                // Save failures are ignored here for the same reason as in the table export.
                toolUsageRecordService.saveRecord(record);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * GET form of the export; Spring binds tableNames from repeated parameters or a
     * comma-separated value, and format falls back to "html" when omitted.
     */
    @GetMapping("/data-dictionary")
    public Result<String> exportDataDictionary(
            @RequestParam Long dataSourceId,
            @RequestParam String databaseName,
            @RequestParam(required = false) String schemaName,
            @RequestParam(required = false) List<String> tableNames,
            @RequestParam(defaultValue = "html") String format) throws SQLException {
        return generateDataDictionaryResponse(dataSourceId, databaseName, schemaName, tableNames, format);
    }

    /**
     * POST form of the same export, taking its inputs from a JSON body, which suits long table
     * lists.
     */
    @PostMapping("/data-dictionary")
    public Result<String> exportDataDictionary(@RequestBody DataDictionaryExportRequest request) throws SQLException {
        // A null or blank format becomes "html", matching the GET default; for example format "  "
        // is treated as "html".
        String format = request.getFormat() != null && !request.getFormat().isBlank()
                ? request.getFormat()
                : "html";
        return generateDataDictionaryResponse(
                request.getDataSourceId(),
                request.getDatabaseName(),
                request.getSchemaName(),
                request.getTableNames(),
                format);
    }

    /**
     * Shared by both data dictionary routes, so logging, usage recording and error handling stay
     * the same whichever HTTP method was used.
     */
    private Result<String> generateDataDictionaryResponse(
            Long dataSourceId,
            String databaseName,
            String schemaName,
            List<String> tableNames,
            String format) throws SQLException {
        log.info("[metadata] exportDataDictionary dataSourceId={} databaseName={} format={} tableCount={}",
                dataSourceId, databaseName, format, tableNames != null ? tableNames.size() : 0);
        long start = System.currentTimeMillis();
        var record = new com.elravik.entity.ToolUsageRecord();
        record.setToolType("DATA_DICTIONARY");
        record.setDataSourceId(dataSourceId);
        record.setDatabaseName(databaseName);
        // Records the format and the number of requested tables, with a null list counted as 0;
        // format markdown with tables [a, b] gives {"format":"markdown","tables":2}.
        record.setParameters("{\"format\":\"" + format + "\",\"tables\":" + (tableNames != null ? tableNames.size() : 0) + "}");

        try {
            String result = dataDictionaryService.generateDictionary(dataSourceId, databaseName, schemaName, tableNames, format);
            record.setStatus("success");
            // The summary repeats the format beside the output length, so a stored record shows
            // which kind of document was produced.
            record.setResultSummary("{\"format\":\"" + format + "\",\"length\":" + (result != null ? result.length() : 0) + "}");
            log.info("[metadata] exportDataDictionary success length={}", result != null ? result.length() : 0);
            return Result.success(result);
        } catch (Exception e) {
            record.setStatus("failed");
            record.setErrorMessage(e.getMessage());
            log.error("[metadata] exportDataDictionary failed", e);
            // The original exception propagates after the record is marked failed, leaving the
            // response to whatever handles exceptions for this controller.
            throw e;
        } finally {
            // Duration is set before saving, so failed runs also carry their elapsed time.
            record.setDuration(System.currentTimeMillis() - start);
            try {
                // Any exception from saving the record is dropped so that it cannot hide the
                // result or the rethrown failure.
                toolUsageRecordService.saveRecord(record);
            } catch (Exception ignored) {
            }
        }
    }
}
