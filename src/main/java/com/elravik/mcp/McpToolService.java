/*
 * Exposes the application's data-source, metadata, DDL, SQL and AI services as a fixed catalogue
 * of named tools. Each tool carries a JSON Schema for its arguments and a read or write access
 * kind. Callers list the tools, a list that hides the write tool while writing is disabled, and
 * then call one by name with a JSON argument object. callTool looks the name up in a lazily built,
 * cached registry, refuses write tools while writing is off, and dispatches through a switch to a
 * per-tool method. That method pulls typed values out of the arguments with the required/optional
 * helpers, calls the matching service and turns the result into a JsonNode with the shared
 * ObjectMapper. Bad arguments surface as IllegalArgumentException, and service exceptions
 * propagate except in sql.validate's data-source lookup.
 */
package com.elravik.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elravik.dto.AiDesignTableDTO;
import com.elravik.dto.AiExplainPlanDTO;
import com.elravik.dto.AiFixSqlDTO;
import com.elravik.dto.AiGenerateIndexDTO;
import com.elravik.dto.AiOptimizeSqlDTO;
import com.elravik.dto.AiRewriteSqlDTO;
import com.elravik.dto.AiSqlGenerateDTO;
import com.elravik.dto.SqlExecuteDTO;
import com.elravik.dto.SqlHistoryQueryDTO;
import com.elravik.service.AiOrchestratorService;
import com.elravik.service.DataSourceService;
import com.elravik.service.DdlExportService;
import com.elravik.service.ExplainPlanService;
import com.elravik.service.MetadataService;
import com.elravik.service.SqlExecutorService;
import com.elravik.service.SqlSafetyGuardService;
import com.elravik.vo.DataSourceVO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Spring keeps one instance by default, so the cached registry below is shared by every caller.
 * All collaborators arrive through the constructor and are never reassigned.
 */
@Service
public class McpToolService {

    private final DataSourceService dataSourceService;
    private final MetadataService metadataService;
    private final SqlExecutorService sqlExecutorService;
    private final SqlSafetyGuardService sqlSafetyGuardService;
    private final AiOrchestratorService aiOrchestratorService;
    private final DdlExportService ddlExportService;
    private final ExplainPlanService explainPlanService;
    private final ObjectMapper objectMapper;
    private final McpProperties properties;
    /**
     * The tool catalogue, null until the first listAllTools call. volatile makes a list published
     * by one thread visible to the others. Two threads racing on first use may each build a list
     * and the last assignment wins, but both lists hold the same names, schemas and access kinds,
     * and List.copyOf makes each one immutable.
     */
    private volatile List<McpToolDefinition> registry;

    /**
     * Plain constructor injection that builds nothing, so the registry costs nothing until a tool
     * is first listed, found or called.
     */
    public McpToolService(DataSourceService dataSourceService, MetadataService metadataService,
                          SqlExecutorService sqlExecutorService, SqlSafetyGuardService sqlSafetyGuardService,
                          AiOrchestratorService aiOrchestratorService, DdlExportService ddlExportService,
                          ExplainPlanService explainPlanService, ObjectMapper objectMapper,
                          McpProperties properties) {
        this.dataSourceService = dataSourceService;
        this.metadataService = metadataService;
        this.sqlExecutorService = sqlExecutorService;
        this.sqlSafetyGuardService = sqlSafetyGuardService;
        this.aiOrchestratorService = aiOrchestratorService;
        this.ddlExportService = ddlExportService;
        this.explainPlanService = explainPlanService;
        this.objectMapper = objectMapper;
        this.properties = properties;
    }

    /**
     * Returns the tools the requesting client is allowed to see.
     * <ul>
     *   <li>writeEnabled=true  – full read-write mode: all registered tools.</li>
     *   <li>writeEnabled=false – read-only mode: only
     *       read-safe tools are advertised ({@link McpToolAccess#READ} tools).</li>
     * </ul>
     * {@link #callTool} still rejects calls to write tools when writeEnabled=false.
     */
    public List<McpToolDefinition> listTools() {
        // The flag is read on every call instead of being built into the registry, so the cached
        // registry never depends on configuration. With writing enabled, the cached immutable list
        // is returned as is. Otherwise each call filters it into a new unmodifiable list, for
        // example 25 of the 26 registered tools with sql.execute_update dropped.
        if (properties.isWriteEnabled()) {
            return listAllTools();
        }
        return listAllTools().stream()
                .filter(tool -> !tool.isWrite())
                .toList();
    }

    /** Returns every registered tool regardless of write-enable configuration. */
    public List<McpToolDefinition> listAllTools() {
        // Reads the volatile field once into a local, so the null check and the returned value
        // refer to the same list even if another thread assigns it in between.
        List<McpToolDefinition> cached = registry;
        if (cached == null) {
            cached = buildRegistry();
            registry = cached;
        }
        return cached;
    }

