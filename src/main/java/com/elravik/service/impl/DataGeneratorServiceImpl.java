/*
 * Infers per-column generation rules from table metadata and generates synthetic rows, either as a
 * capped preview or as batched INSERTs into the target table. A request flows through
 * validateRules, which corrects user rules against column types, unique indexes, CHECK enums and
 * live maximums. It then goes through loadFkCache, which collects existing parent-key values, and
 * generateValue, which turns each rule into one cell. Asynchronous runs are tracked as
 * GenerationTask entries in a shared map and executed on a two-thread pool. Worker threads publish
 * progress into the task's view object, and lifecycle changes such as insert, prune and delete are
 * serialized on taskLifecycleLock.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.common.DbContextSwitcher;
import com.elravik.common.SqlDialectHelper;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.DataGeneratorDTO;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataGeneratorService;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.MetadataService;
import com.elravik.vo.DataGeneratorTaskVO;
import com.elravik.vo.TableVO;

import jakarta.annotation.PreDestroy;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DataGeneratorServiceImpl implements DataGeneratorService {

    private static final Logger log = LoggerFactory.getLogger(DataGeneratorServiceImpl.class);
    /**
     * Used when the request's batch size is zero or negative; larger requests are capped at
     * MAX_BATCH_SIZE by normalizeBatchSize.
     */
    private static final int DEFAULT_BATCH_SIZE = 500;
    private static final int MAX_BATCH_SIZE = 10000;
    /**
     * Only the first ten row failures are kept as readable samples; later failures still raise the
     * failed count but add no text.
     */
    private static final int MAX_ERROR_SAMPLES = 10;
    private static final String ERROR_STRATEGY_CONTINUE = "CONTINUE_ON_ERROR";
    /**
     * A task can be deleted or pruned only in one of these states; PENDING and RUNNING tasks are
     * never removed by deleteTask or pruneTasksLocked.
     */
    private static final Set<String> TERMINAL_TASK_STATUSES = Set.of("SUCCESS", "PARTIAL_SUCCESS", "FAILED", "CANCELLED");

    private final MetadataService metadataService;
    private final DataSourceMapper dataSourceMapper;
    private final DataSourcePasswordCrypto passwordCrypto;

    /**
     * Task registry keyed by a 32-character hex id. Reads (getTask, cancelTask) go straight to the
     * map, while insert, prune and delete also hold taskLifecycleLock so the capacity check and
     * the insert happen as one step.
     */
    private final Map<String, GenerationTask> tasks = new ConcurrentHashMap<>();
    private final Object taskLifecycleLock = new Object();
    /**
     * Two worker threads, so at most two generation tasks insert at the same time; further
     * submitted tasks wait in the executor queue while still showing PENDING.
     */
    private final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newFixedThreadPool(2);

    /**
     * Terminal tasks whose finish time (or create time if unfinished) is at least this many hours
     * old are dropped on the next prune; a negative setting is treated as zero.
     */
    @Value("${data.generator.task-retention-hours:24}")
    private long taskRetentionHours = 24L;

    /**
     * Upper bound on stored tasks; pruneTasksLocked clamps it to at least 1 and evicts the oldest
     * terminal tasks to stay within it.
     */
    @Value("${data.generator.max-tasks:1000}")
    private int maxTasks = 1000;

    /**
     * One asynchronous run. The request is a private deep copy made by copyDto, and vo is the live
     * status object returned to API callers and mutated by the worker. The cancelled flag is set
     * by cancelTask and polled by executeInternal before each row.
     */
    private static class GenerationTask {
        DataGeneratorDTO request;
        DataGeneratorTaskVO vo;
        AtomicBoolean cancelled = new AtomicBoolean(false);
    }

    private static final String[] CN_SURNAMES = {"王","李","张","刘","陈","杨","赵","黄","周","吴","徐","孙","胡","朱","高","林","何","郭","马","罗"};
    private static final String[] CN_NAMES = {"伟","芳","娜","秀英","敏","静","丽","强","磊","军","洋","勇","艳","杰","娟","涛","明","超","秀兰","霞"};
    private static final String[] REGIONS = {"华东","华北","华南","西南","西北","东北","华中"};
    private static final String[] DOMAINS = {"gmail.com","qq.com","163.com","126.com","hotmail.com","example.com"};
    /**
     * Detects CHECK clauses that list allowed values, as in "status IN ('A','B')" or a PostgreSQL
     * "= ANY (ARRAY['a','b'])" form; only such clauses are mined for dictionary values.
     */
    private static final Pattern CHECK_ENUM_OPERATOR_PATTERN = Pattern.compile("(?i)\\b(IN|ANY)\\s*\\(");
    /**
     * Captures the text between single quotes while treating a doubled quote as part of the value,
     * so 'it''s' yields it''s, which extractSingleQuotedValues then turns into it's.
     */
    private static final Pattern SINGLE_QUOTED_VALUE_PATTERN = Pattern.compile("'((?:''|[^'])*)'");
    /**
     * Matches the duplicate-key error text so formatGenerationError can pull out the conflicting
     * value and key name; for example "Duplicate entry '5' for key 'PRIMARY'" gives value 5 and
     * key PRIMARY.
     */
    private static final Pattern DUPLICATE_ENTRY_PATTERN =
            Pattern.compile("Duplicate entry '([^']*)' for key '([^']*)'", Pattern.CASE_INSENSITIVE);
    private static final Pattern COLUMN_ERROR_PATTERN = Pattern.compile("column '([^']*)'", Pattern.CASE_INSENSITIVE);

    @Override
    public List<DataGeneratorDTO.ColumnRule> inferRules(Long dataSourceId, String databaseName,
                                                        String schemaName, String tableName) throws SQLException {
        // Rule inference walks every column of the live table definition; foreign keys and CHECK
        // enums are indexed by lower-cased column name so lookups below ignore case.
        TableVO table = metadataService.getTableDetail(dataSourceId, databaseName, schemaName, tableName);
        List<DataGeneratorDTO.ColumnRule> rules = new ArrayList<>();
        Map<String, TableVO.ForeignKeyVO> fkMap = new HashMap<>();
        if (table.getForeignKeys() != null) {
            for (TableVO.ForeignKeyVO fk : table.getForeignKeys()) {
                fkMap.put(fk.getColumnName().toLowerCase(), fk);
            }
        }
        Map<String, List<String>> checkEnumValues = extractCheckEnumValues(table);
        // MYSQL is the fallback dialect whenever the data source cannot be loaded; jdbc then stays
        // null and enrichSequenceStart skips the live MAX lookup.
        String dbType = "MYSQL";
        JdbcTemplate jdbc = null;

        // Connecting is only needed to raise sequence starts above existing data, so any failure
        // here is logged at debug level and inference continues without a connection.
        try {
            com.elravik.entity.DataSource config = dataSourceMapper != null
                    ? dataSourceMapper.selectById(dataSourceId) : null;
            if (config != null) {
                // The decrypted password is placed on a copy, so the entity returned by the mapper
                // keeps its stored password value.
                com.elravik.entity.DataSource copy = new com.elravik.entity.DataSource();
                org.springframework.beans.BeanUtils.copyProperties(config, copy);
                copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
                dbType = config.getDbType().toUpperCase(Locale.ROOT);
                jdbc = DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(copy, databaseName),
                        dbType, databaseName, schemaName);
            }
        } catch (Exception e) {
            log.debug("[data-generator] infer sequence start skipped table={}", tableName, e);
        }

        for (TableVO.ColumnVO col : table.getColumns()) {
            DataGeneratorDTO.ColumnRule rule = new DataGeneratorDTO.ColumnRule();
            rule.setColumnName(col.getColumnName());
            rule.setParams(new HashMap<>());
            rule.setNullable(col.getNullable());

            // AUTO_INCREMENT -> SKIP
            if (Boolean.TRUE.equals(col.getAutoIncrement())) {
                rule.setRuleType("SKIP");
            } else {
                // FK
                TableVO.ForeignKeyVO fk = fkMap.get(col.getColumnName().toLowerCase());
                if (fk != null) {
                    rule.setRuleType("FK_REFERENCE");
                    rule.getParams().put("refTable", fk.getReferencedTableName());
                    rule.getParams().put("refColumn", fk.getReferencedColumnName());
                } else {
                    // 根据类型 & 列名 & 注释推断
                    inferRuleFromColumn(col, rule);
                }
            }

            // A CHECK enum takes precedence over any non-SKIP inferred rule, including
            // FK_REFERENCE, and discards its params; for example CHECK (level IN ('low','high'))
            // makes level a DICTIONARY of low,high.
            List<String> checkValues = checkEnumValues.get(col.getColumnName().toLowerCase());
            if (checkValues != null && !checkValues.isEmpty() && !"SKIP".equals(rule.getRuleType())) {
                rule.setRuleType("DICTIONARY");
                rule.setParams(new HashMap<>());
                rule.getParams().put("values", String.join(",", checkValues));
            }

            // Runs after the rule type is final so that only SEQUENCE rules on integer columns get
            // their start pushed above the current column maximum.
            enrichSequenceStart(rule, jdbc, dbType, tableName, col);

            rules.add(rule);
        }

        return rules;
    }

    /**
     * Picks a rule from column name, type and comment. Branches are tried in order and the first
     * match returns, so earlier tests shadow later ones. For example, a VARCHAR column named
     * phone_no hits the "no" test and becomes UUID before the phone test is reached.
     */
    private void inferRuleFromColumn(TableVO.ColumnVO col, DataGeneratorDTO.ColumnRule rule) {
        String name = col.getColumnName().toLowerCase();
        String rawType = col.getDataType() != null ? col.getDataType() : "";
        String type = rawType.toLowerCase();
        String comment = col.getColumnComment() != null ? col.getColumnComment() : "";
        // Counts scale-free DECIMAL/NUMERIC columns as integers too, so DECIMAL(10,0) follows the
        // integer branches rather than the RANDOM_DECIMAL one.
        boolean integerType = isIntegerType(type, col.getDecimalDigits());

        // 从注释提取枚举值
        List<String> enumValues = extractEnumValuesFromComment(comment);
        // Quoted literals taken from the raw type text, for example enum('a','b') gives [a, b];
        // this is empty for ordinary types.
        List<String> typeEnumValues = extractSingleQuotedValues(rawType);

        // 整型主键优先生成稳定递增值，重复执行时由 start 参数跳过已存在数据。
        if (Boolean.TRUE.equals(col.getPrimaryKey()) && integerType) {
            // Integer primary keys get consecutive values from a start that enrichSequenceStart
            // and validateRules later raise past existing rows, so repeated runs don't collide on
            // the key.
            rule.setRuleType("SEQUENCE");
            rule.getParams().put("start", "1");
            return;
        }

        // ENUM / SET 类型
        if ((type.contains("enum") || type.contains("set")) && !typeEnumValues.isEmpty()) {
            rule.setRuleType("DICTIONARY");
            rule.getParams().put("values", String.join(",", typeEnumValues));
            return;
        }

        // 字段名 + 类型推断（优先于注释枚举，避免误判普通 INT 列）
        if (isStatusLikeColumn(name)) {
            inferStatusRule(col, rule, integerType);
            return;
        }
        if (!integerType && (name.contains("no") || name.contains("code") || name.contains("编号") || name.contains("编码"))) {
            rule.setRuleType("UUID");
            return;
        }
        if (name.contains("name") || name.contains("姓名")) {
            rule.setRuleType("RANDOM_NAME"); return;
        }
        if (name.contains("email") || name.contains("mail")) {
            rule.setRuleType("RANDOM_EMAIL"); return;
        }
        if (name.contains("phone") || name.contains("mobile") || name.contains("tel")) {
            rule.setRuleType("RANDOM_PHONE"); return;
        }
        if (name.contains("region") || name.contains("area") || name.contains("province")) {
            rule.setRuleType("DICTIONARY"); rule.getParams().put("values", String.join(",", REGIONS)); return;
        }
        if (name.contains("uuid") || name.contains("guid")) {
            rule.setRuleType("UUID"); return;
        }

        // 按数据类型兜底
        if (type.contains("bool")) {
            rule.setRuleType("BOOLEAN"); return;
        }
        // The tinyint test must precede the generic integer branch, which would otherwise assign
        // the wider 1..100000 range; validateRules lowers the 255 to getMaxValueForIntegerType.
        if (type.contains("tinyint")) {
            // 有注释枚举值优先用字典
            if (!enumValues.isEmpty()) {
                rule.setRuleType("DICTIONARY");
                rule.getParams().put("values", String.join(",", enumValues));
            } else if (name.contains("deleted") || name.contains("is_") || name.contains("flag") || name.contains("enable")) {
                rule.setRuleType("BOOLEAN");
            } else {
                rule.setRuleType("RANDOM_INT");
                rule.getParams().put("min", "0");
                rule.getParams().put("max", "255");
            }
            return;
        }
        if (type.contains("smallint") || type.contains("mediumint")) {
            // 有注释枚举值优先用字典
            if (!enumValues.isEmpty()) {
                rule.setRuleType("DICTIONARY");
                rule.getParams().put("values", String.join(",", enumValues));
            } else {
                rule.setRuleType("RANDOM_INT");
                rule.getParams().put("min", "0");
                rule.getParams().put("max", "32767");
            }
            return;
        }
        // 有注释枚举值的整型列优先用字典
        if (integerType) {
            if (!enumValues.isEmpty()) {
                rule.setRuleType("DICTIONARY");
                rule.getParams().put("values", String.join(",", enumValues));
            } else {
                rule.setRuleType("RANDOM_INT");
                rule.getParams().put("min", "1");
                rule.getParams().put("max", "100000");
            }
            return;
        }
        // Reached only by non-integer numerics, because scale-free DECIMAL/NUMERIC columns already
        // returned in the integer branch above.
        if (type.contains("decimal") || type.contains("float") || type.contains("double") || type.contains("numeric")
                || type.contains("number") || type.contains("real")) {
            rule.setRuleType("RANDOM_DECIMAL");
            rule.getParams().put("min", "0");
            rule.getParams().put("max", "9999.99");
            rule.getParams().put("scale", "2");
            return;
        }
        // Datetime and timestamp are tested before the plain "date" test, which would also match
        // "datetime".
        if (type.contains("datetime") || type.contains("timestamp")) {
            rule.setRuleType("RANDOM_DATETIME");
            rule.getParams().put("min", "2024-01-01");
            rule.getParams().put("max", "2026-04-24");
            return;
        }
        if (type.contains("date")) {
            rule.setRuleType("RANDOM_DATE");
            rule.getParams().put("min", "2024-01-01");
            rule.getParams().put("max", "2026-04-24");
            return;
        }
        if (type.contains("year")) {
            rule.setRuleType("RANDOM_INT");
            rule.getParams().put("min", "1901");
            rule.getParams().put("max", "2155");
            return;
        }
        if (type.contains("blob") || type.contains("binary") || type.contains("bytea")) {
            rule.setRuleType("FIXED");
            rule.getParams().put("value", "");
            return;
        }
        if (type.contains("text") || type.contains("clob") || type.contains("json") || type.contains("xml")) {
            rule.setRuleType("RANDOM_NAME");
            return;
        }
        // Only bare TIME-like types reach here, since datetime and timestamp returned earlier;
        // they get a constant noon value.
        if (type.contains("time") && !type.contains("datetime") && !type.contains("timestamp")) {
            rule.setRuleType("FIXED");
            rule.getParams().put("value", "12:00:00");
            return;
        }
        // Enum or set types without quoted literals in their type text fall back to 0,1.
        if (type.contains("enum") || type.contains("set")) {
            rule.setRuleType("DICTIONARY"); rule.getParams().put("values", "0,1"); return;
        }

        // 默认
        rule.setRuleType("RANDOM_NAME");
    }

    /**
     * Matches exact status/state or those words as a suffix or underscore-joined prefix, so
     * order_status and state_code match while statistic and statement do not.
     */
    private boolean isStatusLikeColumn(String name) {
        return "status".equals(name)
                || "state".equals(name)
                || name.endsWith("_status")
                || name.endsWith("_state")
                || name.contains("status_")
                || name.contains("state_");
    }

    /**
     * Integer or boolean columns always get 0,1. Character columns pick values that fit their
     * declared length: size 1 gives 0,1, size 2 gives OK,NO, and an unknown or larger size gives
     * active,inactive.
     */
    private void inferStatusRule(TableVO.ColumnVO col, DataGeneratorDTO.ColumnRule rule, boolean integerType) {
        if (integerType || isBooleanType(col.getDataType())) {
            rule.setRuleType("DICTIONARY");
            rule.getParams().put("values", "0,1");
            return;
        }

        Integer size = col.getColumnSize();
        rule.setRuleType("DICTIONARY");
        if (size != null && size <= 1) {
            rule.getParams().put("values", "0,1");
        } else if (size != null && size <= 2) {
            rule.getParams().put("values", "OK,NO");
        } else {
            rule.getParams().put("values", "active,inactive");
        }
    }

    private boolean isBooleanType(String type) {
        return type != null && type.toLowerCase().contains("bool");
    }

    private List<String> extractEnumValuesFromComment(String comment) {
        List<String> values = new ArrayList<>();
        if (comment == null || comment.isBlank()) return values;
        // 匹配 "数字-说明" 或 "数字:说明" 或 "数字—说明"
        Pattern pattern = Pattern.compile("(\\d+)(?:[-:—])([^，,；;\\s]+)");
        Matcher matcher = pattern.matcher(comment);
        while (matcher.find()) {
            String num = matcher.group(1);
            if (!values.contains(num)) values.add(num);
        }
        // 如果找到的枚举值少于2个，不视为有效枚举
        if (values.size() >= 2) return values;
        return new ArrayList<>();
    }

    /**
     * Builds up to ten sample rows without inserting into the target table or into an empty
     * parent table: loadFkCache only reads existing foreign-key values here.
     */
    @Override
    public List<Map<String, Object>> preview(DataGeneratorDTO dto) throws SQLException {
        com.elravik.entity.DataSource config = dataSourceMapper.selectById(dto.getDataSourceId());
        String dbType = config != null ? config.getDbType().toUpperCase(Locale.ROOT) : "MYSQL";

        JdbcTemplate jdbc = null;
        if (config != null) {
            com.elravik.entity.DataSource copy = new com.elravik.entity.DataSource();
            BeanUtils.copyProperties(config, copy);
            copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
            jdbc = DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(copy, dto.getDatabaseName()),
                    dbType, dto.getDatabaseName(), dto.getSchemaName());
        }
        Map<String, List<Object>> fkCache = jdbc != null ? loadFkCache(jdbc, dbType, dto, false) : Map.of();
        // Preview applies the same rule corrections as a real run, so sequence starts and enum
        // overrides shown here match what execute would insert.
        List<DataGeneratorDTO.ColumnRule> validatedRules = validateRules(dto, jdbc, dbType);
        int count = Math.min(dto.getRowCount(), 10);
        List<Map<String, Object>> rows = new ArrayList<>();
        Random rnd = new Random();
        for (int i = 0; i < count; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (DataGeneratorDTO.ColumnRule rule : validatedRules) {
                if ("SKIP".equals(rule.getRuleType())) continue;
                // The loop index is passed as the row index, so a SEQUENCE rule with start 43
                // previews 43, 44, 45 and so on.
                row.put(rule.getColumnName(), generateValue(rule, i, dto.getNullPct(), rnd, fkCache));
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public int execute(DataGeneratorDTO dto) throws SQLException {
        // Synchronous run with no progress reporting and a cancel check that always answers false,
        // returning only the inserted count.
        return executeInternal(dto, this::noopProgress, () -> false).insertedRows();
    }

    @Override
    public DataGeneratorTaskVO createTask(DataGeneratorDTO dto) {
        if (dto == null || dto.getDataSourceId() == null) {
            throw new BusinessException("Data source is required");
        }
        if (dto.getTableName() == null || dto.getTableName().isBlank()) {
            throw new BusinessException("Target table is required");
        }

        // A random UUID with dashes removed gives a 32-character hex task id.
        String taskId = UUID.randomUUID().toString().replace("-", "");
        GenerationTask task = new GenerationTask();
        // The request is deep-copied so later changes to the caller's DTO, its rule list or params
        // maps cannot alter a task already queued.
        task.request = copyDto(dto);
        task.vo = DataGeneratorTaskVO.builder()
                .taskId(taskId)
                .status("PENDING")
                .tableName(dto.getTableName())
                .totalRows(Math.max(dto.getRowCount(), 0))
                .insertedRows(0L)
                .failedRows(0L)
                .skippedRows(0L)
                .progress(0)
                .message("Waiting")
                .errorSamples(new ArrayList<>())
                .createTime(LocalDateTime.now())
                .build();
        // Pruning with reserveSlot leaves room for exactly this insert, or throws 409 when every
        // stored task is still active, so the registry never grows past maxTasks.
        synchronized (taskLifecycleLock) {
            pruneTasksLocked(LocalDateTime.now(), true);
            tasks.put(taskId, task);
        }
        // Submitted only after the task is in the map, so the worker and API callers always find
        // it by id.
        executor.submit(() -> runGenerateTask(taskId, task));
        return task.vo;
    }

    @Override
    public List<DataGeneratorTaskVO> listTasks() {
        synchronized (taskLifecycleLock) {
            pruneTasksLocked(LocalDateTime.now(), false);
            // Newest tasks first; tasks without a create time sort last.
            return tasks.values().stream()
                    .map(task -> task.vo)
                    .sorted(Comparator.comparing(DataGeneratorTaskVO::getCreateTime,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .toList();
        }
    }

    @Override
    public DataGeneratorTaskVO getTask(String taskId) {
        GenerationTask task = tasks.get(taskId);
        if (task == null) {
            throw new BusinessException(404, "Data generator task not found: " + taskId);
        }
        return task.vo;
    }

    @Override
    public DataGeneratorTaskVO cancelTask(String taskId) {
        GenerationTask task = tasks.get(taskId);
        if (task == null) {
            throw new BusinessException("Data generator task not found: " + taskId);
        }
        String status = task.vo.getStatus();
        if ("PENDING".equals(status) || "RUNNING".equals(status)) {
            task.cancelled.set(true);
            task.vo.setMessage("Cancel requested");
            if ("PENDING".equals(status)) {
                task.vo.setStatus("CANCELLED");
                task.vo.setProgress(100);
                task.vo.setFinishTime(LocalDateTime.now());
            }
        }
        return task.vo;
    }

    @Override
    public void deleteTask(String taskId) {
        synchronized (taskLifecycleLock) {
            GenerationTask task = tasks.get(taskId);
            if (task == null) {
                throw new BusinessException(404, "Data generator task not found: " + taskId);
            }
            if (!TERMINAL_TASK_STATUSES.contains(task.vo.getStatus())) {
                throw new BusinessException(409, "Active data generator task cannot be deleted");
            }
            // The two-argument remove deletes only if the id still maps to this same task object,
            // otherwise reporting not found.
            if (!tasks.remove(taskId, task)) {
                throw new BusinessException(404, "Data generator task not found: " + taskId);
            }
        }
    }

    /**
     * Caller must hold taskLifecycleLock. First drops terminal tasks past the retention cutoff,
     * then evicts the oldest terminal tasks until the size fits. Removing entries while iterating
     * with forEach is permitted on ConcurrentHashMap.
     */
    private void pruneTasksLocked(LocalDateTime now, boolean reserveSlot) {
        long retentionHours = Math.max(0, taskRetentionHours);
        LocalDateTime cutoff = now.minusHours(retentionHours);
        tasks.forEach((taskId, task) -> {
            LocalDateTime terminalTime = task.vo.getFinishTime() != null ? task.vo.getFinishTime() : task.vo.getCreateTime();
            if (TERMINAL_TASK_STATUSES.contains(task.vo.getStatus())
                    && terminalTime != null
                    && !terminalTime.isAfter(cutoff)) {
                tasks.remove(taskId, task);
            }
        });

        int limit = Math.max(1, maxTasks);
        // With maxTasks 1000 and an insert pending, the target is 999, so after the put the map
        // holds at most 1000 entries.
        int targetSize = reserveSlot ? limit - 1 : limit;
        while (tasks.size() > targetSize) {
            Map.Entry<String, GenerationTask> oldestTerminal = tasks.entrySet().stream()
                    .filter(entry -> TERMINAL_TASK_STATUSES.contains(entry.getValue().vo.getStatus()))
                    .min(Comparator.comparing(entry -> {
                        DataGeneratorTaskVO vo = entry.getValue().vo;
                        return vo.getFinishTime() != null ? vo.getFinishTime() : vo.getCreateTime();
                    }, Comparator.nullsFirst(Comparator.naturalOrder())))
                    .orElse(null);
            // When only active tasks remain, creating a task fails with 409, while a plain listing
            // just stops pruning and leaves the map over the limit.
            if (oldestTerminal == null) {
                if (reserveSlot) {
                    throw new BusinessException(409, "Too many active data generator tasks");
                }
                break;
            }
            tasks.remove(oldestTerminal.getKey(), oldestTerminal.getValue());
        }
    }

    /**
     * Called from worker threads after each run; cleanup errors are logged so they never change
     * the finished task's reported status.
     */
    private void pruneTasksQuietly() {
        try {
            synchronized (taskLifecycleLock) {
                pruneTasksLocked(LocalDateTime.now(), false);
            }
        } catch (Exception e) {
            log.warn("[data-generator] task retention cleanup failed", e);
        }
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts running workers and discards queued tasks when the bean is destroyed.
        executor.shutdownNow();
    }

    private void runGenerateTask(String taskId, GenerationTask task) {
        try {
            // Handles a task cancelled while it waited in the queue: cancelTask may have set only
            // the flag or already the status, and either way nothing is inserted.
            if (task.cancelled.get() || "CANCELLED".equals(task.vo.getStatus())) {
                task.vo.setStatus("CANCELLED");
                task.vo.setProgress(100);
                task.vo.setMessage("Cancelled");
                task.vo.setFinishTime(LocalDateTime.now());
                return;
            }
            task.vo.setStatus("RUNNING");
            task.vo.setStartTime(LocalDateTime.now());
            task.vo.setMessage("Running");
            try {
                // Each batch flush calls updateTaskProgress with the running totals, and the
                // cancel flag is polled per row through the supplier.
                GenerationResult result = executeInternal(task.request,
                        resultSnapshot -> updateTaskProgress(task, resultSnapshot),
                        task.cancelled::get);
                task.vo.setInsertedRows(result.insertedRows());
                task.vo.setFailedRows(result.failedRows());
                // Skipped and failed counts always carry the same number: a failed row is simply
                // not inserted.
                task.vo.setSkippedRows(result.failedRows());
                task.vo.setErrorSamples(result.errorSamples());
                task.vo.setProgress(100);
                task.vo.setStatus(result.failedRows() > 0 ? "PARTIAL_SUCCESS" : "SUCCESS");
                task.vo.setMessage(result.failedRows() > 0
                        ? "Completed with " + result.failedRows() + " skipped rows"
                        : "Completed");
                task.vo.setFinishTime(LocalDateTime.now());
                log.info("[data-generator] task success taskId={} rowsInserted={} rowsSkipped={}",
                        taskId, result.insertedRows(), result.failedRows());
            } catch (CancellationException e) {
                task.vo.setStatus("CANCELLED");
                task.vo.setProgress(100);
                task.vo.setMessage("Cancelled");
                task.vo.setFinishTime(LocalDateTime.now());
                log.info("[data-generator] task cancelled taskId={} rowsInserted={}", taskId, task.vo.getInsertedRows());
            } catch (Exception e) {
                // Any other failure, including the max-error-row stop and sequence-range errors,
                // is turned into the user-facing text from formatGenerationError.
                String message = formatGenerationError(e);
                task.vo.setStatus("FAILED");
                task.vo.setMessage(message);
                task.vo.setErrorMessage(message);
                task.vo.setFinishTime(LocalDateTime.now());
                log.error("[data-generator] task failed taskId={}", taskId, e);
            }
        } finally {
            pruneTasksQuietly();
        }
    }

    /**
     * Progress counts inserted plus failed rows against the requested total and is capped at 99 so
     * only a terminal status shows 100. For example, 480 inserted plus 20 failed out of 1000 gives
     * 50; a total of 0 is treated as 1 to avoid dividing by zero.
     */
    private void updateTaskProgress(GenerationTask task, GenerationResult result) {
        task.vo.setInsertedRows(result.insertedRows());
        task.vo.setFailedRows(result.failedRows());
        task.vo.setSkippedRows(result.failedRows());
        task.vo.setErrorSamples(result.errorSamples());
        long total = Math.max(task.vo.getTotalRows(), 1L);
        long handledRows = result.insertedRows() + result.failedRows();
        task.vo.setProgress((int) Math.min(99L, handledRows * 100L / total));
        task.vo.setMessage("Inserted " + result.insertedRows() + " of " + task.vo.getTotalRows()
                + (result.failedRows() > 0 ? ", skipped " + result.failedRows() : ""));
    }

    /**
     * Core generator used by both execute and tasks. It connects, relaxes foreign-key checks where
     * supported, validates rules, then streams generated rows through insertBatch. Each flush
     * reports cumulative totals to the progress consumer, and the cancel supplier is polled before
     * the cache load, before validation and before every row.
     */
    private GenerationResult executeInternal(DataGeneratorDTO dto,
                                             Consumer<GenerationResult> progressConsumer,
                                             BooleanSupplier cancelRequested) throws SQLException {
        com.elravik.entity.DataSource config = dataSourceMapper.selectById(dto.getDataSourceId());
        // Unlike preview and inferRules, a real run requires the data source to exist.
        if (config == null) throw new BusinessException("数据源不存在");

        com.elravik.entity.DataSource copy = new com.elravik.entity.DataSource();
        BeanUtils.copyProperties(config, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        String dbType = config.getDbType().toUpperCase(Locale.ROOT);
        JdbcTemplate jdbc = DbContextSwitcher.onContext(DynamicDataSource.getJdbcTemplate(copy, dto.getDatabaseName()),
                dbType, dto.getDatabaseName(), dto.getSchemaName());

        // MySQL/MariaDB/OceanBase-MySQL 支持临时禁用外键约束
        boolean fkDisabled = false;
        // Matched by substring of the upper-cased type, so any type name containing MYSQL, MARIADB
        // or OCEANBASE gets foreign-key checks turned off for this connection; a failed attempt
        // leaves the flag false so nothing is restored later.
        if (dbType.contains("MYSQL") || dbType.contains("MARIADB") || dbType.contains("OCEANBASE")) {
            try {
                jdbc.execute("SET FOREIGN_KEY_CHECKS = 0");
                fkDisabled = true;
            } catch (Exception ignored) { /* 禁用失败时按普通模式继续 */ }
        }

        try {
            if (cancelRequested.getAsBoolean()) {
                throw new CancellationException("Data generation cancelled");
            }
            Map<String, List<Object>> fkCache = loadFkCache(jdbc, dbType, dto, true);
            if (cancelRequested.getAsBoolean()) {
                throw new CancellationException("Data generation cancelled");
            }
            List<DataGeneratorDTO.ColumnRule> validatedRules = validateRules(dto, jdbc, dbType);

            // 跳过 SKIP 规则列
            List<DataGeneratorDTO.ColumnRule> activeRules = validatedRules.stream()
                    .filter(r -> !"SKIP".equals(r.getRuleType())).toList();
            // 非 SKIP 的规则为空时，用 inferRules 重新推断
            if (activeRules.isEmpty()) {
                List<DataGeneratorDTO.ColumnRule> inferred = inferRules(
                        dto.getDataSourceId(), dto.getDatabaseName(), dto.getSchemaName(), dto.getTableName());
                activeRules = inferred.stream().filter(r -> !"SKIP".equals(r.getRuleType())).toList();
                validatedRules = inferred;
            }
            if (activeRules.isEmpty()) return new GenerationResult(0, 0, List.of());

            // For rules on columns a and b the statement is INSERT INTO t (a,b) VALUES (?,?), with
            // every identifier quoted by SqlDialectHelper.q; column order follows activeRules and
            // matches the order of generated params.
            String cols = activeRules.stream().map(r -> SqlDialectHelper.q(r.getColumnName(), dbType))
                    .reduce((a, b) -> a + "," + b).orElse("");
            String placeholders = activeRules.stream().map(r -> "?").reduce((a, b) -> a + "," + b).orElse("");
            String sql = "INSERT INTO " + SqlDialectHelper.q(dto.getTableName(), dbType) + " (" + cols + ") VALUES (" + placeholders + ")";

            Random rnd = new Random();
            // A negative row count makes the loop run zero times and inserts nothing.
            int total = dto.getRowCount(), inserted = 0, failed = 0;
            int batchSize = normalizeBatchSize(dto.getBatchSize());
            boolean continueOnError = ERROR_STRATEGY_CONTINUE.equalsIgnoreCase(dto.getErrorStrategy());
            // Zero means no limit on failed rows; negative values are also treated as zero.
            int maxErrorRows = Math.max(0, dto.getMaxErrorRows());
            List<String> errorSamples = new ArrayList<>();
            List<Object[]> batch = new ArrayList<>();

            for (int i = 0; i < total; i++) {
                if (cancelRequested.getAsBoolean()) {
                    throw new CancellationException("Data generation cancelled");
                }
                int rowIdx = i;
                // Values are generated in activeRules order, and the row index drives SEQUENCE
                // values, so row 0 gets the start value.
                Object[] params = activeRules.stream().map(r -> {
                    return SqlDialectHelper.writeParam(generateValue(r, rowIdx, dto.getNullPct(), rnd, fkCache), dbType);
                }).toArray();
                batch.add(params);
                // Counts and error samples are threaded through each insertBatch call, and every
                // returned result holds running totals, not per-batch numbers.
                if (batch.size() >= batchSize) {
                    GenerationResult result = insertBatch(
                            jdbc, sql, batch, continueOnError, maxErrorRows, inserted, failed, errorSamples);
                    inserted = result.insertedRows();
                    failed = result.failedRows();
                    progressConsumer.accept(result);
                    batch.clear();
                }
            }
            // Flushes the final partial batch, for example the last 200 rows when 1200 rows use a
            // batch size of 500.
            if (!batch.isEmpty()) {
                GenerationResult result = insertBatch(
                        jdbc, sql, batch, continueOnError, maxErrorRows, inserted, failed, errorSamples);
                inserted = result.insertedRows();
                failed = result.failedRows();
                progressConsumer.accept(result);
            }
            return new GenerationResult(inserted, failed, List.copyOf(errorSamples));
        } finally {
            // 恢复外键约束
            if (fkDisabled) {
                try {
                    jdbc.execute("SET FOREIGN_KEY_CHECKS = 1");
                } catch (Exception ignored) { /* 忽略恢复失败 */ }
            }
        }
    }

    private void batchUpdateWithFriendlyErrors(JdbcTemplate jdbc, String sql, List<Object[]> batch) {
        try {
            jdbc.batchUpdate(sql, batch);
        } catch (Exception e) {
            throw new BusinessException(formatGenerationError(e), e);
        }
    }

    /**
     * Tries the whole batch first. On failure it either stops the run or, under CONTINUE_ON_ERROR,
     * retries each row alone, counting successes and failures. For example, with maxErrorRows 3
     * the third failing row stops the whole run with an exception.
     */
    private GenerationResult insertBatch(JdbcTemplate jdbc,
                                         String sql,
                                         List<Object[]> batch,
                                         boolean continueOnError,
                                         int maxErrorRows,
                                         int insertedRows,
                                         int failedRows,
                                         List<String> errorSamples) {
        try {
            jdbc.batchUpdate(sql, batch);
            return new GenerationResult(insertedRows + batch.size(), failedRows, List.copyOf(errorSamples));
        } catch (Exception e) {
            if (!continueOnError) {
                throw new BusinessException(formatGenerationError(e), e);
            }
            int inserted = insertedRows;
            int failed = failedRows;
            int[] counts = batchUpdateCounts(e);
            for (int i = 0; i < batch.size(); i++) {
                Object[] params = batch.get(i);
                if (i < counts.length && counts[i] != Statement.EXECUTE_FAILED) {
                    inserted++;
                    continue;
                }
                try {
                    jdbc.update(sql, params);
                    inserted++;
                } catch (Exception rowError) {
                    failed++;
                    addErrorSample(errorSamples, failed, rowError);
                    if (maxErrorRows > 0 && failed >= maxErrorRows) {
                        throw new BusinessException("Data generation stopped after reaching max error rows: " + maxErrorRows, rowError);
                    }
                }
            }
            return new GenerationResult(inserted, failed, List.copyOf(errorSamples));
        }
    }

    private int[] batchUpdateCounts(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof BatchUpdateException batchError && batchError.getUpdateCounts() != null) {
                return batchError.getUpdateCounts();
            }
        }
        return new int[0];
    }

    private int normalizeBatchSize(int batchSize) {
        // Zero or negative selects 500; a request of 20000 is reduced to 10000.
        if (batchSize <= 0) return DEFAULT_BATCH_SIZE;
        return Math.min(batchSize, MAX_BATCH_SIZE);
    }

    /**
     * Samples are numbered by the running failure count, as in "#3 message", and nothing is added
     * once ten are stored.
     */
    private void addErrorSample(List<String> errorSamples, int failedRows, Exception error) {
        if (errorSamples.size() >= MAX_ERROR_SAMPLES) {
            return;
        }
        errorSamples.add("#" + failedRows + " " + formatGenerationError(error));
    }

    /**
     * Progress sink for synchronous execute, where there is no task to update.
     */
    private void noopProgress(GenerationResult result) {
    }

    /**
     * Turns a failure into guidance text. BusinessException messages pass through unchanged;
     * otherwise the deepest cause message is matched against known error shapes in order, with the
     * first match winning. For example, "Duplicate entry '5' for key 'PRIMARY'" is reported as a
     * primary key conflict on value 5.
     */
    private String formatGenerationError(Throwable error) {
        if (error instanceof BusinessException && error.getMessage() != null) {
            return error.getMessage();
        }
        String message = rootMessage(error);
        if (message == null || message.isBlank()) {
            return "数据生成失败，请检查列生成规则和目标表约束。";
        }

        Matcher duplicate = DUPLICATE_ENTRY_PATTERN.matcher(message);
        if (duplicate.find()) {
            String value = duplicate.group(1);
            String key = duplicate.group(2);
            String keyLabel = key != null && key.toUpperCase(Locale.ROOT).contains("PRIMARY")
                    ? "主键"
                    : "唯一键 " + key;
            return "生成数据与现有" + keyLabel + "冲突，值 " + value + " 已存在。建议把对应列改为“序列递增”并从当前最大值后开始，或先清空目标表后重试。";
        }

        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("data truncated") || lower.contains("out of range")) {
            String column = extractColumnName(message);
            return "列 " + column + " 的生成值不符合字段类型或长度。建议改成“字典随机”，只填写表约束允许的值，例如 0,1。";
        }
        if (lower.contains("cannot be null") || lower.contains("null value")) {
            String column = extractColumnName(message);
            return "列 " + column + " 不允许为空。请把该列的空值比例设为 0，或改用固定值/字典值。";
        }
        if (lower.contains("check constraint") || lower.contains("violates check")) {
            String column = extractColumnName(message);
            return "列 " + column + " 的生成值不满足 CHECK 约束。请使用 AI 推断或手动把该列改为“字典随机”，并填写数据库允许的枚举值。";
        }
        if (lower.contains("foreign key") || lower.contains("constraint fails")) {
            return "外键值不存在或父表数据不足。请先为父表生成数据，或把外键列规则改为引用已有父表值。";
        }
        if (lower.contains("incorrect integer value")) {
            String column = extractColumnName(message);
            return "列 " + column + " 需要整数值。请把该列改为“随机整数”“序列递增”或“字典随机 0,1”。";
        }
        return "数据生成失败：" + trimMessage(message);
    }

    /**
     * Walks the whole cause chain and keeps the last non-blank message, so the driver's own text
     * beneath Spring's wrappers is the one matched.
     */
    private String rootMessage(Throwable error) {
        String message = null;
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current.getMessage() != null && !current.getMessage().isBlank()) {
                message = current.getMessage();
            }
        }
        return message != null ? message : error.getMessage();
    }

    /**
     * Pulls the column named in texts like "column 'age'"; when none is found a generic
     * placeholder is returned.
     */
    private String extractColumnName(String message) {
        Matcher matcher = COLUMN_ERROR_PATTERN.matcher(message);
        if (matcher.find() && matcher.group(1) != null && !matcher.group(1).isBlank()) {
            return matcher.group(1);
        }
        return "相关字段";
    }

    private String trimMessage(String message) {
        // Collapses whitespace and keeps at most 180 characters, adding an ellipsis when cut.
        String normalized = message.replaceAll("\\s+", " ").trim();
        return normalized.length() > 180 ? normalized.substring(0, 180) + "..." : normalized;
    }

    private List<DataGeneratorDTO.ColumnRule> validateRules(DataGeneratorDTO dto) throws SQLException {
        return validateRules(dto, null, "MYSQL");
    }

    /**
     * Returns a corrected rule list without mutating the request: replaced rules are fresh
     * objects. Corrections run in a fixed order and the first that applies wins, covering CHECK
     * enums, status columns, unique integers, unique names, comment enums, tinyint flags and the
     * RANDOM_INT range cap. Rules naming columns absent from the table pass through unchanged.
     */
    private List<DataGeneratorDTO.ColumnRule> validateRules(DataGeneratorDTO dto, JdbcTemplate jdbc, String dbType) throws SQLException {
        if (dto.getRules() == null || dto.getRules().isEmpty()) return List.of();
        // 获取表结构用于校验
        TableVO table = metadataService.getTableDetail(
                dto.getDataSourceId(), dto.getDatabaseName(), dto.getSchemaName(), dto.getTableName());
        // Without metadata nothing can be checked, so the caller's rules are used as given.
        if (table == null || table.getColumns() == null) return dto.getRules();

        Set<String> uniqueCols = new HashSet<>();
        if (table.getIndices() != null) {
            for (TableVO.IndexVO idx : table.getIndices()) {
                // Only single-column unique indexes count; a column inside a composite unique
                // index may repeat on its own and keeps its rule.
                if (Boolean.TRUE.equals(idx.getUnique()) && idx.getColumnNames() != null && idx.getColumnNames().size() == 1) {
                    uniqueCols.add(idx.getColumnNames().get(0).toLowerCase());
                }
            }
        }

        Map<String, TableVO.ColumnVO> colMap = new HashMap<>();
        for (TableVO.ColumnVO col : table.getColumns()) {
            colMap.put(col.getColumnName().toLowerCase(), col);
        }
        Map<String, List<String>> checkEnumValues = extractCheckEnumValues(table);

        List<DataGeneratorDTO.ColumnRule> result = new ArrayList<>();
        for (DataGeneratorDTO.ColumnRule rule : dto.getRules()) {
            TableVO.ColumnVO col = colMap.get(rule.getColumnName().toLowerCase());
            if (col == null) { result.add(rule); continue; }

            String type = (col.getDataType() != null ? col.getDataType() : "").toLowerCase();
            String comment = col.getColumnComment() != null ? col.getColumnComment() : "";
            boolean isUnique = uniqueCols.contains(rule.getColumnName().toLowerCase()) || Boolean.TRUE.equals(col.getPrimaryKey());
            List<String> checkValues = checkEnumValues.get(rule.getColumnName().toLowerCase());
            if (checkValues != null && !checkValues.isEmpty() && shouldApplyCheckDictionary(rule, checkValues)) {
                result.add(copyAsDictionaryRule(rule, checkValues));
                continue;
            }
            if (isStatusLikeColumn(rule.getColumnName().toLowerCase()) && shouldApplyStatusDictionary(rule)) {
                result.add(copyAsStatusRule(rule, col, isIntegerType(type, col.getDecimalDigits())));
                continue;
            }

            // 唯一列不能用随机数
            if (isUnique && isIntegerType(type, col.getDecimalDigits()) && !"SKIP".equals(rule.getRuleType())) {
                result.add(copyAsSequenceRule(rule, jdbc, dbType, dto, type, col.getColumnSize()));
                continue;
            }
            // 唯一列不能用普通姓名。
            // 文本列改为 UUID，避免重复生成后才在 INSERT 阶段暴露重复键错误。
            if (isUnique && "RANDOM_NAME".equals(rule.getRuleType())) {
                DataGeneratorDTO.ColumnRule fixed = new DataGeneratorDTO.ColumnRule();
                fixed.setColumnName(rule.getColumnName());
                fixed.setNullable(rule.getNullable());
                fixed.setRuleType("UUID");
                fixed.setParams(new java.util.HashMap<>());
                result.add(fixed);
                continue;
            }

            // 注释有枚举值校正
            List<String> enumValues = extractEnumValuesFromComment(comment);
            // A RANDOM_INT on a column whose comment lists at least two codes is replaced by those
            // codes as a dictionary.
            if (!enumValues.isEmpty() && "RANDOM_INT".equals(rule.getRuleType())) {
                DataGeneratorDTO.ColumnRule fixed = new DataGeneratorDTO.ColumnRule();
                fixed.setColumnName(rule.getColumnName());
                fixed.setNullable(rule.getNullable());
                fixed.setRuleType("DICTIONARY");
                fixed.setParams(new java.util.HashMap<>());
                fixed.getParams().put("values", String.join(",", enumValues));
                result.add(fixed);
                continue;
            }

            // tinyint deleted 列用 BOOLEAN
            if ("RANDOM_INT".equals(rule.getRuleType()) && type.contains("tinyint")
                    && (rule.getColumnName().toLowerCase().contains("deleted")
                    || rule.getColumnName().toLowerCase().contains("is_")
                    || rule.getColumnName().toLowerCase().contains("flag")
                    || rule.getColumnName().toLowerCase().contains("enable"))) {
                DataGeneratorDTO.ColumnRule fixed = new DataGeneratorDTO.ColumnRule();
                fixed.setColumnName(rule.getColumnName());
                fixed.setNullable(rule.getNullable());
                fixed.setRuleType("BOOLEAN");
                fixed.setParams(new java.util.HashMap<>());
                result.add(fixed);
                continue;
            }

            // RANDOM_INT 越界校正
            if ("RANDOM_INT".equals(rule.getRuleType()) && isIntegerType(type, col.getDecimalDigits())) {
                long maxAllowed = getMaxValueForIntegerType(type, col.getColumnSize());
                Map<String, String> params = rule.getParams() != null ? rule.getParams() : new java.util.HashMap<>();
                try {
                    long frontendMax = Long.parseLong(params.getOrDefault("max", String.valueOf(maxAllowed)));
                    if (frontendMax > maxAllowed) {
                        DataGeneratorDTO.ColumnRule fixed = new DataGeneratorDTO.ColumnRule();
                        fixed.setColumnName(rule.getColumnName());
                        fixed.setNullable(rule.getNullable());
                        fixed.setParams(new java.util.HashMap<>());
                        fixed.setRuleType("RANDOM_INT");
                        fixed.getParams().put("min", params.getOrDefault("min", "0"));
                        fixed.getParams().put("max", String.valueOf(maxAllowed));
                        result.add(fixed);
                        continue;
                    }
                } catch (NumberFormatException ignored) {}
            }

            result.add(rule);
        }
        return result;
    }

    /**
     * Maps a lower-cased column name to its allowed literals, taken from CHECK clauses that use IN
     * or ANY. A clause counts only if it refers to exactly one table column and lists at least two
     * literals. For example, CHECK (a IN ('x','y') OR b > 0) refers to two columns and is ignored.
     */
    private Map<String, List<String>> extractCheckEnumValues(TableVO table) {
        Map<String, List<String>> result = new HashMap<>();
        if (table.getCheckConstraints() == null || table.getCheckConstraints().isEmpty()) {
            return result;
        }
        Set<String> columnNames = new HashSet<>();
        for (TableVO.ColumnVO column : table.getColumns()) {
            columnNames.add(column.getColumnName().toLowerCase());
        }
        for (TableVO.CheckConstraintVO check : table.getCheckConstraints()) {
            String clause = check.getCheckClause();
            if (clause == null || clause.isBlank() || !CHECK_ENUM_OPERATOR_PATTERN.matcher(clause).find()) {
                continue;
            }
            List<String> referencedColumns = columnNames.stream()
                    .filter(columnName -> referencesCheckColumn(clause, columnName))
                    .toList();
            if (referencedColumns.size() != 1) {
                continue;
            }
            List<String> values = extractSingleQuotedValues(clause);
            if (values.size() >= 2) {
                result.put(referencedColumns.get(0).toLowerCase(), values);
            }
        }
        return result;
    }

    /**
     * Matches the column name case-insensitively only when not adjoined by letters, digits or
     * underscores, so status does not match inside order_status. Double-quoted, backtick or
     * bracket-quoted forms are then checked literally.
     */
    private boolean referencesCheckColumn(String clause, String columnName) {
        String quoted = Pattern.quote(columnName);
        Pattern unquoted = Pattern.compile("(?i)(?<![a-z0-9_])" + quoted + "(?![a-z0-9_])");
        if (unquoted.matcher(clause).find()) {
            return true;
        }
        return clause.contains("\"" + columnName + "\"")
                || clause.contains("`" + columnName + "`")
                || clause.contains("[" + columnName + "]");
    }

    /**
     * For example, enum('a','it''s','a') yields [a, it's]; repeated values are kept once, in
     * first-seen order.
     */
    private List<String> extractSingleQuotedValues(String inValues) {
        List<String> values = new ArrayList<>();
        Matcher matcher = SINGLE_QUOTED_VALUE_PATTERN.matcher(inValues);
        while (matcher.find()) {
            String value = matcher.group(1).replace("''", "'");
            if (!values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * A user DICTIONARY is kept only when it is non-empty and every value is allowed by the CHECK.
     * For example, with allowed values A,B a rule of "A" is kept but "A,C" is replaced by A,B. Any
     * other non-SKIP rule type is always replaced.
     */
    private boolean shouldApplyCheckDictionary(DataGeneratorDTO.ColumnRule rule, List<String> checkValues) {
        if ("SKIP".equals(rule.getRuleType())) {
            return false;
        }
        if (!"DICTIONARY".equals(rule.getRuleType())) {
            return true;
        }
        Map<String, String> params = rule.getParams() != null ? rule.getParams() : Map.of();
        Set<String> providedValues = new HashSet<>(Arrays.stream(params.getOrDefault("values", "").split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList());
        return providedValues.isEmpty() || !new HashSet<>(checkValues).containsAll(providedValues);
    }

    /**
     * Status columns are overridden unless the user chose SKIP or a rule that already produces
     * explicit values.
     */
    private boolean shouldApplyStatusDictionary(DataGeneratorDTO.ColumnRule rule) {
        return !"SKIP".equals(rule.getRuleType())
                && !"DICTIONARY".equals(rule.getRuleType())
                && !"FIXED".equals(rule.getRuleType())
                && !"BOOLEAN".equals(rule.getRuleType());
    }

    /**
     * Builds the same status dictionary inferRules would, dropping any params from the user's
     * rule.
     */
    private DataGeneratorDTO.ColumnRule copyAsStatusRule(DataGeneratorDTO.ColumnRule rule, TableVO.ColumnVO col, boolean integerType) {
        DataGeneratorDTO.ColumnRule fixed = new DataGeneratorDTO.ColumnRule();
        fixed.setColumnName(rule.getColumnName());
        fixed.setNullable(rule.getNullable());
        fixed.setParams(new HashMap<>());
        inferStatusRule(col, fixed, integerType);
        return fixed;
    }

    private DataGeneratorDTO.ColumnRule copyAsDictionaryRule(DataGeneratorDTO.ColumnRule rule, List<String> values) {
        DataGeneratorDTO.ColumnRule fixed = new DataGeneratorDTO.ColumnRule();
        fixed.setColumnName(rule.getColumnName());
        fixed.setNullable(rule.getNullable());
        fixed.setRuleType("DICTIONARY");
        fixed.setParams(new HashMap<>());
        fixed.getParams().put("values", String.join(",", values));
        return fixed;
    }

    /**
     * Converts a rule to SEQUENCE starting at the larger of the requested start and the live
     * maximum plus one; resolveSequenceStart throws if the integer type cannot fit the requested
     * row count.
     */
    private DataGeneratorDTO.ColumnRule copyAsSequenceRule(DataGeneratorDTO.ColumnRule rule,
                                                           JdbcTemplate jdbc,
                                                           String dbType,
                                                           DataGeneratorDTO dto,
                                                           String columnType,
                                                           Integer columnSize) {
        DataGeneratorDTO.ColumnRule fixed = new DataGeneratorDTO.ColumnRule();
        fixed.setColumnName(rule.getColumnName());
        fixed.setNullable(rule.getNullable());
        fixed.setRuleType("SEQUENCE");
        fixed.setParams(new HashMap<>());
        long maxAllowed = getMaxValueForIntegerType(columnType, columnSize);
        long requestedStart = parseLongParam(rule, "start", 1L);
        long start = resolveSequenceStart(jdbc, dbType, dto, rule.getColumnName(), requestedStart, maxAllowed);
        fixed.getParams().put("start", String.valueOf(start));
        return fixed;
    }

    /**
     * Raises a SEQUENCE start so new values follow existing data, for example to 43 when the
     * column's current MAX is 42. Unlike resolveSequenceStart it never throws: a full column or an
     * unknown max leaves the start as is.
     */
    private void enrichSequenceStart(DataGeneratorDTO.ColumnRule rule,
                                     JdbcTemplate jdbc,
                                     String dbType,
                                     String tableName,
                                     TableVO.ColumnVO col) {
        String colType = col.getDataType() != null ? col.getDataType().toLowerCase() : "";
        if (!"SEQUENCE".equals(rule.getRuleType()) || !isIntegerType(colType, col.getDecimalDigits())) {
            return;
        }
        long maxAllowed = getMaxValueForIntegerType(colType, col.getColumnSize());
        Long currentMax = queryCurrentMax(jdbc, dbType, tableName, rule.getColumnName());
        if (currentMax == null || currentMax >= maxAllowed) {
            return;
        }
        if (rule.getParams() == null) {
            rule.setParams(new HashMap<>());
        }
        long currentStart = parseLongParam(rule, "start", 1L);
        rule.getParams().put("start", String.valueOf(Math.max(currentStart, currentMax + 1L)));
    }

    /**
     * A missing, blank or unparsable param yields the default; surrounding spaces are trimmed.
     */
    private long parseLongParam(DataGeneratorDTO.ColumnRule rule, String name, long defaultValue) {
        Map<String, String> params = rule.getParams() != null ? rule.getParams() : Map.of();
        try {
            return Long.parseLong(params.getOrDefault(name, String.valueOf(defaultValue)).trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    private long resolveSequenceStart(JdbcTemplate jdbc,
                                      String dbType,
                                      DataGeneratorDTO dto,
                                      String columnName,
                                      long requestedStart,
                                      long maxAllowed) {
        // Starts below 1 are raised to 1.
        long start = Math.max(1L, requestedStart);
        Long currentMax = queryCurrentMax(jdbc, dbType, dto.getTableName(), columnName);
        if (currentMax != null) {
            if (currentMax >= maxAllowed) {
                throw new BusinessException("列 " + columnName + " 已达到当前整数类型上限，无法继续按序列生成。请扩大字段类型或清理目标表后重试。");
            }
            start = Math.max(start, currentMax + 1L);
        }
        int rowCount = Math.max(dto.getRowCount(), 0);
        // For example, a tinyint with max 255 and current MAX 250 starts at 251, leaving 5 values,
        // so a request for 10 rows is rejected before any insert.
        if (rowCount > 0 && maxAllowed - start + 1L < rowCount) {
            throw new BusinessException("列 " + columnName + " 的序列范围不足以生成 " + rowCount
                    + " 行，请减少生成行数或扩大字段类型。");
        }
        return start;
    }

    /**
     * Returns the column's current maximum, or null when there is no connection or table name,
     * when the table is empty (MAX is NULL), or when the query or parse fails; failures are logged
     * only at debug level.
     */
    private Long queryCurrentMax(JdbcTemplate jdbc, String dbType, String tableName, String columnName) {
        if (jdbc == null || tableName == null || tableName.isBlank()) {
            return null;
        }
        try {
            Object value = jdbc.queryForObject(
                    "SELECT MAX(" + SqlDialectHelper.q(columnName, dbType) + ") FROM "
                            + SqlDialectHelper.q(tableName, dbType),
                    Object.class);
            if (value instanceof Number number) {
                return number.longValue();
            }
            return value != null ? Long.parseLong(value.toString()) : null;
        } catch (Exception e) {
            log.debug("[data-generator] query current max ignored table={} column={}", tableName, columnName, e);
            return null;
        }
    }

    private boolean isIntegerType(String type) {
        return isIntegerTypeName(type);
    }

    /**
     * DECIMAL/NUMERIC/NUMBER with no scale or scale 0 behaves like an integer; for example,
     * DECIMAL(10,0) is true and DECIMAL(10,2) is false.
     */
    static boolean isScaleFreeNumeric(String type, Integer decimalDigits) {
        if (!isExactNumericFamily(type)) return false;
        return decimalDigits == null || decimalDigits <= 0;
    }

    static boolean isExactNumericFamily(String type) {
        if (type == null) return false;
        String lower = type.toLowerCase();
        return lower.contains("number") || lower.contains("decimal") || lower.contains("numeric");
    }

    private boolean isIntegerType(String type, Integer decimalDigits) {
        return isIntegerType(type) || isScaleFreeNumeric(type, decimalDigits);
    }

    /**
     * 根据列类型返回该类型可存储的最大整数值，防止随机数生成超出范围导致 SQL 错误。
     */
    static long getMaxValueForIntegerType(String type, Integer columnSize) {
        if (isExactNumericFamily(type) && !isIntegerTypeName(type) && columnSize != null
                && columnSize > 0 && columnSize <= 18) {
            long max = 1L;
            for (int i = 0; i < columnSize; i++) {
                max *= 10L;
            }
            return max - 1;
        }
        // Tests run narrowest first because "int" appears in every integer type name; the tinyint
        // limit is 255 only for its unsigned range and 127 otherwise.
        if (type.contains("tinyint")) return type.contains("unsigned") ? 255 : 127;
        if (type.contains("smallint")) return 32767;
        if (type.contains("mediumint")) return 8388607;
        if (type.contains("bigint")) return Long.MAX_VALUE;
        return Integer.MAX_VALUE; // int/integer 等
    }

    private static boolean isIntegerTypeName(String type) {
        return type.contains("tinyint") || type.contains("smallint") ||
               type.contains("mediumint") || type.contains("int") || type.contains("bigint");
    }

    /**
     * 构造"查询引用表去重值"的方言安全 SQL。
     * - SQL Server 用 TOP n
     * - Oracle 系列用 ROWNUM <= n
     * - 其余方言用 LIMIT
     */
    static String buildDistinctRefValuesSql(String dbType, String refTable, String refColumn) {
        String col = SqlDialectHelper.q(refColumn, dbType);
        String table = SqlDialectHelper.q(refTable, dbType);
        String upper = dbType == null ? "" : dbType.toUpperCase(Locale.ROOT);
        if (SqlDialectHelper.isOracleFamily(dbType)) {
            return "SELECT DISTINCT " + col + " FROM " + table
                    + " WHERE " + col + " IS NOT NULL AND ROWNUM <= 10000";
        }
        if ("SQLSERVER".equals(upper)) {
            return "SELECT DISTINCT TOP 10000 " + col + " FROM " + table
                    + " WHERE " + col + " IS NOT NULL";
        }
        // 其余方言
        return "SELECT DISTINCT " + col + " FROM " + table
                + " WHERE " + col + " IS NOT NULL LIMIT 10000";
    }

    /**
     * Maps each foreign-key column, keyed by its name as the metadata reports it, to values drawn
     * from the parent column. An empty parent is filled through generateParentTableData first. Any
     * failure for one key leaves that column out, so its own rule generates the value instead.
     */
    private Map<String, List<Object>> loadFkCache(JdbcTemplate jdbc, String dbType, DataGeneratorDTO dto, boolean fillEmptyParents) {
        Map<String, List<Object>> cache = new HashMap<>();
        try {
            TableVO table = metadataService.getTableDetail(dto.getDataSourceId(), dto.getDatabaseName(), dto.getSchemaName(), dto.getTableName());
            java.util.List<TableVO.ForeignKeyVO> fks = table.getForeignKeys();
            if (fks == null || fks.isEmpty()) return cache;
            for (TableVO.ForeignKeyVO fk : fks) {
                String colName = fk.getColumnName();
                String refTable = fk.getReferencedTableName();
                String refColumn = fk.getReferencedColumnName();
                if (refTable == null || refColumn == null) continue;
                try {
                    String sql = buildDistinctRefValuesSql(dbType, refTable, refColumn);
                    List<Map<String, Object>> rows = jdbc.queryForList(sql);
                    // The row map from queryForList is looked up by the referenced column name;
                    // nulls and repeats are removed.
                    java.util.List<Object> values = rows.stream()
                            .map(r -> r.get(refColumn)).filter(Objects::nonNull).distinct().toList();
                    if (!values.isEmpty()) {
                        cache.put(colName, values);
                    } else if (fillEmptyParents) {
                        List<Object> generatedValues = generateParentTableData(jdbc, dbType, refTable, refColumn, dto.getRowCount());
                        if (!generatedValues.isEmpty()) {
                            cache.put(colName, generatedValues);
                        }
                    }
                } catch (Exception ignored) {} // 引用表可能不存在，降级为随机
            }
        } catch (Exception ignored) {}
        return cache;
    }

    /**
     * 为空的父表自动生成数据，确保能获取有效的外键值。
     * 必须成功为父表插入数据后才返回其主键值,
     * 避免外键值无效导致的孤儿数据(子表插入行但无法关联到有效父表记录)。
     *
     * @return 成功时返回父表主键值列表,失败或无法生成时返回空列表(禁止写入无效外键值)
     */
    private List<Object> generateParentTableData(JdbcTemplate jdbc, String dbType, String refTable, String refColumn, int minRows) {
        java.util.List<Object> values = new ArrayList<>();
        try {
            String insertSql = "INSERT INTO " + SqlDialectHelper.q(refTable, dbType) + " (" + SqlDialectHelper.q(refColumn, dbType) + ") VALUES (?)";
            List<Object[]> batch = new ArrayList<>();
            for (int i = 1; i <= minRows; i++) {
                batch.add(new Object[]{i});
                values.add(i);
            }
            jdbc.batchUpdate(insertSql, batch);
            return values; // INSERT 成功后才返回值，保证外键引用有效
        } catch (Exception e) {
            // 父表无法生成数据时，不返回虚构的外键值。
            log.warn("父表 {} 自动填充失败,不再伪造外键值以免产生孤儿行: {}", refTable, e.getMessage());
            return java.util.List.of();
        }
    }

    private Object generateValue(DataGeneratorDTO.ColumnRule rule, int idx, int nullPct, Random rnd) {
        return generateValue(rule, idx, nullPct, rnd, java.util.Map.of());
    }

    /**
     * Produces one cell. A nullable rule yields null with probability nullPct percent; for
     * example, 30 means rnd.nextInt(100) < 30. Nullable FALSE never yields null, while an unset
     * nullable is treated as nullable. A foreign-key cache hit then overrides the rule type, and
     * the switch handles everything else.
     */
    private Object generateValue(DataGeneratorDTO.ColumnRule rule, int idx, int nullPct, Random rnd, Map<String, List<Object>> fkCache) {
        // 空值（仅允许空列）
        if (nullPct > 0 && !Boolean.FALSE.equals(rule.getNullable()) && rnd.nextInt(100) < nullPct) {
            return null;
        }

        Map<String, String> p = rule.getParams() != null ? rule.getParams() : Map.of();

        // FK 外键引用合法值
        java.util.List<Object> fkValues = fkCache.get(rule.getColumnName());
        // Any column with cached parent values gets one of them even if its rule is SEQUENCE or
        // RANDOM_INT.
        if (fkValues != null && !fkValues.isEmpty()) {
            return fkValues.get(rnd.nextInt(fkValues.size()));
        }

        return switch (rule.getRuleType()) {
            case "RANDOM_NAME" -> CN_SURNAMES[rnd.nextInt(CN_SURNAMES.length)] +
                    CN_NAMES[rnd.nextInt(CN_NAMES.length)];
            case "RANDOM_EMAIL" -> randomAlpha(rnd, 5) + "@" + DOMAINS[rnd.nextInt(DOMAINS.length)];
            // Eleven digits in total: a leading 1, a second digit from 3 to 9, then nine random
            // digits.
            case "RANDOM_PHONE" -> "1" + (3 + rnd.nextInt(7)) + randomDigits(rnd, 9);
            case "RANDOM_INT" -> {
                long min = Long.parseLong(p.getOrDefault("min", "1"));
                long max = Long.parseLong(p.getOrDefault("max", "100000"));
                if (max < min) {
                    throw new BusinessException("列 " + rule.getColumnName() + " 的随机整数范围不正确，最大值不能小于最小值。");
                }
                if (max == min) {
                    yield min;
                }
                // The span is computed in double so that max - min + 1 cannot overflow long; for
                // min 0 and max 255 the span is 256 and results fall in 0..255.
                double range = (double) max - min + 1.0;
                yield min + (long)(rnd.nextDouble() * range);
            }
            case "RANDOM_DECIMAL" -> {
                double min = Double.parseDouble(p.getOrDefault("min", "0"));
                double max = Double.parseDouble(p.getOrDefault("max", "9999.99"));
                int scale = Integer.parseInt(p.getOrDefault("scale", "2"));
                double val = min + rnd.nextDouble() * (max - min);
                // Rounds to the given scale; for example, 123.4567 with scale 2 becomes 123.46.
                yield Math.round(val * Math.pow(10, scale)) / Math.pow(10, scale);
            }
            case "RANDOM_DATE" -> {
                LocalDate min = LocalDate.parse(p.getOrDefault("min", "2024-01-01"));
                LocalDate max = LocalDate.parse(p.getOrDefault("max", "2026-04-24"));
                // Because nextDouble is below 1, the max day itself is never chosen unless min
                // equals max.
                long days = min.toEpochDay() + (long)(rnd.nextDouble() * (max.toEpochDay() - min.toEpochDay()));
                yield java.sql.Date.valueOf(LocalDate.ofEpochDay(days));
            }
            case "RANDOM_DATETIME" -> {
                String minStr = p.getOrDefault("min", "2024-01-01");
                String maxStr = p.getOrDefault("max", "2026-04-24");
                // Accepts "yyyy-MM-dd HH:mm:ss" by swapping the space for T, or a bare date taken
                // as midnight; using UTC both ways keeps the wall-clock value unshifted.
                LocalDateTime minDt = minStr.contains(" ") ? LocalDateTime.parse(minStr.replace(" ", "T")) :
                        LocalDate.parse(minStr).atStartOfDay();
                LocalDateTime maxDt = maxStr.contains(" ") ? LocalDateTime.parse(maxStr.replace(" ", "T")) :
                        LocalDate.parse(maxStr).atStartOfDay();
                long minSec = minDt.toEpochSecond(ZoneOffset.UTC);
                long maxSec = maxDt.toEpochSecond(ZoneOffset.UTC);
                long sec = minSec + (long)(rnd.nextDouble() * (maxSec - minSec));
                yield java.sql.Timestamp.valueOf(Instant.ofEpochSecond(sec).atOffset(ZoneOffset.UTC).toLocalDateTime());
            }
            case "DICTIONARY" -> {
                // Values are comma-separated and trimmed; a missing values param defaults to
                // A,B,C, while a list with no non-blank entries is rejected.
                String[] vals = Arrays.stream(p.getOrDefault("values", "A,B,C").split(","))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .toArray(String[]::new);
                if (vals.length == 0) {
                    throw new BusinessException("列 " + rule.getColumnName() + " 的字典值不能为空。");
                }
                yield vals[rnd.nextInt(vals.length)].trim();
            }
            case "UUID" -> UUID.randomUUID().toString();
            case "SEQUENCE" -> {
                long start = Long.parseLong(p.getOrDefault("start", "1"));
                yield start + idx;
            }
            case "FIXED" -> p.getOrDefault("value", "");
            case "BOOLEAN" -> rnd.nextBoolean();
            case "FK_REFERENCE" -> {
                // 无法预取时使用大范围随机，降低重复率
                yield 1 + rnd.nextInt(100000);
            }
            // Unknown rule types insert null.
            default -> null;
        };
    }

    private String randomAlpha(Random rnd, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append((char) ('a' + rnd.nextInt(26)));
        return sb.toString();
    }

    private String randomDigits(Random rnd, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(rnd.nextInt(10));
        return sb.toString();
    }

    /**
     * Shallow copy by BeanUtils, then the rule list and each params map are replaced with fresh
     * copies so a task shares no mutable rule state with the caller.
     */
    private DataGeneratorDTO copyDto(DataGeneratorDTO dto) {
        DataGeneratorDTO copy = new DataGeneratorDTO();
        BeanUtils.copyProperties(dto, copy);
        if (dto.getRules() != null) {
            copy.setRules(dto.getRules().stream().map(this::copyRule).toList());
        }
        return copy;
    }

    private DataGeneratorDTO.ColumnRule copyRule(DataGeneratorDTO.ColumnRule rule) {
        DataGeneratorDTO.ColumnRule copy = new DataGeneratorDTO.ColumnRule();
        BeanUtils.copyProperties(rule, copy);
        if (rule.getParams() != null) {
            copy.setParams(new HashMap<>(rule.getParams()));
        }
        return copy;
    }

    /**
     * Cumulative inserted and failed counts plus an immutable snapshot of the error samples at
     * that point.
     */
    private record GenerationResult(int insertedRows, int failedRows, List<String> errorSamples) {
    }
}