    /**
     * Exact, case-sensitive match by linear scan over the registry. A null name returns empty at
     * once instead of being compared.
     */
    public Optional<McpToolDefinition> findTool(String name) {
        if (name == null) {
            return Optional.empty();
        }
        return listAllTools().stream()
                .filter(tool -> tool.name().equals(name))
                .findFirst();
    }

    private List<McpToolDefinition> buildRegistry() {
        // Builds the full catalogue in a fixed order, which is also the order listTools reports.
        // Every helper call creates fresh property nodes. That matters because schema() strips
        // marker keys from the nodes it receives. A tool added here also needs a case in
        // callTool's switch, or calls to it reach the default branch and fail as unknown.
        List<McpToolDefinition> tools = new ArrayList<>();

        // --- data source & metadata (read) ---
        tools.add(readTool("datasource.list",
                "List configured data sources without exposing passwords.",
                schema("ListDataSourcesRequest")));
        // dataSourceId is declared as JSON Schema type number, and the handlers read it with
        // requiredLong. That reader accepts any JSON number within long range, and a fractional
        // 3.7 is truncated to 3.
        tools.add(readTool("metadata.databases", "List databases/catalogs for a data source.",
                schema("ListDatabasesRequest", requiredNumber("dataSourceId"))));
        tools.add(readTool("metadata.schemas", "List schemas for a data source and database/catalog.",
                schema("ListSchemasRequest", requiredNumber("dataSourceId"), stringProp("databaseName"))));
        tools.add(readTool("metadata.tables", "List tables for a data source database/schema.",
                schema("ListTablesRequest", requiredNumber("dataSourceId"), stringProp("databaseName"), stringProp("schemaName"))));
        tools.add(readTool("metadata.views", "List views for a data source database/schema.",
                schema("ListViewsRequest", requiredNumber("dataSourceId"), stringProp("databaseName"), stringProp("schemaName"))));
        tools.add(readTool("metadata.functions", "List functions for a data source database/schema.",
                schema("ListFunctionsRequest", requiredNumber("dataSourceId"), stringProp("databaseName"), stringProp("schemaName"))));
        tools.add(readTool("metadata.procedures", "List stored procedures for a data source database/schema.",
                schema("ListProceduresRequest", requiredNumber("dataSourceId"), stringProp("databaseName"), stringProp("schemaName"))));
        tools.add(readTool("metadata.triggers", "List triggers for a data source database/schema.",
                schema("ListTriggersRequest", requiredNumber("dataSourceId"), stringProp("databaseName"), stringProp("schemaName"))));
        // tableName is required because a single table is described. databaseName and schemaName
        // stay optional and reach the service as null when they are absent or blank.
        tools.add(readTool("metadata.table_detail", "Get table columns, indexes, foreign keys, and detail metadata.",
                schema("TableDetailRequest", requiredNumber("dataSourceId"), requiredString("tableName"), stringProp("databaseName"), stringProp("schemaName"))));
        tools.add(readTool("metadata.schema_hint", "Get compact table and column hints for SQL generation and completion.",
                schema("SchemaHintRequest", requiredNumber("dataSourceId"), stringProp("databaseName"), stringProp("schemaName"))));

        // --- DDL (read; pure text generation) ---
        tools.add(readTool("ddl.export_table", "Export CREATE TABLE DDL with optional indexes and foreign keys.",
                schema("DdlExportTableRequest", requiredNumber("dataSourceId"), requiredString("tableName"), stringProp("databaseName"), stringProp("schemaName"),
                        booleanProp("includeIndexes"), booleanProp("includeForeignKeys"))));
        // objectKind is free text here. Which kinds are accepted is left to DdlExportService
        // rather than enforced by this schema.
        tools.add(readTool("ddl.export_object", "Export DDL for a database object (view, function, procedure, trigger).",
                schema("DdlExportObjectRequest", requiredNumber("dataSourceId"), requiredString("objectKind"), requiredString("objectName"),
                        stringProp("databaseName"), stringProp("schemaName"), stringProp("parentTableName"))));
        // The four include flags are optional, and callExportDatabaseDdl defaults each of them to
        // true, so omitting them asks for everything.
        tools.add(readTool("ddl.export_database", "Export full database DDL including all tables, views, procedures.",
                schema("DdlExportDatabaseRequest", requiredNumber("dataSourceId"), stringProp("databaseName"), stringProp("schemaName"),
                        booleanProp("includeIndexes"), booleanProp("includeForeignKeys"),
                        booleanProp("includeViews"), booleanProp("includeProcedures"))));

        // --- SQL validation, execution and history ---
        tools.add(readTool("sql.validate", "Inspect SQL safety and read-only status without executing it. Optionally pass dbType or dataSourceId for dialect-aware validation.",
                schema("SqlValidateRequest", requiredString("sql"), stringProp("dbType"), numberProp("dataSourceId"))));
        // The paging values are integers read by optionalInteger. They are forwarded as null when
        // absent, so any default paging is left to SqlExecutorService.
        tools.add(readTool("sql.execute_select", "Execute a read-only SQL query with optional pagination.",
                schema("SqlExecuteSelectRequest", requiredNumber("dataSourceId"), requiredString("sql"),
                        stringProp("databaseName"), stringProp("schemaName"), integerProp("offset"),
                        integerProp("limit"), integerProp("maxRows"))));
        // This is the only tool registered with WRITE access, which is why listTools hides it and
        // callTool refuses it when writing is disabled. readOnly is a second guard inside the
        // tool: even with writing enabled, omitting it routes the SQL to executeSelect.
        tools.add(writeTool("sql.execute_update",
                "Execute INSERT/UPDATE/DELETE/DDL statements. Defaults to readOnly=true as a safety guard; pass readOnly=false to actually write.",
                schema("SqlExecuteUpdateRequest", requiredNumber("dataSourceId"), requiredString("sql"),
                        stringProp("databaseName"), stringProp("schemaName"), booleanProp("readOnly"),
                        integerProp("maxRows"), booleanProp("stopOnError"), booleanProp("transactional"))));
        tools.add(readTool("sql.explain", "Get visual execution plan for a SQL query (JSON format for MySQL/PostgreSQL).",
                schema("SqlExplainRequest", requiredNumber("dataSourceId"), requiredString("sql"),
                        stringProp("databaseName"), stringProp("schemaName"))));
        // Every property here is optional, so this schema has no required array. callSqlHistory
        // supplies page 1 and page size 20 when those are absent.
        tools.add(readTool("sql.history", "Search SQL execution history with pagination and filters.",
                schema("SqlHistoryRequest", numberProp("dataSourceId"), stringProp("keyword"),
                        integerProp("status"), integerProp("page"), integerProp("pageSize"))));

        // --- AI tools (read) ---
        tools.add(readTool("ai.text_to_sql", "Generate SQL from natural language using the configured AI provider.",
                schema("AiTextToSqlRequest", requiredNumber("dataSourceId"), requiredString("description"),
                        stringProp("databaseName"), stringProp("schemaContext"), stringProp("dbType"),
                        stringProp("modelProvider"), numberProp("temperature"))));
        // Whether schemaContext is present decides which explainSql overload runs; see
        // callExplainSql.
        tools.add(readTool("ai.explain_sql", "Explain SQL with the configured AI provider.",
                schema("AiExplainSqlRequest", requiredString("sql"), stringProp("modelProvider"), stringProp("schemaContext"))));
        tools.add(readTool("ai.optimize_sql", "Get SQL optimization suggestions from AI.",
                schema("AiOptimizeSqlRequest", requiredString("sql"), stringProp("dbType"),
                        stringProp("explainPlan"), stringProp("schemaContext"), stringProp("modelProvider"))));
        tools.add(readTool("ai.fix_sql", "Fix SQL errors with AI assistance.",
                schema("AiFixSqlRequest", requiredString("sql"), requiredString("errorMessage"),
                        stringProp("dbType"), stringProp("schemaContext"), stringProp("modelProvider"))));
        // The rewrite types named in the description are examples only. callRewriteSql forwards
        // any non-blank text.
        tools.add(readTool("ai.rewrite_sql", "Rewrite SQL (e.g., JOIN_TO_SUBQUERY, SUBQUERY_TO_JOIN, FORMAT, SIMPLIFY) with AI.",
                schema("AiRewriteSqlRequest", requiredString("sql"), requiredString("rewriteType"),
                        stringProp("customPrompt"), stringProp("dbType"),
                        stringProp("schemaContext"), stringProp("modelProvider"))));
        tools.add(readTool("ai.design_table", "Design table structure from natural language description using AI.",
                schema("AiDesignTableRequest", requiredString("description"), stringProp("dbType"),
                        stringProp("modelProvider"))));
        tools.add(readTool("ai.explain_plan", "AI interpretation of execution plan with bottleneck analysis and optimization suggestions.",
                schema("AiExplainPlanRequest", requiredString("sql"), stringProp("explainPlan"),
                        stringProp("dbType"), stringProp("schemaContext"), stringProp("modelProvider"))));
        tools.add(readTool("ai.generate_index", "Generate index recommendations based on SQL and table structure.",
                schema("AiGenerateIndexRequest", requiredString("sql"), stringProp("explainPlan"),
                        stringProp("dbType"), stringProp("schemaContext"), stringProp("modelProvider"))));

        // The immutable copy stops callers of listAllTools from adding or removing entries in the
        // shared cache.
        return List.copyOf(tools);
    }

    /**
     * Steps run in a set order: unknown names fail first, then the write gate, then argument
     * normalisation, then dispatch. Because the gate comes before any argument parsing, a disabled
     * write tool is refused with MCP_WRITE_DISABLED even when its arguments are also invalid.
     */
    public JsonNode callTool(String name, JsonNode arguments) throws Exception {
        McpToolDefinition definition = findTool(name)
                .orElseThrow(() -> new IllegalArgumentException("Unknown MCP tool: " + name));
        if (definition.isWrite() && !properties.isWriteEnabled()) {
            throw new McpToolExecutionException("MCP_WRITE_DISABLED", "MCP 写入工具已关闭，请在 MagicDB Studio 配置中启用后重试。");
        }

        // A missing or JSON-null argument value becomes an empty object. Tools with no required
        // fields, such as datasource.list and sql.history, then still run. The others fail in the
        // helpers with a message naming the missing field instead of a NullPointerException.
        JsonNode args = arguments == null || arguments.isNull()
                ? objectMapper.createObjectNode() : arguments;

        // Switches on the requested name, which equals the definition's name after findTool's
        // exact match. The default branch fires only for a registered tool that has no case here.
        // metadata.databases is inlined and the rest delegate to the private handlers below.
        return switch (name) {
            case "datasource.list" -> callDataSourceList();
            case "metadata.databases" -> objectMapper.valueToTree(metadataService.getDatabases(requiredLong(args, "dataSourceId")));
            case "metadata.schemas" -> callSchemas(args);
            case "metadata.tables" -> callTables(args);
            case "metadata.views" -> callViews(args);
            case "metadata.functions" -> callFunctions(args);
            case "metadata.procedures" -> callProcedures(args);
            case "metadata.triggers" -> callTriggers(args);
            case "metadata.table_detail" -> callTableDetail(args);
            case "metadata.schema_hint" -> callSchemaHint(args);
            case "ddl.export_table" -> callExportTableDdl(args);
            case "ddl.export_object" -> callExportObjectDdl(args);
            case "ddl.export_database" -> callExportDatabaseDdl(args);
            case "sql.validate" -> callSqlValidate(args);
            case "sql.execute_select" -> callExecuteSelect(args);
            case "sql.execute_update" -> callExecuteUpdate(args);
            case "sql.explain" -> callExplain(args);
            case "sql.history" -> callSqlHistory(args);
            case "ai.text_to_sql" -> callTextToSql(args);
            case "ai.explain_sql" -> callExplainSql(args);
            case "ai.optimize_sql" -> callOptimizeSql(args);
            case "ai.fix_sql" -> callFixSql(args);
            case "ai.rewrite_sql" -> callRewriteSql(args);
            case "ai.design_table" -> callDesignTable(args);
            case "ai.explain_plan" -> callExplainPlan(args);
            case "ai.generate_index" -> callGenerateIndex(args);
            default -> throw new IllegalArgumentException("Unknown MCP tool: " + name);
        };
    }

    /**
     * Builds each entry field by field instead of serialising DataSourceVO, so only these six
     * fields reach the caller and any other field the value object carries is left out. No data
     * sources yields an empty JSON array.
     */
    private JsonNode callDataSourceList() {
        ArrayNode result = objectMapper.createArrayNode();
        for (DataSourceVO dataSource : dataSourceService.listAll()) {
            ObjectNode publicDataSource = result.addObject();
            publicDataSource.put("id", dataSource.getId());
            publicDataSource.put("name", dataSource.getName());
            publicDataSource.put("dbType", dataSource.getDbType());
            publicDataSource.put("databaseName", dataSource.getDatabaseName());
            publicDataSource.put("environment", dataSource.getEnvironment());
            publicDataSource.put("folderPath", dataSource.getFolderPath());
        }
        return result;
    }

    private JsonNode callSchemas(JsonNode args) throws SQLException {
        // databaseName is optional. A missing, null or blank value reaches getSchemas as null, and
        // SQLException from the metadata lookup propagates to callTool's caller.
        return objectMapper.valueToTree(metadataService.getSchemas(requiredLong(args, "dataSourceId"), optionalText(args, "databaseName")));
    }

    /**
     * The metadata handlers from here to callSchemaHint share one pattern. dataSourceId must be a
     * JSON number within long range, and the database and schema names fall back to null when
     * absent or blank. The service result goes through valueToTree, so its bean properties become
     * JSON fields.
     */
    private JsonNode callTables(JsonNode args) throws SQLException {
        return objectMapper.valueToTree(metadataService.getTables(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName")));
    }

    private JsonNode callViews(JsonNode args) throws SQLException {
        return objectMapper.valueToTree(metadataService.getViews(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName")));
    }

    private JsonNode callFunctions(JsonNode args) throws SQLException {
        return objectMapper.valueToTree(metadataService.getFunctions(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName")));
    }

    private JsonNode callProcedures(JsonNode args) throws SQLException {
        return objectMapper.valueToTree(metadataService.getProcedures(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName")));
    }

    private JsonNode callTriggers(JsonNode args) throws SQLException {
        return objectMapper.valueToTree(metadataService.getTriggers(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName")));
    }

    private JsonNode callTableDetail(JsonNode args) throws SQLException {
        // Java evaluates arguments left to right, so a missing dataSourceId is reported before a
        // missing tableName.
        return objectMapper.valueToTree(metadataService.getTableDetail(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName"), requiredText(args, "tableName")));
    }

    private JsonNode callSchemaHint(JsonNode args) throws SQLException {
        return objectMapper.valueToTree(metadataService.getSchemaHint(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName")));
    }

    private JsonNode callExportTableDdl(JsonNode args) throws SQLException {
        // Both include flags default to true. A value that is present but not a JSON boolean, such
        // as the string "false", throws instead of being read as false.
        String ddl = ddlExportService.exportTableDdl(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName"),
                requiredText(args, "tableName"),
                optionalBoolean(args, "includeIndexes", true),
                optionalBoolean(args, "includeForeignKeys", true));
        // valueToTree wraps the DDL string as a JSON text node, so the tool's result is a single
        // string value rather than an object.
        return objectMapper.valueToTree(ddl);
    }

    private JsonNode callExportObjectDdl(JsonNode args) throws SQLException {
        // objectKind and objectName must both be non-blank. parentTableName is passed as null when
        // absent.
        String ddl = ddlExportService.exportObjectDdl(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName"),
                requiredText(args, "objectKind"), requiredText(args, "objectName"),
                optionalText(args, "parentTableName"));
        return objectMapper.valueToTree(ddl);
    }

    private JsonNode callExportDatabaseDdl(JsonNode args) throws SQLException {
        String ddl = ddlExportService.exportDatabaseDdl(requiredLong(args, "dataSourceId"),
                optionalText(args, "databaseName"), optionalText(args, "schemaName"),
                optionalBoolean(args, "includeIndexes", true),
                optionalBoolean(args, "includeForeignKeys", true),
                optionalBoolean(args, "includeViews", true),
                optionalBoolean(args, "includeProcedures", true));
        return objectMapper.valueToTree(ddl);
    }

    private JsonNode callSqlValidate(JsonNode args) {
        // Only sql is required here. Unlike the other SQL tools, dbType and dataSourceId are both
        // optional.
        String sql = requiredText(args, "sql");
        String dbType = optionalText(args, "dbType");
        // optionalLong is lenient: a value that cannot convert to long, such as the string "7",
        // comes back null. The dialect lookup is then skipped instead of the call being rejected.
        Long dataSourceId = optionalLong(args, "dataSourceId");
        // If dbType not given but dataSourceId is, derive it for dialect-aware validation.
        if (dbType == null && dataSourceId != null) {
            // Any exception from the lookup is swallowed so that inspection still runs, including
            // the NullPointerException raised if getById returns null. dbType then stays null, the
            // same as a request that gave neither field.
            try {
                dbType = dataSourceService.getById(dataSourceId).getDbType();
            } catch (Exception ignored) {
                // Unknown data source — inspect without a dialect.
            }
        }
        // dbType may still be null at this point, and inspect then receives null as the dialect.
        return objectMapper.valueToTree(sqlSafetyGuardService.inspect(sql, dbType));
    }

    private JsonNode callExecuteUpdate(JsonNode args) {
        SqlExecuteDTO dto = new SqlExecuteDTO();
        dto.setDataSourceId(requiredLong(args, "dataSourceId"));
        dto.setDatabaseName(optionalText(args, "databaseName"));
        dto.setSchemaName(optionalText(args, "schemaName"));
        dto.setSql(requiredText(args, "sql"));
        dto.setMaxRows(optionalInteger(args, "maxRows"));
        // Both flags are set before the readOnly branch, so whichever executor method runs
        // receives them. stopOnError defaults to true and transactional to false.
        dto.setStopOnError(optionalBoolean(args, "stopOnError", true));
        dto.setTransactional(optionalBoolean(args, "transactional", false));
        // readOnly defaults to true, so a call that omits it takes the executeSelect path below,
        // and only an explicit JSON false reaches execute. For example,
        // {"dataSourceId":1,"sql":"DELETE FROM t"} is handed to executeSelect, not execute.
        // optionalBoolean never returns null, so the unboxing in the check cannot fail.
        Boolean readOnly = optionalBoolean(args, "readOnly", true);
        if (!readOnly) {
            // readOnly=false 时走完整的 execute() 流程。
            return objectMapper.valueToTree(sqlExecutorService.execute(dto));
        }
        // Unlike callExecuteSelect, this path leaves offset and limit unset on the DTO.
        return objectMapper.valueToTree(sqlExecutorService.executeSelect(dto));
    }

    private JsonNode callExplain(JsonNode args) {
        // Only the connection target and the SQL are forwarded. maxRows, offset and limit stay
        // unset on this DTO.
        SqlExecuteDTO dto = new SqlExecuteDTO();
        dto.setDataSourceId(requiredLong(args, "dataSourceId"));
        dto.setDatabaseName(optionalText(args, "databaseName"));
        dto.setSchemaName(optionalText(args, "schemaName"));
        dto.setSql(requiredText(args, "sql"));
        return objectMapper.valueToTree(explainPlanService.explain(dto));
    }

    private JsonNode callSqlHistory(JsonNode args) {
        SqlHistoryQueryDTO query = new SqlHistoryQueryDTO();
        // The data-source filter is lenient, so an unconvertible value drops the filter instead of
        // failing the call.
        query.setDataSourceId(optionalLong(args, "dataSourceId"));
        query.setKeyword(optionalText(args, "keyword"));
        // status only has to be an int here. Its meaning is left to searchHistory.
        Integer status = optionalInteger(args, "status");
        query.setStatus(status);
        // Defaults to page 1 and page size 20 when a value is absent or null. optionalInteger runs
        // twice per field and returns the same value both times. Zero or negative numbers pass
        // through unchanged, while a numeric string such as "2" throws.
        query.setPage(optionalInteger(args, "page") != null ? optionalInteger(args, "page") : 1);
        query.setPageSize(optionalInteger(args, "pageSize") != null ? optionalInteger(args, "pageSize") : 20);
        return objectMapper.valueToTree(sqlExecutorService.searchHistory(query));
    }

    private JsonNode callExecuteSelect(JsonNode args) {
        SqlExecuteDTO dto = new SqlExecuteDTO();
        dto.setDataSourceId(requiredLong(args, "dataSourceId"));
        dto.setDatabaseName(optionalText(args, "databaseName"));
        dto.setSchemaName(optionalText(args, "schemaName"));
        dto.setSql(requiredText(args, "sql"));
        // No paging defaults are applied here, unlike sql.history. Absent values stay null.
        dto.setOffset(optionalInteger(args, "offset"));
        dto.setLimit(optionalInteger(args, "limit"));
        dto.setMaxRows(optionalInteger(args, "maxRows"));
        // This is the same executeSelect entry point that sql.execute_update uses when readOnly is
        // left at true.
        return objectMapper.valueToTree(sqlExecutorService.executeSelect(dto));
    }

    private JsonNode callTextToSql(JsonNode args) {
        AiSqlGenerateDTO dto = new AiSqlGenerateDTO();
        // dataSourceId is required here even though dbType can also be given separately.
        dto.setDataSourceId(requiredLong(args, "dataSourceId"));
        dto.setDatabaseName(optionalText(args, "databaseName"));
        dto.setDescription(requiredText(args, "description"));
        dto.setSchemaContext(optionalText(args, "schemaContext"));
        dto.setDbType(optionalText(args, "dbType"));
        dto.setModelProvider(optionalText(args, "modelProvider"));
        // temperature must be a JSON number if present. A numeric string is rejected, and no range
        // is enforced before the orchestrator sees it.
        dto.setTemperature(optionalDouble(args, "temperature"));
        return objectMapper.valueToTree(aiOrchestratorService.generateSql(dto));
    }

    private JsonNode callExplainSql(JsonNode args) {
        String sql = requiredText(args, "sql");
        String provider = optionalText(args, "modelProvider");
        String schemaContext = optionalText(args, "schemaContext");
        // The three-argument overload is used only when schemaContext is non-blank. A blank string
        // is folded to null by optionalText and so takes the two-argument call.
        String result = schemaContext != null
                ? aiOrchestratorService.explainSql(sql, provider, schemaContext)
                : aiOrchestratorService.explainSql(sql, provider);
        // The explanation string becomes a JSON text node rather than an object.
        return objectMapper.valueToTree(result);
    }

    private JsonNode callOptimizeSql(JsonNode args) {
        AiOptimizeSqlDTO dto = new AiOptimizeSqlDTO();
        // Only sql is required. A missing explainPlan or schemaContext reaches optimizeSql as
        // null.
        dto.setSql(requiredText(args, "sql"));
        dto.setDbType(optionalText(args, "dbType"));
        dto.setExplainPlan(optionalText(args, "explainPlan"));
        dto.setSchemaContext(optionalText(args, "schemaContext"));
        dto.setModelProvider(optionalText(args, "modelProvider"));
        return objectMapper.valueToTree(aiOrchestratorService.optimizeSql(dto));
    }

    private JsonNode callFixSql(JsonNode args) {
        AiFixSqlDTO dto = new AiFixSqlDTO();
        // The checks run in this order, so when both sql and errorMessage are missing the error
        // names sql.
        dto.setSql(requiredText(args, "sql"));
        dto.setErrorMessage(requiredText(args, "errorMessage"));
        dto.setDbType(optionalText(args, "dbType"));
        dto.setSchemaContext(optionalText(args, "schemaContext"));
        dto.setModelProvider(optionalText(args, "modelProvider"));
        return objectMapper.valueToTree(aiOrchestratorService.fixSql(dto));
    }

    private JsonNode callRewriteSql(JsonNode args) {
        AiRewriteSqlDTO dto = new AiRewriteSqlDTO();
        dto.setSql(requiredText(args, "sql"));
        // rewriteType only has to be non-blank. No list of allowed values is checked here.
        dto.setRewriteType(requiredText(args, "rewriteType"));
        dto.setCustomPrompt(optionalText(args, "customPrompt"));
        dto.setDbType(optionalText(args, "dbType"));
        dto.setSchemaContext(optionalText(args, "schemaContext"));
        dto.setModelProvider(optionalText(args, "modelProvider"));
        return objectMapper.valueToTree(aiOrchestratorService.rewriteSql(dto));
    }

    private JsonNode callDesignTable(JsonNode args) {
        AiDesignTableDTO dto = new AiDesignTableDTO();
        // No data source is involved. The request carries just the description plus an optional
        // dbType and provider.
        dto.setDescription(requiredText(args, "description"));
        dto.setDbType(optionalText(args, "dbType"));
        dto.setModelProvider(optionalText(args, "modelProvider"));
        return objectMapper.valueToTree(aiOrchestratorService.designTable(dto));
    }

    private JsonNode callExplainPlan(JsonNode args) {
        AiExplainPlanDTO dto = new AiExplainPlanDTO();
        dto.setSql(requiredText(args, "sql"));
        // explainPlan text is optional, and this handler runs no EXPLAIN of its own when it is
        // missing; compare sql.explain, which goes to explainPlanService.
        dto.setExplainPlan(optionalText(args, "explainPlan"));
        dto.setDbType(optionalText(args, "dbType"));
        dto.setSchemaContext(optionalText(args, "schemaContext"));
        dto.setModelProvider(optionalText(args, "modelProvider"));
        return objectMapper.valueToTree(aiOrchestratorService.explainPlan(dto));
    }

    private JsonNode callGenerateIndex(JsonNode args) {
        AiGenerateIndexDTO dto = new AiGenerateIndexDTO();
        // Mirrors callExplainPlan field for field but sends the DTO to generateIndex.
        dto.setSql(requiredText(args, "sql"));
        dto.setExplainPlan(optionalText(args, "explainPlan"));
        dto.setDbType(optionalText(args, "dbType"));
        dto.setSchemaContext(optionalText(args, "schemaContext"));
        dto.setModelProvider(optionalText(args, "modelProvider"));
        return objectMapper.valueToTree(aiOrchestratorService.generateIndex(dto));
    }

    /**
     * Tags the definition with READ access. The access kind is what listTools and callTool later
     * test through isWrite.
     */
    private McpToolDefinition readTool(String name, String description, JsonNode inputSchema) {
        return new McpToolDefinition(name, description, inputSchema, McpToolAccess.READ);
    }

    /**
     * Used only for sql.execute_update in buildRegistry.
     */
    private McpToolDefinition writeTool(String name, String description, JsonNode inputSchema) {
        return new McpToolDefinition(name, description, inputSchema, McpToolAccess.WRITE);
    }

    /**
     * Turns marked property nodes into a JSON Schema object. Each property carries its own name
     * under the internal key _name and, if required, _required=true. Both keys are removed in
     * place before the node is stored, so they never appear in the published schema. Example:
     * schema("ListDatabasesRequest", requiredNumber("dataSourceId")) gives type object, title
     * ListDatabasesRequest, properties {dataSourceId: {type: number}}, required [dataSourceId] and
     * additionalProperties false.
     */
    private ObjectNode schema(String title, ObjectNode... properties) {
        ObjectNode schema = objectMapper.createObjectNode();
        ObjectNode props = objectMapper.createObjectNode();
        ArrayNode required = objectMapper.createArrayNode();
        schema.put("type", "object");
        schema.put("title", title);
        for (ObjectNode property : properties) {
            // Every property builder sets _name, so remove() finds it here. A node lacking it
            // would make asText throw on the null that remove returns.
            String name = property.remove("_name").asText();
            // has() guards the remove(), which returns null when the key is absent and would make
            // asBoolean throw. A property without the marker is optional.
            boolean isRequired = property.has("_required") && property.remove("_required").asBoolean();
            props.set(name, property);
            if (isRequired) required.add(name);
        }
        schema.set("properties", props);
        // A tool with no required properties omits the required key instead of publishing an empty
        // array.
        if (!required.isEmpty()) {
            schema.set("required", required);
        }
        // additionalProperties false is only advertised to clients. callTool does not validate
        // against the schema, and handlers read the fields they know and ignore any others.
        schema.put("additionalProperties", false);
        return schema;
    }

    /**
     * Requiredness lives only in the _required marker, which schema() consumes. Otherwise the node
     * matches what stringProp builds.
     */
    private ObjectNode requiredString(String name) {
        ObjectNode node = stringProp(name);
        node.put("_required", true);
        return node;
    }

    private ObjectNode requiredNumber(String name) {
        ObjectNode node = numberProp(name);
        node.put("_required", true);
        return node;
    }

    /**
     * Once schema() strips _name, the type key is all that remains.
     */
    private ObjectNode stringProp(String name) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("_name", name);
        node.put("type", "string");
        return node;
    }

    /**
     * The matching reader is optionalInteger, which also accepts fractional JSON numbers and
     * truncates them.
     */
    private ObjectNode integerProp(String name) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("_name", name);
        node.put("type", "integer");
        return node;
    }

    private ObjectNode numberProp(String name) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("_name", name);
        node.put("type", "number");
        return node;
    }

    /**
     * Accepts any JSON number within long range. canConvertToLong is false for textual nodes, so
     * "5" as a string is rejected, while 5.9 passes and asLong truncates it to 5. Missing, null
     * and non-numeric values all raise the same exception naming the field.
     */
    private Long requiredLong(JsonNode args, String name) {
        JsonNode value = args.get(name);
        if (value == null || value.isNull() || !value.canConvertToLong()) {
            throw new IllegalArgumentException("Missing or invalid required argument: " + name);
        }
        return value.asLong();
    }

    /**
     * Because this builds on optionalText, a value that is absent, null, empty, whitespace-only,
     * or an object or array (whose asText is empty) is reported as missing. Numbers and booleans
     * are accepted in their text form.
     */
    private String requiredText(JsonNode args, String name) {
        String value = optionalText(args, name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required argument: " + name);
        }
        return value;
    }

    /**
     * Converts any present value with asText, so 42 becomes "42" and true becomes "true". Blank
     * results fold to null, so every caller treats blank and absent alike. Non-blank text is
     * returned untrimmed.
     */
    private String optionalText(JsonNode args, String name) {
        JsonNode value = args.get(name);
        if (value == null || value.isNull()) {
            return null;
        }
        String text = value.asText();
        return text == null || text.isBlank() ? null : text;
    }

    /**
     * Strict about type but not about fractions. A numeric string throws and a number outside int
     * range throws, while 2.5 passes and asInt truncates it to 2.
     */
    private Integer optionalInteger(JsonNode args, String name) {
        JsonNode value = args.get(name);
        if (value == null || value.isNull()) {
            return null;
        }
        if (!value.canConvertToInt()) {
            throw new IllegalArgumentException("Invalid integer argument: " + name);
        }
        return value.asInt();
    }

    /**
     * Any JSON number is accepted, integer or fractional. A numeric string such as "0.7" throws.
     */
    private Double optionalDouble(JsonNode args, String name) {
        JsonNode value = args.get(name);
        if (value == null || value.isNull()) {
            return null;
        }
        if (!value.isNumber()) {
            throw new IllegalArgumentException("Invalid number argument: " + name);
        }
        return value.asDouble();
    }

    /**
     * Unlike requiredLong and the other optional readers, an unconvertible value returns null
     * instead of throwing, so a bad optional id acts as if it were omitted.
     */
    private Long optionalLong(JsonNode args, String name) {
        JsonNode value = args.get(name);
        if (value == null || value.isNull()) {
            return null;
        }
        if (!value.canConvertToLong()) {
            return null;
        }
        return value.asLong();
    }

    /**
     * Returns the default for absent or null values. Anything present must be a JSON boolean, so
     * the string "true" or the number 1 throws. The result is never null.
     */
    private Boolean optionalBoolean(JsonNode args, String name, boolean defaultValue) {
        JsonNode value = args.get(name);
        if (value == null || value.isNull()) {
            return defaultValue;
        }
        if (!value.isBoolean()) {
            throw new IllegalArgumentException("Invalid boolean argument: " + name);
        }
        return value.asBoolean();
    }

    /**
     * Uses the same marker scheme as the other property builders. Its only callers are in
     * buildRegistry.
     */
    private ObjectNode booleanProp(String name) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("_name", name);
        node.put("type", "boolean");
        return node;
    }
}
