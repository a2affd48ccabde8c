/*
 * Builds a migration assessment report for one stored connection against a requested target
 * database type. assess first resolves the source record and opens a JdbcTemplate on a copy that
 * carries the decrypted password. It then scans column types, database objects and
 * version-dependent feature gaps, and each scan step records its failure in a per-call
 * ScanDiagnostics instead of aborting. The resulting TypeIssue and ObjectIssue lists are tagged by
 * category and passed, in that order, to the overall risk rating, the effort estimate and the
 * recommendation builder, all of which split items on that category. Risk levels are plain strings
 * compared through RISK_RANK, and the report is marked partial when any scan step left a warning.
 */
package com.elravik.service.impl;

import com.elravik.common.DbVersionHelper;
import com.elravik.common.MigrationTypeRules;
import com.elravik.common.TypeMappingHelper;
import com.elravik.config.DynamicDataSource;
import com.elravik.dto.MigrationAssessmentDTO;
import com.elravik.entity.DataSource;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DataSourceService;
import com.elravik.service.MigrationAssessmentService;
import com.elravik.vo.MigrationAssessmentReportVO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state: apart from the two injected collaborators and the immutable rank
 * table, every value of one assessment lives in locals and in the ScanDiagnostics created inside
 * assess, so concurrent calls do not share mutable data.
 */
@Service
public class MigrationAssessmentServiceImpl implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);

    /**
     * The service looks up the source connection record by id, and the stored password is passed
     * through the crypto service before any connection is opened.
     */
    private final DataSourceService dataSourceService;
    private final DataSourcePasswordCrypto passwordCrypto;

    /**
     * Gives the four risk strings a numeric order so they can be compared and sorted. Every lookup
     * elsewhere uses getOrDefault with 0, so any other string ranks below LOW. Map.of yields an
     * immutable map.
     */
    private static final Map<String, Integer> RISK_RANK = Map.of(
            "LOW", 1,
            "MEDIUM", 2,
            "HIGH", 3,
            "CRITICAL", 4
    );

    /**
     * Both collaborators arrive through constructor injection and are kept final; nothing else is
     * initialised here.
     */
    public MigrationAssessmentServiceImpl(final DataSourceService dataSourceService,
            final DataSourcePasswordCrypto passwordCrypto) {
        this.dataSourceService = dataSourceService;
        this.passwordCrypto = passwordCrypto;
    }

    @Override
    public MigrationAssessmentReportVO assess(MigrationAssessmentDTO request) {
        // The request's connection id must resolve to a stored record; a missing record is
        // reported as IllegalArgumentException before any connection attempt, so no diagnostics or
        // partial report are produced for that case.
        DataSource ds = dataSourceService.getById(request.getSourceConnectionId());
        if (ds == null) {
            throw new IllegalArgumentException("数据源不存在: " + request.getSourceConnectionId());
        }

        String sourceDbType = ds.getDbType();
        String targetDbType = request.getTargetDbType();
        String database = request.getSourceDatabase();

        log.info("开始评估迁移: {} ({}) -> {}, database={}",
                ds.getName(), sourceDbType, targetDbType, database);

        JdbcTemplate jdbc;
        try {
            // The connection is built from a copied entity so that the decrypted password is set
            // only on the copy and the record returned by the service keeps its stored value;
            // copyProperties performs a shallow property copy. Any failure while decrypting or
            // obtaining the template is rethrown as a RuntimeException that keeps the original
            // cause.
            DataSource dsCopy = new DataSource();
            BeanUtils.copyProperties(ds, dsCopy);
            dsCopy.setPassword(passwordCrypto.decryptIfPresent(ds.getPassword()));
            jdbc = DynamicDataSource.getJdbcTemplate(dsCopy, database);
        } catch (Exception e) {
            throw new RuntimeException("获取数据源连接失败: " + e.getMessage(), e);
        }

        // A non-blank version in the request wins; a null or whitespace-only one falls back to a
        // live query. That query returns null for unrecognised types or failed queries, and the
        // null is then passed unchanged to the version checks further down.
        String sourceVersion = (request.getSourceVersion() != null && !request.getSourceVersion().isBlank())
                ? request.getSourceVersion()
                : getDbVersion(jdbc, sourceDbType);
        String targetVersion = request.getTargetVersion();

        log.info("源数据库版本: {}, 目标数据库版本: {}", sourceVersion, targetVersion);

        // One diagnostics object collects warnings from every scan step of this call; at the end
        // its contents decide both the partial flag and the scanWarnings list of the report.
        ScanDiagnostics diagnostics = new ScanDiagnostics();
        // 1. 扫描所有列类型
        List<ColumnInfo> columns = scanColumns(jdbc, sourceDbType, database, diagnostics);
        // Type analysis works only on the columns the scan returned, so an unsupported or failed
        // column scan produces an empty type issue list rather than an exception, with the reason
        // recorded in diagnostics.
        List<MigrationAssessmentReportVO.TypeIssue> typeIssues = analyzeTypeCompatibility(columns, sourceDbType, targetDbType);

        // 2. 扫描数据库对象（存储过程、触发器、序列等）
        List<MigrationAssessmentReportVO.ObjectIssue> objectIssues = scanObjects(jdbc, sourceDbType, targetDbType, database, diagnostics);

        // 2.1 版本特性检查（基于数据库版本的兼容性检查）
        List<MigrationAssessmentReportVO.ObjectIssue> versionIssues =
                checkVersionSpecificIssues(sourceDbType, sourceVersion, targetDbType, targetVersion, jdbc, database);
        // Version findings are appended after the scanned objects, so the report lists scanned
        // objects first and then version items in the order checkVersionSpecificIssues added them.
        // The category tagging that follows must run before risk, effort and recommendations,
        // because all three split issues on category; without it every version item would be
        // counted as an object to rewrite.
        objectIssues.addAll(versionIssues);
        // 每条对象问题带出 category：VERSION_FEATURE（待确认）/ OBJECT（改写量）。
        objectIssues.forEach(this::applyCategory);

        // 3. 计算总体风险等级
        String overallRisk = calculateOverallRisk(typeIssues, objectIssues);

        // 4. 评估迁移工作量
        String estimatedEffort = estimateEffort(typeIssues, objectIssues);

        // 5. 生成改进建议
        List<MigrationAssessmentReportVO.Recommendation> recommendations =
                generateRecommendations(typeIssues, objectIssues, sourceDbType, targetDbType);

        // Table count is the number of distinct table names among scanned columns, so when the
        // column scan fails no tables are counted. totalObjects adds every object issue, version
        // items included: 4 tables plus 3 triggers and 2 version items gives 9.
        int tableCount = (int) columns.stream()
                .map(c -> c.tableName)
                .distinct()
                .count();
        int totalObjects = tableCount + objectIssues.size();

        // A blank target version is stored as null in the metadata, while the raw value was still
        // used for the version checks above. assessedAt is the server's local time as ISO text
        // without a zone.
        MigrationAssessmentReportVO.Meta meta = MigrationAssessmentReportVO.Meta.builder()
                .sourceName(ds.getName())
                .sourceDbType(sourceDbType)
                .sourceDatabase(database)
                .sourceVersion(sourceVersion)
                .targetDbType(targetDbType)
                .targetVersion(targetVersion != null && !targetVersion.isBlank() ? targetVersion : null)
                .assessedAt(LocalDateTime.now().toString())
                .tableCount(tableCount)
                .columnCount(columns.size())
                .build();

        // partial becomes true as soon as one warning exists, whether it came from an unsupported
        // type or a failed query; List.copyOf gives the report an unmodifiable snapshot of the
        // warnings.
        return MigrationAssessmentReportVO.builder()
                .overallRisk(overallRisk)
                .estimatedEffort(estimatedEffort)
                .totalObjects(totalObjects)
                .typeIssues(typeIssues)
                .objectIssues(objectIssues)
                .recommendations(recommendations)
                .meta(meta)
                .partial(!diagnostics.warnings.isEmpty())
                .scanWarnings(List.copyOf(diagnostics.warnings))
                .build();
    }

    /** 对象问题按 objectType 归类：VERSION_FEATURE 为能力/版本层面，其余为具体库对象改写。 */
    private void applyCategory(MigrationAssessmentReportVO.ObjectIssue issue) {
        // Only the exact objectType VERSION_FEATURE, which checkVersionSpecificIssues sets on
        // everything it builds, is treated as a capability gap; every scanned object, including
        // one with a null type, falls into OBJECT.
        boolean versionFeature = "VERSION_FEATURE".equals(issue.getObjectType());
        issue.setCategory(versionFeature ? "VERSION_FEATURE" : "OBJECT");
    }

    /**
     * 提取最深一层的异常消息，避免用户只看到外层包装信息
     */
    private String rootCauseMessage(Exception e) {
        // Walks the cause chain to its last link, stopping when a throwable names itself as its
        // own cause. Example: an outer message "Failed to obtain connection" wrapping a cause
        // "Access denied" returns the outer text followed by the root cause in parentheses; if the
        // outer message already contains the deepest text, only the deepest is returned.
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String deepest = cause.getMessage();
        String outer = e.getMessage();
        if (deepest != null && !deepest.isBlank()) {
            // 外层消息未包含根因时，把两者拼在一起
            if (cause != e && outer != null && !outer.contains(deepest)) {
                return outer + " (根因: " + deepest + ")";
            }
            return deepest;
        }
        // Reached when the deepest message is null or blank: the outer message is used if it has
        // text, otherwise the exception's simple class name, so the scanners always receive a
        // non-null reason string.
        return outer != null && !outer.isBlank() ? outer : e.getClass().getSimpleName();
    }

    /**
     * 获取数据库版本信息
     */
    private String getDbVersion(JdbcTemplate jdbc, String dbType) {
        try {
            // The type is upper-cased so matching ignores letter case. A null type throws inside
            // the try and, like any failed query, ends in a logged warning and a null result;
            // types outside the listed groups also return null. The first two groups run the same
            // statement.
            String upper = dbType.toUpperCase();
            if (upper.equals("MYSQL") || upper.equals("MARIADB") || upper.equals("TIDB")
                    || upper.equals("OCEANBASE") || upper.equals("DORIS") || upper.equals("STARROCKS")
                    || upper.equals("PERCONA") || upper.equals("PERCONA SERVER FOR MYSQL")) {
                return jdbc.queryForObject("SELECT VERSION()", String.class);
            } else if (upper.equals("POSTGRESQL") || upper.equals("OPENGAUSS") || upper.equals("KINGBASE")
                    || upper.equals("KINGBASE_ES") || upper.equals("GAUSSDB") || upper.equals("COCKROACHDB")) {
                return jdbc.queryForObject("SELECT VERSION()", String.class);
            } else if (upper.equals("ORACLE") || upper.equals("DM") || upper.equals("DAMENG")
                    || upper.equals("OCEANBASE_ORACLE")) {
                // Reads one banner row from the version view, limited with ROWNUM, the
                // Oracle-style syntax shared by every type in this branch.
                return jdbc.queryForObject("SELECT BANNER FROM V$VERSION WHERE ROWNUM = 1", String.class);
            } else if (upper.equals("SQLSERVER")) {
                return jdbc.queryForObject("SELECT @@VERSION", String.class);
            }
        } catch (Exception e) {
            log.warn("获取数据库版本失败: {}", e.getMessage());
        }
        return null;
    }

    /**
     * 检查基于版本的特定兼容性问题
     */
    private List<MigrationAssessmentReportVO.ObjectIssue> checkVersionSpecificIssues(
            String sourceDbType, String sourceVersion,
            String targetDbType, String targetVersion,
            JdbcTemplate jdbc, String database) {

        List<MigrationAssessmentReportVO.ObjectIssue> issues = new ArrayList<>();
        // Null types become empty strings, so every comparison below is simply false; with a null
        // target no block matches, including the final reminder, and the method returns an empty
        // list.
        String src = sourceDbType == null ? "" : sourceDbType.toUpperCase();
        String tgt = targetDbType == null ? "" : targetDbType.toUpperCase();

        // The MySQL family here holds only three source types, fewer than the scanners accept.
        // Each matching block appends its issues in the order written, and that order is the order
        // they appear in the report.
        boolean srcIsMySqlFamily = src.equals("MYSQL") || src.equals("MARIADB") || src.equals("TIDB");
        boolean tgtIsOceanBaseMySql = tgt.equals("OCEANBASE");
        boolean tgtIsOceanBaseOracle = tgt.equals("OCEANBASE_ORACLE");
        boolean tgtIsDm = tgt.equals("DM") || tgt.equals("DAMENG");
        boolean tgtIsKingbase = tgt.equals("KINGBASE") || tgt.equals("KINGBASE_ES");

        // === 源 MySQL 系 -> 目标 OceanBase MySQL 模式 ===
        if (srcIsMySqlFamily && tgtIsOceanBaseMySql) {
            // Both flags come only from the requested target version string through the helper; in
            // this block issues are added only when a helper answers true, so a version the helper
            // does not recognise adds nothing here.
            boolean tgtIsOb3x = DbVersionHelper.isOceanBase3x(targetVersion);
            boolean tgtIsOb4Plus = DbVersionHelper.isOceanBase4OrNewer(targetVersion);

            // 5.5 -> 4.x：JSON 与生成列在 5.5 不存在
            if (DbVersionHelper.isMySql55OrOlder(sourceVersion) && tgtIsOb4Plus) {
                // The two 5.5-to-4.x items are added without querying the source catalog; they
                // depend only on the two version checks.
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("JSON / 生成列")
                        .risk("LOW")
                        .reason("源库 MySQL 5.5 不支持 JSON 与生成列，目标 OceanBase 4.x（兼容 MySQL 8.0）均支持")
                        .recommendation("迁移可直接进行；迁移后可考虑把存放 JSON 文本的 TEXT 列改造为 JSON 类型")
                        .build());
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("utf8mb3 字符集")
                        .risk("MEDIUM")
                        .reason("MySQL 5.5 的 utf8 实为 utf8mb3，无法存储 4 字节 emoji；OceanBase 4.x 默认 utf8mb4")
                        .recommendation("目标端建库统一使用 utf8mb4，注意索引前缀长度上限从 767 字节变化带来的建表差异")
                        .build());
            }

            // 8.0 -> 3.x：窗口函数/CTE/默认排序规则
            if (DbVersionHelper.isMySql8OrNewer(sourceVersion) && tgtIsOb3x) {
                // Only the window-function item depends on actual usage in the source catalog; the
                // CTE, collation and downgrade-direction items are added for every source and
                // target version pair that passes the checks above.
                if (hasWindowFunctions(jdbc, database)) {
                    issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                            .objectType("VERSION_FEATURE")
                            .objectName("窗口函数")
                            .risk("HIGH")
                            .reason("检测到源库使用窗口函数；OceanBase 3.x 兼容 MySQL 5.6/5.7，3.2 之前不支持窗口函数")
                            .recommendation("升级目标到 OceanBase 3.2+ 或 4.x，或将窗口函数改写为自连接/子查询")
                            .build());
                }
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("CTE (WITH 子句)")
                        .risk("HIGH")
                        .reason("MySQL 8.0 的公用表表达式与递归 CTE 在 OceanBase 3.x（MySQL 5.7 兼容级别）不支持")
                        .recommendation("改写为临时表或派生表；递归查询需用存储过程循环实现。建议优先升级目标到 4.x")
                        .build());
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("字符集与排序规则")
                        .risk("MEDIUM")
                        .reason("MySQL 8.0 默认 utf8mb4_0900_ai_ci，OceanBase 3.x 无该排序规则")
                        .recommendation("目标端改用 utf8mb4_general_ci 或 utf8mb4_bin，注意字符串比较与排序结果可能变化")
                        .build());
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("降级迁移方向")
                        .risk("MEDIUM")
                        .reason("本次为高版本到低版本迁移（MySQL 8.0 -> OceanBase 3.x），属于特性收缩方向")
                        .recommendation("务必在目标端回放全部业务 SQL 做兼容性验证，不要只验证结构与数据")
                        .build());
            }
        }

        // === 源 MySQL -> 目标 OceanBase Oracle 模式（需把 MySQL 语法改为 Oracle） ===
        if (srcIsMySqlFamily && tgtIsOceanBaseOracle) {
            // Added for every MySQL-family source with the Oracle-mode target, independent of
            // either version, so it appears even when no version was given.
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("MySQL 语法到 Oracle 模式")
                    .risk("HIGH")
                    .reason("目标为 OceanBase Oracle 模式，MySQL 的反引号、LIMIT、AUTO_INCREMENT、IFNULL 等均不可用")
                    .recommendation("使用「兼容性改写」工具批量转换语法；标识符默认大写需确认应用侧大小写敏感性")
                    .build());
        }

        // === 源 SQL Server -> OceanBase MySQL 模式 或 Oracle 模式 ===
        if (src.equals("SQLSERVER") && (tgtIsOceanBaseMySql || tgtIsOceanBaseOracle)) {
            // The mode label and the rewrite targets are chosen once and spliced into the message
            // texts, so one set of issues serves both target modes.
            String mode = tgtIsOceanBaseOracle ? "Oracle 模式" : "MySQL 模式";
            String rewriteTo = tgtIsOceanBaseOracle
                    ? "ROWNUM/FETCH FIRST、NVL、SUBSTR、|| 连接"
                    : "LIMIT、IFNULL、SUBSTRING、CONCAT() 连接";
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("T-SQL 语法 -> OceanBase " + mode)
                    .risk("HIGH")
                    .reason("T-SQL 专有语法（TOP、OUTPUT、PIVOT/UNPIVOT、方括号标识符、+ 字符串连接）在 OceanBase " + mode + " 不支持")
                    .recommendation("改写为 " + rewriteTo + "；方括号标识符需转为对应引用符")
                    .build());
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("T-SQL 存储过程与函数")
                    .risk("HIGH")
                    .reason("T-SQL 过程体（@变量、临时表 #tmp、TRY...CATCH、RAISERROR）与 OceanBase " + mode + " 过程语法不兼容")
                    .recommendation("逐个改写，优先用「兼容性改写」工具生成初稿后人工复核；复杂过程考虑上移到应用层")
                    .build());
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("数据类型差异")
                    .risk("MEDIUM")
                    .reason(tgtIsOceanBaseOracle
                            ? "NVARCHAR(MAX)/VARCHAR(MAX) -> CLOB，DATETIME2 -> TIMESTAMP，BIT -> NUMBER(1)，UNIQUEIDENTIFIER 无原生对应"
                            : "NVARCHAR(MAX)/VARCHAR(MAX) -> LONGTEXT，DATETIME2 -> DATETIME(6)，BIT -> TINYINT(1)，UNIQUEIDENTIFIER -> CHAR(36)")
                    .recommendation("确认精度损失：DATETIME2 最高 7 位小数秒，目标端最高 6 位")
                    .build());
            // Risk is HIGH only when the target is the MySQL mode and the helper reports a 3.x
            // version; every other combination in this block gets MEDIUM, and the recommendation
            // text depends only on the target mode.
            if (DbVersionHelper.isSqlServer2012OrNewer(sourceVersion)) {
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("SEQUENCE 与窗口函数")
                        .risk(tgtIsOceanBaseMySql && DbVersionHelper.isOceanBase3x(targetVersion) ? "HIGH" : "MEDIUM")
                        .reason("SQL Server 2012+ 的 SEQUENCE 与 OFFSET/FETCH 分页在 OceanBase " + mode + " 支持程度不同")
                        .recommendation(tgtIsOceanBaseOracle ? "Oracle 模式原生支持 SEQUENCE，可直接映射" : "MySQL 模式无 SEQUENCE，需改为 AUTO_INCREMENT 或用序列表模拟")
                        .build());
            }
        }

        // === 源 SQL Server -> KingbaseES（PG 语法最近，T-SQL 仍需改写，重点查内核版本与兼容模式） ===
        if (src.equals("SQLSERVER") && tgtIsKingbase) {
            // The older-kernel item is added whenever the helper does not report V8R6 or newer,
            // which is a wider condition than a positively identified older release; the syntax
            // and compatibility-mode items are added unconditionally.
            boolean kbV8R6Plus = DbVersionHelper.isKingbaseV8R6OrNewer(targetVersion);
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("T-SQL 语法")
                    .risk("HIGH")
                    .reason("T-SQL 专有语法（TOP、OUTPUT、PIVOT、方括号标识符、+ 字符串连接）需改写为 PostgreSQL 风格")
                    .recommendation("TOP n -> LIMIT n，ISNULL -> COALESCE，GETDATE() -> CURRENT_TIMESTAMP，[x] -> \"x\"")
                    .build());
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("金仓兼容模式选择")
                    .risk("MEDIUM")
                    .reason("KingbaseES 支持 PG 模式与 Oracle 模式，两种模式下 T-SQL 的改写目标完全不同")
                    .recommendation("SQL Server 迁移建议选 PG 模式（语法距离更近），建库时确定，后续不可切换")
                    .build());
            if (!kbV8R6Plus) {
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("目标版本内核偏旧")
                        .risk("MEDIUM")
                        .reason("KingbaseES V8R3 基于 PostgreSQL 9.6，缺少 V8R6（PG 12）的过程语法增强与分区表改进")
                        .recommendation("如可选，优先选用 V8R6 及以上；否则避免使用 PG 10+ 特性（声明式分区、并行查询增强）")
                        .build());
            }
        }

        // === 源 SQL Server -> DM(达梦) ===
        if (src.equals("SQLSERVER") && tgtIsDm) {
            // The first two items are added for every version; only the identity item depends on
            // the helper not reporting DM8 or newer.
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("T-SQL 到 PL/SQL")
                    .risk("HIGH")
                    .reason("达梦兼容 Oracle PL/SQL，T-SQL 过程体需整体改写（@变量 -> 声明段、#临时表 -> 全局临时表、TRY...CATCH -> EXCEPTION）")
                    .recommendation("两种语法差异较大；建议用「兼容性改写」生成初稿后人工复核，复杂过程考虑重构到应用层")
                    .build());
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("标识符大小写")
                    .risk("MEDIUM")
                    .reason("SQL Server 默认不区分大小写，达梦默认将未加引号标识符转为大写")
                    .recommendation("建库时确认 CASE_SENSITIVE 参数，或统一在应用侧使用大写标识符")
                    .build());
            if (!DbVersionHelper.isDM8OrNewer(targetVersion)) {
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("IDENTITY 自增列")
                        .risk("MEDIUM")
                        .reason("SQL Server IDENTITY 列在 DM7 无直接对应（DM8 才提供 IDENTITY 语法）")
                        .recommendation("DM7 下改用序列 + 触发器；或升级目标到 DM8")
                        .build());
            }
        }

        // === 源 MySQL -> DM(达梦，Oracle 兼容模式) ===
        if (srcIsMySqlFamily && tgtIsDm) {
            // dm8Plus is evaluated once and decides the risk and wording of the auto-increment
            // item; because of the short-circuit && below, the JSON catalog query is not run at
            // all when it is true.
            boolean dm8Plus = DbVersionHelper.isDM8OrNewer(targetVersion);
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("MySQL 语法到 DM (Oracle 兼容模式)")
                    .risk("HIGH")
                    .reason("达梦默认兼容 Oracle 语法：反引号标识符、LIMIT/OFFSET 分页、IFNULL、GROUP_CONCAT、INSERT ... ON DUPLICATE KEY UPDATE、DATE_FORMAT 均不可直接使用")
                    .recommendation("反引号 -> 双引号，LIMIT n -> ROWNUM 或 DM8 的 LIMIT 兼容语法，IFNULL -> NVL，GROUP_CONCAT -> WM_CONCAT/LISTAGG，ON DUPLICATE KEY -> MERGE INTO；可先用「兼容性改写」工具生成初稿")
                    .build());
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("标识符大小写")
                    .risk("HIGH")
                    .reason("Linux 下 MySQL 表名通常为小写，达梦默认把未加引号的标识符转为大写，迁移后应用按小写名访问会报「对象不存在」")
                    .recommendation("建库时设置 CASE_SENSITIVE=Y 保留原大小写，或统一改造应用侧标识符；该参数建库后不可更改，必须在建库前决定")
                    .build());
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("空字符串与 NULL 语义")
                    .risk("HIGH")
                    .reason("达梦沿用 Oracle 语义把 '' 视为 NULL，MySQL 视为有效值；NOT NULL 列存有空串会导入失败，且 col = '' 的查询条件在达梦恒为假")
                    .recommendation("迁移前把 '' 清洗为占位值或允许 NULL；SQL 中 col = '' 改为 col IS NULL")
                    .build());
            // Auto-increment detection reads the requested schema's column catalog; if that query
            // fails, the item is omitted rather than reported.
            if (hasAutoIncrementColumns(jdbc, database)) {
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("AUTO_INCREMENT 自增列")
                        .risk(dm8Plus ? "MEDIUM" : "HIGH")
                        .reason(dm8Plus
                                ? "检测到源库使用 AUTO_INCREMENT；DM8 提供 IDENTITY 语法可对应，但需确认起始值与步长的迁移"
                                : "检测到源库使用 AUTO_INCREMENT；DM7 无 IDENTITY 语法，只能用序列 + 触发器模拟")
                        .recommendation(dm8Plus
                                ? "改写为 IDENTITY(seed, increment)，迁移后核对当前最大值以免主键冲突"
                                : "为每个自增列建序列 + BEFORE INSERT 触发器；或升级目标到 DM8 直接用 IDENTITY")
                        .build());
            }
            if (!dm8Plus && hasJsonColumns(jdbc, database)) {
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("JSON 类型与函数")
                        .risk("HIGH")
                        .reason("检测到源库存在 JSON 列；DM7 无 JSON 数据类型，JSON_EXTRACT / JSON_CONTAINS 等函数也无对应实现")
                        .recommendation("升级目标到 DM8（提供 JSON 支持），或降级为 CLOB 并把 JSON 解析上移到应用层")
                        .build());
            }
        }

        // === 源 MySQL -> PG 系（人大金仓 / openGauss / GaussDB）===
        boolean tgtIsPgCompatible = tgtIsKingbase || tgt.equals("OPENGAUSS") || tgt.equals("GAUSSDB");
        // Three PG-compatible target types share one block and tgtName only changes the wording;
        // example: a target of "opengauss" upper-cases to OPENGAUSS and picks the second name. The
        // compatibility-mode and kernel-version items are added for KINGBASE targets only.
        if (srcIsMySqlFamily && tgtIsPgCompatible) {
            String tgtName = tgtIsKingbase ? "人大金仓"
                    : tgt.equals("OPENGAUSS") ? "openGauss" : "GaussDB";
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("MySQL 语法到 " + tgtName)
                    .risk("HIGH")
                    .reason("PostgreSQL 系不支持反引号标识符、IFNULL、GROUP_CONCAT、INSERT ... ON DUPLICATE KEY UPDATE、DATE_FORMAT 与隐式类型转换")
                    .recommendation("反引号 -> 双引号，IFNULL -> COALESCE，GROUP_CONCAT -> STRING_AGG，ON DUPLICATE KEY -> INSERT ... ON CONFLICT，并逐一检查依赖隐式转换的比较条件（PG 要求显式 CAST）")
                    .build());
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("排序规则与大小写敏感")
                    .risk("MEDIUM")
                    .reason("MySQL 默认 utf8mb4_general_ci 不区分大小写，" + tgtName + " 默认排序规则区分大小写，WHERE / ORDER BY / UNIQUE 结果都会变化")
                    .recommendation("需要不区分大小写时改用 CITEXT 扩展或统一 LOWER() 后比较并建函数索引；唯一约束受影响的列要先排查重复数据")
                    .build());
            if (hasAutoIncrementColumns(jdbc, database)) {
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("AUTO_INCREMENT 自增列")
                        .risk("MEDIUM")
                        .reason("检测到源库使用 AUTO_INCREMENT；" + tgtName + " 需改用 SERIAL/IDENTITY 或序列，二者的当前值不会随数据导入自动前进")
                        .recommendation("改为 GENERATED BY DEFAULT AS IDENTITY 或 SERIAL；导完数据后必须执行 setval() 把序列推到当前最大值，否则新增记录主键冲突")
                        .build());
            }
            if (tgtIsKingbase) {
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("金仓兼容模式选择")
                        .risk("MEDIUM")
                        .reason("KingbaseES 支持 PG 模式与 Oracle 模式，MySQL 迁移在两种模式下的改写目标不同")
                        .recommendation("MySQL 迁移建议选 PG 模式；该模式建库时确定，后续不可切换")
                        .build());
                // The nested kernel check uses the same negated helper condition as the SQL Server
                // block, so any target version the helper does not report as V8R6 or newer adds
                // the older-kernel item.
                if (!DbVersionHelper.isKingbaseV8R6OrNewer(targetVersion)) {
                    issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                            .objectType("VERSION_FEATURE")
                            .objectName("目标版本内核偏旧")
                            .risk("MEDIUM")
                            .reason("KingbaseES V8R3 基于 PostgreSQL 9.6，缺少声明式分区、INSERT ... ON CONFLICT 之后的增强与并行查询改进")
                            .recommendation("优先选用 V8R6 及以上；否则避免使用 PG 10+ 特性")
                            .build());
                }
            }
        }

        // === 源 Oracle -> DM(达梦) 的版本特性（12c+ 在 DM7 上的能力差距） ===
        if (src.equals("ORACLE") && tgtIsDm && DbVersionHelper.isOracle12cOrNewer(sourceVersion)
                && !DbVersionHelper.isDM8OrNewer(targetVersion)) {
            // This block needs an Oracle source that the helper reports as 12c or newer and a
            // target it does not report as DM8 or newer; inside, the identity query reads only the
            // connected user's tables, and the pagination item is added unconditionally.
            if (hasIdentityColumns(jdbc)) {
                issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType("VERSION_FEATURE")
                        .objectName("Identity 列")
                        .risk("MEDIUM")
                        .reason("检测到 Oracle 12c+ Identity 列，DM7 不支持该语法")
                        .recommendation("改用序列 + 触发器方式，或升级目标到 DM8")
                        .build());
            }
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("OFFSET/FETCH 分页")
                    .risk("MEDIUM")
                    .reason("Oracle 12c 的 OFFSET n ROWS FETCH NEXT m ROWS ONLY 在 DM7 支持不完整")
                    .recommendation("改写为 ROWNUM 嵌套子查询分页，或升级目标到 DM8")
                    .build());
        }

        // === 源 Oracle -> KingbaseES 的版本提示 ===
        if (src.equals("ORACLE") && tgtIsKingbase && !DbVersionHelper.isKingbaseV8R6OrNewer(targetVersion)) {
            // Added for an Oracle source whenever the helper does not report V8R6 or newer; unlike
            // the DM block, the source version plays no part.
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("目标版本内核偏旧")
                    .risk("MEDIUM")
                    .reason("KingbaseES V8R3 基于 PostgreSQL 9.6，Oracle 兼容层对 PL/SQL 包与集合类型的支持弱于 V8R6")
                    .recommendation("含 PACKAGE 的迁移优先选 V8R6 及以上")
                    .build());
        }

        // === 目标数据库版本未指定：提示用户选择版本以获得准确评估 ===
        boolean targetVersionSensitive = tgtIsOceanBaseMySql || tgtIsOceanBaseOracle || tgtIsDm || tgtIsKingbase;
        // Only the four version-sensitive target families get this reminder; a whitespace-only
        // version counts as missing, matching how assess stores it as null in the metadata.
        if (targetVersionSensitive && (targetVersion == null || targetVersion.isBlank())) {
            issues.add(MigrationAssessmentReportVO.ObjectIssue.builder()
                    .objectType("VERSION_FEATURE")
                    .objectName("未指定目标版本")
                    .risk("LOW")
                    .reason("未选择目标数据库版本，版本相关的兼容性差异（OceanBase 3.x/4.x、DM7/DM8、金仓 V8R3/V8R6）无法判定")
                    .recommendation("在评估表单中选择目标版本后重新评估，可获得更准确的风险清单")
                    .build());
        }

        return issues;
    }

    /** 扫描是否存在窗口函数（视图定义或例程定义中含 OVER / ROW_NUMBER / RANK 等） */
    private boolean hasWindowFunctions(JdbcTemplate jdbc, String database) {
        // Both queries upper-case the stored definition and match substrings, so any occurrence of
        // the text in a definition counts. The "RANK(" pattern also covers DENSE_RANK( and
        // PERCENT_RANK(, and both spacings of OVER are tried.
        String viewSql = """
            SELECT COUNT(*) FROM information_schema.VIEWS
            WHERE TABLE_SCHEMA = ?
              AND (UPPER(VIEW_DEFINITION) LIKE '%ROW_NUMBER%'
                   OR UPPER(VIEW_DEFINITION) LIKE '%RANK(%'
                   OR UPPER(VIEW_DEFINITION) LIKE '%DENSE_RANK%'
                   OR UPPER(VIEW_DEFINITION) LIKE '%LAG(%'
                   OR UPPER(VIEW_DEFINITION) LIKE '%LEAD(%'
                   OR UPPER(VIEW_DEFINITION) LIKE '%OVER (%'
                   OR UPPER(VIEW_DEFINITION) LIKE '%OVER(%')
            """;
        String routineSql = """
            SELECT COUNT(*) FROM information_schema.ROUTINES
            WHERE ROUTINE_SCHEMA = ?
              AND (UPPER(ROUTINE_DEFINITION) LIKE '%ROW_NUMBER%'
                   OR UPPER(ROUTINE_DEFINITION) LIKE '%RANK(%'
                   OR UPPER(ROUTINE_DEFINITION) LIKE '%DENSE_RANK%'
                   OR UPPER(ROUTINE_DEFINITION) LIKE '%LAG(%'
                   OR UPPER(ROUTINE_DEFINITION) LIKE '%LEAD(%'
                   OR UPPER(ROUTINE_DEFINITION) LIKE '%OVER (%'
                   OR UPPER(ROUTINE_DEFINITION) LIKE '%OVER(%')
            """;
        // The routine query runs only when no matching view was found, because || short-circuits;
        // a failure in either query counts as not found.
        return countGreaterThanZero(jdbc, viewSql, database)
                || countGreaterThanZero(jdbc, routineSql, database);
    }

    /**
     * A null count, zero or any exception all yield false; failures are logged only at debug
     * level, so a catalog the connected server lacks suppresses the related issue instead of
     * failing the assessment. args are bound to the ? placeholders in order.
     */
    private boolean countGreaterThanZero(JdbcTemplate jdbc, String sql, Object... args) {
        try {
            Integer count = jdbc.queryForObject(sql, Integer.class, args);
            return count != null && count > 0;
        } catch (Exception e) {
            // 元数据查询失败不阻塞评估，按"未检测到"处理
            log.debug("特性检测查询失败(忽略): {}", e.getMessage());
            return false;
        }
    }

    /** 扫描是否存在 AUTO_INCREMENT 自增列（仅 MySQL 系源库有此语法） */
    private boolean hasAutoIncrementColumns(JdbcTemplate jdbc, String database) {
        // One column in the schema whose EXTRA text contains auto_increment is enough to return
        // true.
        String sql = """
            SELECT COUNT(*) FROM information_schema.COLUMNS
            WHERE TABLE_SCHEMA = ? AND EXTRA LIKE '%auto_increment%'
            """;
        return countGreaterThanZero(jdbc, sql, database);
    }

    /** 扫描是否存在 JSON 类型列 */
    private boolean hasJsonColumns(JdbcTemplate jdbc, String database) {
        // DATA_TYPE is upper-cased before the comparison, so the result does not depend on the
        // letter case the catalog uses.
        String sql = """
            SELECT COUNT(*) FROM information_schema.COLUMNS
            WHERE TABLE_SCHEMA = ? AND UPPER(DATA_TYPE) = 'JSON'
            """;
        return countGreaterThanZero(jdbc, sql, database);
    }

    /** 检测 Oracle 源库是否使用 Identity 列（USER_TAB_COLUMNS.IDENTITY_COLUMN='YES'） */
    private boolean hasIdentityColumns(JdbcTemplate jdbc) {
        // Unlike countGreaterThanZero, failures are swallowed without any logging; a server whose
        // USER_TAB_COLUMNS has no IDENTITY_COLUMN returns false exactly as one with no identity
        // columns does.
        try {
            String sql = """
                SELECT COUNT(*) FROM USER_TAB_COLUMNS
                WHERE IDENTITY_COLUMN = 'YES'
                """;
            Integer count = jdbc.queryForObject(sql, Integer.class);
            return count != null && count > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 扫描所有表列的数据类型
     */
    private List<ColumnInfo> scanColumns(JdbcTemplate jdbc, String dbType, String database, ScanDiagnostics diagnostics) {
        // Unsupported or null types record a warning and return an empty list, so the report
        // states that an empty type section does not prove compatibility.
        if (!isColumnScanSupported(dbType)) {
            diagnostics.unsupported("暂不支持扫描 " + dbType + " 的列类型，类型兼容性结果为空不代表没有问题");
            return Collections.emptyList();
        }
        try {
            String sql = buildColumnScanSql(dbType);
            // MySQL 系与 PG 系的查询以占位符绑定库名
            Object[] args = sql.contains("?") ? new Object[]{database} : new Object[0];
            // Columns are read by their lower-case aliases, which every statement from
            // buildColumnScanSql provides, so this one mapper serves all dialects.
            return jdbc.query(sql, (rs, rowNum) -> {
                ColumnInfo info = new ColumnInfo();
                info.tableName = rs.getString("table_name");
                info.columnName = rs.getString("column_name");
                info.dataType = rs.getString("data_type");
                return info;
            }, args);
        } catch (Exception e) {
            log.warn("扫描列类型失败: {}", e.getMessage());
            // A failed query degrades only the type section: the warning carries the root-cause
            // text and the rest of the assessment continues with no columns.
            diagnostics.degraded("列类型", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    /**
     * Must accept exactly the types that buildColumnScanSql handles; a type accepted here but
     * missing there would run the fallback statement and return no columns without any warning.
     */
    private boolean isColumnScanSupported(String dbType) {
        if (dbType == null) {
            return false;
        }
        String upper = dbType.toUpperCase();
        return upper.equals("MYSQL") || upper.equals("MARIADB") || upper.equals("TIDB")
                || upper.equals("DORIS") || upper.equals("STARROCKS")
                || upper.equals("OCEANBASE") || upper.equals("PERCONA")
                || upper.equals("PERCONA SERVER FOR MYSQL") || upper.equals("POSTGRESQL")
                || upper.equals("OPENGAUSS") || upper.equals("GAUSSDB")
                || upper.equals("KINGBASE") || upper.equals("KINGBASE_ES")
                || upper.equals("COCKROACHDB") || upper.equals("ORACLE")
                || upper.equals("DM") || upper.equals("DAMENG")
                || upper.equals("OCEANBASE_ORACLE") || upper.equals("SQLSERVER");
    }

    /**
     * 构建列扫描 SQL
     */
    private String buildColumnScanSql(String dbType) {
        String upper = dbType.toUpperCase();

        if (upper.equals("MYSQL") || upper.equals("MARIADB") || upper.equals("TIDB")
                || upper.equals("DORIS") || upper.equals("STARROCKS") || upper.equals("OCEANBASE")
                || upper.equals("PERCONA") || upper.equals("PERCONA SERVER FOR MYSQL")) {
            // COLUMN_TYPE keeps length and modifiers, e.g. "int(11) unsigned", so the rules engine
            // sees the full text while normalizeType strips it for grouping; columns come in table
            // and ordinal order.
            return """
                SELECT TABLE_NAME as table_name, COLUMN_NAME as column_name,
                       COLUMN_TYPE as data_type
                FROM information_schema.COLUMNS
                WHERE TABLE_SCHEMA = ?
                ORDER BY TABLE_NAME, ORDINAL_POSITION
                """;
        } else if (upper.equals("POSTGRESQL") || upper.equals("OPENGAUSS") || upper.equals("GAUSSDB")
                || upper.equals("KINGBASE") || upper.equals("KINGBASE_ES")
                || upper.equals("COCKROACHDB")) {
            // Rebuilds a sized type name from udt_name, because information_schema keeps sizes in
            // separate columns; only the public schema of the catalog named in the request is
            // read. Integer types also report a precision, so int4 comes out as int4(32,0), which
            // normalizeType reduces to INT4.
            return """
                SELECT table_name, column_name,
                       CASE
                         WHEN character_maximum_length IS NOT NULL
                           THEN udt_name || '(' || character_maximum_length || ')'
                         WHEN numeric_precision IS NOT NULL
                           THEN udt_name || '(' || numeric_precision || ',' || numeric_scale || ')'
                         ELSE udt_name
                       END as data_type
                FROM information_schema.columns
                WHERE table_catalog = ? AND table_schema = 'public'
                ORDER BY table_name, ordinal_position
                """;
        } else if (upper.equals("ORACLE") || upper.equals("DM") || upper.equals("DAMENG")
                || upper.equals("OCEANBASE_ORACLE")) {
            // Length is appended only for the four character types, and precision only for NUMBER
            // with a declared precision. Example: NUMBER(10,2) stays NUMBER(10,2), a bare NUMBER
            // stays NUMBER, DATE gets no suffix. USER_TAB_COLUMNS limits the scan to the connected
            // user's tables.
            return """
                SELECT TABLE_NAME as table_name, COLUMN_NAME as column_name,
                       DATA_TYPE ||
                       CASE
                         WHEN DATA_TYPE IN ('VARCHAR2', 'NVARCHAR2', 'CHAR', 'NCHAR')
                           THEN '(' || DATA_LENGTH || ')'
                         WHEN DATA_TYPE = 'NUMBER' AND DATA_PRECISION IS NOT NULL
                           THEN '(' || DATA_PRECISION || ',' || DATA_SCALE || ')'
                         ELSE ''
                       END as data_type
                FROM USER_TAB_COLUMNS
                ORDER BY TABLE_NAME, COLUMN_ID
                """;
        } else if (upper.equals("SQLSERVER")) {
            // max_length is in bytes and -1 means MAX, so nvarchar and nchar lengths are halved to
            // characters: an nvarchar with max_length 100 becomes nvarchar(50). Only user tables
            // (type 'U') of the current database are read.
            return """
                SELECT t.name as table_name, c.name as column_name,
                       tp.name +
                       CASE
                         WHEN tp.name IN ('varchar', 'nvarchar', 'char', 'nchar')
                           THEN '(' + CASE
                                        WHEN c.max_length = -1 THEN 'MAX'
                                        WHEN tp.name IN ('nvarchar', 'nchar') THEN CAST(c.max_length / 2 as varchar)
                                        ELSE CAST(c.max_length as varchar)
                                      END + ')'
                         WHEN tp.name IN ('decimal', 'numeric')
                           THEN '(' + CAST(c.precision as varchar) + ',' + CAST(c.scale as varchar) + ')'
                         ELSE ''
                       END as data_type
                FROM sys.tables t
                JOIN sys.columns c ON t.object_id = c.object_id
                JOIN sys.types tp ON c.user_type_id = tp.user_type_id
                WHERE t.type = 'U'
                ORDER BY t.name, c.column_id
                """;
        }

        // Any type not matched above gets a statement that returns no rows, so the scan yields an
        // empty list instead of an error.
        return "SELECT '' as table_name, '' as column_name, '' as data_type WHERE 1=0";
    }

    /**
     * 分析类型兼容性
     *
     * 不仅使用基础类型映射，还交叉比对跨方言数据类型规则，
     * 并收集受影响的表/列列表，便于用户定位与修复。
     */
    private List<MigrationAssessmentReportVO.TypeIssue> analyzeTypeCompatibility(
            List<ColumnInfo> columns, String sourceDbType, String targetDbType) {

        // Every map is keyed by the normalized type, so varchar(20) and VARCHAR(255) share one
        // issue. mappings holds one helper result per key, countMap the full column total,
        // affectedColumns up to 50 samples in scan order, and affectedTables the distinct table
        // names.
        Map<String, TypeMappingHelper.TypeMappingResult> mappings = new HashMap<>();
        Map<String, Integer> countMap = new HashMap<>();
        Map<String, List<String>> affectedColumns = new LinkedHashMap<>();
        Map<String, Set<String>> affectedTables = new HashMap<>();
        // 跨方言规则：归一化类型 -> 风险等级 / 触发的规则说明
        Map<String, String> ruleRisk = new HashMap<>();
        // ruleRisk keeps the highest finding per key through higherRisk, and ruleMessages keeps
        // the distinct finding texts in first-seen order, since one type can trigger the same rule
        // on many columns.
        Map<String, Set<String>> ruleMessages = new LinkedHashMap<>();
        // 规则判定为 MEDIUM 及以上的列，展示时排在前面
        Map<String, List<String>> riskyColumns = new LinkedHashMap<>();

        for (ColumnInfo col : columns) {
            String sourceType = normalizeType(col.dataType);
            String key = sourceType;

            // The base mapping is computed once per normalized type; later columns of the same
            // type reuse the stored result.
            if (!mappings.containsKey(key)) {
                TypeMappingHelper.TypeMappingResult result =
                        TypeMappingHelper.mapType(sourceType, sourceDbType, targetDbType);
                mappings.put(key, result);
            }
            countMap.merge(key, 1, Integer::sum);
            List<String> samples = affectedColumns.computeIfAbsent(key, k -> new ArrayList<>());
            // Sampling stops at 50 per type, while countMap and affectedTables keep growing, so
            // truncation is later decided from the full count.
            if (samples.size() < 50) {
                samples.add(qualifiedColumn(col));
            }
            // A null table name is stored as an empty string and still counts as one table.
            affectedTables.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(col.tableName == null ? "" : col.tableName);

            // 交叉比对跨方言规则引擎，捕获基础映射表之外的方言差异
            List<MigrationTypeRules.TypeFinding> findings = MigrationTypeRules.evaluate(col.dataType, sourceDbType, targetDbType);
            // The rules engine gets the raw scanned text, not the normalized key, so
            // length-dependent rules can fire, yet results are merged under the key. Example:
            // varchar(100) and varchar(5000) share key VARCHAR, and a finding on only the second
            // still raises the VARCHAR issue.
            for (MigrationTypeRules.TypeFinding f : findings) {
                ruleMessages.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(f.getMessage());
                ruleRisk.merge(key, f.getRisk(), MigrationAssessmentServiceImpl::higherRisk);
            }
            // worst is the highest finding for this column alone, LOW when there are none; a
            // column at MEDIUM (rank 2) or above is also kept in riskyColumns, capped at 50, so it
            // is listed ahead of the others.
            String worst = findings.stream()
                    .map(MigrationTypeRules.TypeFinding::getRisk)
                    .reduce(MigrationAssessmentServiceImpl::higherRisk)
                    .orElse("LOW");
            if (RISK_RANK.getOrDefault(worst, 0) >= RISK_RANK.get("MEDIUM")) {
                List<String> risky = riskyColumns.computeIfAbsent(key, k -> new ArrayList<>());
                if (risky.size() < 50) {
                    risky.add(qualifiedColumn(col));
                }
            }
        }

        // Each normalized type yields at most one TypeIssue; its risk starts from the base warning
        // text and can only rise through rule findings.
        return mappings.entrySet().stream()
                .map(e -> {
                    String sourceType = e.getKey();
                    TypeMappingHelper.TypeMappingResult result = e.getValue();

                    String warning = result.getWarning();
                    String risk;
                    // Base risk is MEDIUM when the mapping warning mentions manual handling, ENUM
                    // or SET, and LOW for any other warning or none.
                    if (warning == null) {
                        risk = "LOW";
                    } else if (warning.contains("手动") || warning.contains("ENUM") || warning.contains("SET")) {
                        risk = "MEDIUM";
                    } else {
                        risk = "LOW";
                    }

                    // 合并跨方言规则引擎发现的额外方言差异（不覆盖基础映射告警，取更高风险）
                    Set<String> extra = ruleMessages.getOrDefault(sourceType, Set.of());
                    // Rule findings can raise the risk but never lower it, and their texts are
                    // appended after any base warning using '；' as separator.
                    if (!extra.isEmpty()) {
                        risk = higherRisk(risk, ruleRisk.getOrDefault(sourceType, "LOW"));
                        String merged = String.join("；", extra);
                        warning = (warning == null || warning.isBlank()) ? merged : warning + "；" + merged;
                    }

                    // sampleColumns starts with the risky columns and is topped up from the
                    // general samples, skipping duplicates, until it holds 50. truncated compares
                    // the full count with what is returned: 120 VARCHAR columns give 50 samples
                    // and true, 30 give 30 and false.
                    int total = countMap.get(sourceType);
                    // 优先看到风险较高的列，并限制返回量，避免大型库导致报告过重。
                    List<String> sampleColumns = new ArrayList<>(riskyColumns.getOrDefault(sourceType, List.of()));
                    for (String s : affectedColumns.getOrDefault(sourceType, List.of())) {
                        if (sampleColumns.size() >= 50) {
                            break;
                        }
                        if (!sampleColumns.contains(s)) {
                            sampleColumns.add(s);
                        }
                    }
                    // A null warning becomes '兼容', and the filter after the map drops exactly
                    // those entries, so types without any warning or finding never reach the
                    // report. The comparator is reversed as a whole, giving highest risk first and
                    // the largest count first within a risk: HIGH/3, then MEDIUM/200, then
                    // MEDIUM/40.
                    return MigrationAssessmentReportVO.TypeIssue.builder()
                            .sourceType(sourceType)
                            .targetType(result.getTargetType())
                            .risk(risk)
                            .warning(warning != null ? warning : "兼容")
                            .affectedCount(total)
                            .affectedTableCount(affectedTables.getOrDefault(sourceType, Set.of()).size())
                            .affectedColumns(List.copyOf(sampleColumns))
                            .truncated(total > sampleColumns.size())
                            .build();
                })
                .filter(issue -> issue.getWarning() != null && !issue.getWarning().equals("兼容"))
                .sorted(Comparator
                        .comparingInt((MigrationAssessmentReportVO.TypeIssue i) -> RISK_RANK.getOrDefault(i.getRisk(), 0))
                        .thenComparingInt(MigrationAssessmentReportVO.TypeIssue::getAffectedCount)
                        .reversed())
                .collect(Collectors.toList());
    }

    /**
     * Returns whichever string ranks higher; on a tie, including two unlisted strings both ranking
     * 0, the first argument wins. Example: LOW and MEDIUM gives MEDIUM.
     */
    private static String higherRisk(String a, String b) {
        return RISK_RANK.getOrDefault(a, 0) >= RISK_RANK.getOrDefault(b, 0) ? a : b;
    }

    /**
     * Null names become empty strings; with no table name only the column name is returned,
     * otherwise "table.column".
     */
    private String qualifiedColumn(ColumnInfo col) {
        String table = col.tableName == null ? "" : col.tableName;
        String column = col.columnName == null ? "" : col.columnName;
        return table.isEmpty() ? column : table + "." + column;
    }

    /**
     * 标准化数据类型（去除长度/精度）
     */
    private String normalizeType(String dataType) {
        // A null type groups under UNKNOWN. Example: "int(11) unsigned" upper-cases, loses "(11)"
        // and then " UNSIGNED", leaving INT. The greedy pattern removes everything from the first
        // '(' to the last ')', so "enum('a','b')" becomes ENUM.
        if (dataType == null) return "UNKNOWN";
        String type = dataType.toUpperCase();
        // 移除括号部分
        type = type.replaceAll("\\(.*\\)", "").trim();
        // 移除 UNSIGNED 等修饰符
        type = type.replaceAll("\\s+UNSIGNED", "").replaceAll("\\s+SIGNED", "").trim();
        return type;
    }

    /**
     * 扫描数据库对象
     */
    private List<MigrationAssessmentReportVO.ObjectIssue> scanObjects(
            JdbcTemplate jdbc, String sourceDbType, String targetDbType, String database, ScanDiagnostics diagnostics) {

        List<MigrationAssessmentReportVO.ObjectIssue> issues = new ArrayList<>();

        // The source type must be non-null here, as it is upper-cased without a guard. Each
        // scanner in a family runs independently, so one failing query adds its own warning while
        // the others still contribute. Some types the column scan supports, such as TIDB or
        // GAUSSDB, land in the unsupported branch.
        String upper = sourceDbType.toUpperCase();

        if (upper.equals("ORACLE") || upper.equals("DM") || upper.equals("DAMENG")
                || upper.equals("OCEANBASE_ORACLE")) {
            issues.addAll(scanOracleProcedures(jdbc, targetDbType, diagnostics));
            issues.addAll(scanOracleTriggers(jdbc, targetDbType, diagnostics));
            issues.addAll(scanOracleSequences(jdbc, targetDbType, diagnostics));
        } else if (upper.equals("MYSQL") || upper.equals("MARIADB") || upper.equals("PERCONA")
                || upper.equals("PERCONA SERVER FOR MYSQL")) {
            issues.addAll(scanMySQLRoutines(jdbc, database, targetDbType, diagnostics));
            issues.addAll(scanMySQLTriggers(jdbc, database, targetDbType, diagnostics));
        } else if (upper.equals("POSTGRESQL") || upper.equals("OPENGAUSS") || upper.equals("KINGBASE")
                || upper.equals("KINGBASE_ES")) {
            issues.addAll(scanPgFunctions(jdbc, targetDbType, diagnostics));
            issues.addAll(scanPgTriggers(jdbc, targetDbType, diagnostics));
        } else if (upper.equals("SQLSERVER")) {
            issues.addAll(scanSqlServerProcedures(jdbc, targetDbType, diagnostics));
            issues.addAll(scanSqlServerTriggers(jdbc, targetDbType, diagnostics));
        } else {
            diagnostics.unsupported("暂不支持扫描 " + sourceDbType + " 的存储过程/触发器/序列，对象兼容性结果为空不代表没有问题");
        }

        return issues;
    }

    private List<MigrationAssessmentReportVO.ObjectIssue> scanOracleProcedures(JdbcTemplate jdbc, String targetDbType, ScanDiagnostics diagnostics) {
        try {
            String sql = """
                SELECT OBJECT_NAME, OBJECT_TYPE
                FROM USER_OBJECTS
                WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION', 'PACKAGE', 'PACKAGE BODY')
                ORDER BY OBJECT_NAME
                """;

            // The target check runs for each row; for Oracle-style targets every row maps to null
            // and the filter after the query drops it, so nothing is reported but the catalog is
            // still read. PACKAGE and PACKAGE BODY are HIGH and the rest MEDIUM; only PACKAGE gets
            // the split-into-routines advice, the body gets the generic rewrite text.
            return jdbc.query(sql, (RowMapper<MigrationAssessmentReportVO.ObjectIssue>) (rs, rowNum) -> {
                String name = rs.getString("OBJECT_NAME");
                String type = rs.getString("OBJECT_TYPE");
                boolean isOracleTarget = targetDbType.toUpperCase().matches("ORACLE|DM|DAMENG|OCEANBASE_ORACLE");

                if (isOracleTarget) return null;

                String risk = (type.equals("PACKAGE") || type.equals("PACKAGE BODY")) ? "HIGH" : "MEDIUM";
                String reason = type.equals("PACKAGE") ? "目标库不支持 Package" : "PL/SQL 语法需改写";
                String recommendation = type.equals("PACKAGE") ? "拆分为独立存储过程/函数" : "人工检查语法差异，使用 AI 辅助改写";

                return MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType(type)
                        .objectName(name)
                        .risk(risk)
                        .reason(reason)
                        .recommendation(recommendation)
                        .build();
            }).stream().filter(Objects::nonNull).toList();
        } catch (Exception e) {
            log.warn("扫描 Oracle 存储过程失败: {}", e.getMessage());
            diagnostics.degraded("Oracle 存储过程/函数", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    private List<MigrationAssessmentReportVO.ObjectIssue> scanOracleTriggers(JdbcTemplate jdbc, String targetDbType, ScanDiagnostics diagnostics) {
        try {
            String sql = "SELECT TRIGGER_NAME FROM USER_TRIGGERS";
            List<String> triggers = jdbc.queryForList(sql, String.class);

            // Triggers are always listed: matching targets get a LOW entry instead of being
            // dropped, and those LOW rows still count as rewrite objects for the overall risk and
            // add a day each in estimateEffort.
            boolean isOracleTarget = targetDbType.toUpperCase().matches("ORACLE|DM|DAMENG|OCEANBASE_ORACLE");

            return triggers.stream()
                    .map(name -> MigrationAssessmentReportVO.ObjectIssue.builder()
                            .objectType("TRIGGER")
                            .objectName(name)
                            .risk(isOracleTarget ? "LOW" : "MEDIUM")
                            .reason(isOracleTarget ? "语法兼容" : "触发器语法差异")
                            .recommendation(isOracleTarget ? "直接迁移" : "人工检查触发器体")
                            .build())
                    .toList();
        } catch (Exception e) {
            log.warn("扫描 Oracle 触发器失败: {}", e.getMessage());
            diagnostics.degraded("Oracle 触发器", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    private List<MigrationAssessmentReportVO.ObjectIssue> scanOracleSequences(JdbcTemplate jdbc, String targetDbType, ScanDiagnostics diagnostics) {
        try {
            String sql = "SELECT SEQUENCE_NAME FROM USER_SEQUENCES";
            List<String> sequences = jdbc.queryForList(sql, String.class);

            String upper = targetDbType.toUpperCase();
            // Sequence support is decided by a fixed list of target types: a match gives LOW, any
            // other target MEDIUM. SEQUENCE entries add no days in estimateEffort.
            boolean supportsSequence = upper.matches("ORACLE|DM|DAMENG|OCEANBASE_ORACLE|POSTGRESQL|OPENGAUSS|KINGBASE|KINGBASE_ES|GAUSSDB");

            return sequences.stream()
                    .map(name -> MigrationAssessmentReportVO.ObjectIssue.builder()
                            .objectType("SEQUENCE")
                            .objectName(name)
                            .risk(supportsSequence ? "LOW" : "MEDIUM")
                            .reason(supportsSequence ? "目标库支持序列" : "目标库不支持序列")
                            .recommendation(supportsSequence ? "直接迁移" : "改用 AUTO_INCREMENT 或触发器")
                            .build())
                    .toList();
        } catch (Exception e) {
            log.warn("扫描 Oracle 序列失败: {}", e.getMessage());
            diagnostics.degraded("Oracle 序列", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    private List<MigrationAssessmentReportVO.ObjectIssue> scanMySQLRoutines(JdbcTemplate jdbc, String database, String targetDbType, ScanDiagnostics diagnostics) {
        try {
            String sql = """
                SELECT ROUTINE_NAME, ROUTINE_TYPE
                FROM information_schema.ROUTINES
                WHERE ROUTINE_SCHEMA = ?
                """;

            return jdbc.query(sql, (RowMapper<MigrationAssessmentReportVO.ObjectIssue>) (rs, rowNum) -> {
                String name = rs.getString("ROUTINE_NAME");
                String type = rs.getString("ROUTINE_TYPE");
                // matches requires the whole upper-cased target to equal one alternative.
                // MySQL-style targets drop every row; any other target gets one MEDIUM issue per
                // routine, typed from ROUTINE_TYPE as PROCEDURE or FUNCTION.
                boolean isMySQLTarget = targetDbType.toUpperCase().matches("MYSQL|MARIADB|TIDB|OCEANBASE|DORIS|STARROCKS");

                if (isMySQLTarget) return null;

                return MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType(type)
                        .objectName(name)
                        .risk("MEDIUM")
                        .reason("存储过程语法差异")
                        .recommendation("人工检查 MySQL 特有语法")
                        .build();
            }, database).stream().filter(Objects::nonNull).toList();
        } catch (Exception e) {
            log.warn("扫描 MySQL 存储过程失败: {}", e.getMessage());
            diagnostics.degraded("MySQL 存储过程/函数", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    private List<MigrationAssessmentReportVO.ObjectIssue> scanMySQLTriggers(JdbcTemplate jdbc, String database, String targetDbType, ScanDiagnostics diagnostics) {
        try {
            String sql = "SELECT TRIGGER_NAME FROM information_schema.TRIGGERS WHERE TRIGGER_SCHEMA = ?";
            List<String> triggers = jdbc.queryForList(sql, String.class, database);

            // This list lacks DORIS and STARROCKS, which the routine scan has, so for those
            // targets routines are dropped while triggers are reported at MEDIUM.
            boolean isMySQLTarget = targetDbType.toUpperCase().matches("MYSQL|MARIADB|TIDB|OCEANBASE");

            return triggers.stream()
                    .map(name -> MigrationAssessmentReportVO.ObjectIssue.builder()
                            .objectType("TRIGGER")
                            .objectName(name)
                            .risk(isMySQLTarget ? "LOW" : "MEDIUM")
                            .reason(isMySQLTarget ? "语法兼容" : "触发器语法差异")
                            .recommendation(isMySQLTarget ? "直接迁移" : "人工检查")
                            .build())
                    .toList();
        } catch (Exception e) {
            log.warn("扫描 MySQL 触发器失败: {}", e.getMessage());
            diagnostics.degraded("MySQL 触发器", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    private List<MigrationAssessmentReportVO.ObjectIssue> scanPgFunctions(JdbcTemplate jdbc, String targetDbType, ScanDiagnostics diagnostics) {
        try {
            String sql = """
                SELECT proname, prokind
                FROM pg_proc p
                JOIN pg_namespace n ON p.pronamespace = n.oid
                WHERE n.nspname = 'public'
                """;

            // Reads the public schema only; prokind 'p' maps to PROCEDURE and every other kind,
            // aggregates included, to FUNCTION. On servers whose pg_proc has no prokind column the
            // query fails and the scan degrades to a warning.
            return jdbc.query(sql, (RowMapper<MigrationAssessmentReportVO.ObjectIssue>) (rs, rowNum) -> {
                String name = rs.getString("proname");
                String kind = rs.getString("prokind");
                String type = kind.equals("p") ? "PROCEDURE" : "FUNCTION";
                boolean isPgTarget = targetDbType.toUpperCase().matches("POSTGRESQL|OPENGAUSS|KINGBASE|KINGBASE_ES|GAUSSDB|COCKROACHDB");

                if (isPgTarget) return null;

                return MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType(type)
                        .objectName(name)
                        .risk("MEDIUM")
                        .reason("PostgreSQL 函数语法差异")
                        .recommendation("人工检查 PL/pgSQL 语法")
                        .build();
            }).stream().filter(Objects::nonNull).toList();
        } catch (Exception e) {
            log.warn("扫描 PostgreSQL 函数失败: {}", e.getMessage());
            diagnostics.degraded("PostgreSQL 函数", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    private List<MigrationAssessmentReportVO.ObjectIssue> scanPgTriggers(JdbcTemplate jdbc, String targetDbType, ScanDiagnostics diagnostics) {
        try {
            // tgisinternal = false excludes triggers the server creates for constraints; triggers
            // of every schema are read, unlike the function scan. COCKROACHDB counts as a matching
            // target for functions but not here.
            String sql = "SELECT tgname FROM pg_trigger WHERE tgisinternal = false";
            List<String> triggers = jdbc.queryForList(sql, String.class);

            boolean isPgTarget = targetDbType.toUpperCase().matches("POSTGRESQL|OPENGAUSS|KINGBASE|KINGBASE_ES|GAUSSDB");

            return triggers.stream()
                    .map(name -> MigrationAssessmentReportVO.ObjectIssue.builder()
                            .objectType("TRIGGER")
                            .objectName(name)
                            .risk(isPgTarget ? "LOW" : "MEDIUM")
                            .reason(isPgTarget ? "语法兼容" : "触发器语法差异")
                            .recommendation(isPgTarget ? "直接迁移" : "人工检查")
                            .build())
                    .toList();
        } catch (Exception e) {
            log.warn("扫描 PostgreSQL 触发器失败: {}", e.getMessage());
            diagnostics.degraded("PostgreSQL 触发器", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    private List<MigrationAssessmentReportVO.ObjectIssue> scanSqlServerProcedures(JdbcTemplate jdbc, String targetDbType, ScanDiagnostics diagnostics) {
        try {
            // P, FN, IF and TF cover procedures and scalar, inline and multi-statement
            // table-valued functions; type_desc, e.g. SQL_STORED_PROCEDURE, becomes the objectType
            // that estimateEffort matches on PROCEDURE or FUNCTION.
            String sql = """
                SELECT name, type_desc
                FROM sys.objects
                WHERE type IN ('P', 'FN', 'IF', 'TF')
                """;

            return jdbc.query(sql, (RowMapper<MigrationAssessmentReportVO.ObjectIssue>) (rs, rowNum) -> {
                String name = rs.getString("name");
                String typeDesc = rs.getString("type_desc");
                boolean isSqlServerTarget = targetDbType.toUpperCase().equals("SQLSERVER");

                if (isSqlServerTarget) return null;

                return MigrationAssessmentReportVO.ObjectIssue.builder()
                        .objectType(typeDesc)
                        .objectName(name)
                        .risk("MEDIUM")
                        .reason("T-SQL 语法差异")
                        .recommendation("人工检查 SQL Server 特有语法")
                        .build();
            }).stream().filter(Objects::nonNull).toList();
        } catch (Exception e) {
            log.warn("扫描 SQL Server 存储过程失败: {}", e.getMessage());
            diagnostics.degraded("SQL Server 存储过程/函数", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    private List<MigrationAssessmentReportVO.ObjectIssue> scanSqlServerTriggers(JdbcTemplate jdbc, String targetDbType, ScanDiagnostics diagnostics) {
        try {
            // Disabled triggers are excluded here, while the other trigger scans list every
            // trigger they find.
            String sql = "SELECT name FROM sys.triggers WHERE is_disabled = 0";
            List<String> triggers = jdbc.queryForList(sql, String.class);

            boolean isSqlServerTarget = targetDbType.toUpperCase().equals("SQLSERVER");

            return triggers.stream()
                    .map(name -> MigrationAssessmentReportVO.ObjectIssue.builder()
                            .objectType("TRIGGER")
                            .objectName(name)
                            .risk(isSqlServerTarget ? "LOW" : "MEDIUM")
                            .reason(isSqlServerTarget ? "语法兼容" : "触发器语法差异")
                            .recommendation(isSqlServerTarget ? "直接迁移" : "人工检查")
                            .build())
                    .toList();
        } catch (Exception e) {
            log.warn("扫描 SQL Server 触发器失败: {}", e.getMessage());
            diagnostics.degraded("SQL Server 触发器", rootCauseMessage(e));
            return Collections.emptyList();
        }
    }

    /**
     * 计算总体风险等级
     *
     * <p>实扫证据（类型兼容性 + 具体对象问题）与版本能力差异（category=VERSION_FEATURE）
     * 分开计数后综合评级。</p>
     */
    private String calculateOverallRisk(
            List<MigrationAssessmentReportVO.TypeIssue> typeIssues,
            List<MigrationAssessmentReportVO.ObjectIssue> objectIssues) {

        // Evidence counts all type issues plus OBJECT items; version counts hold only
        // VERSION_FEATURE items, and the rules below apply first match wins. Example: one HIGH
        // type issue and two MEDIUM version items give HIGH; three MEDIUM type issues plus two
        // MEDIUM version items reach 5 and give MEDIUM.
        List<String> evidenceRisks = new ArrayList<>();
        typeIssues.forEach(t -> evidenceRisks.add(t.getRisk()));
        objectIssues.stream()
                .filter(o -> !"VERSION_FEATURE".equals(o.getCategory()))
                .forEach(o -> evidenceRisks.add(o.getRisk()));

        // 版本相关的能力差异单独计数
        List<String> versionRisks = objectIssues.stream()
                .filter(o -> "VERSION_FEATURE".equals(o.getCategory()))
                .map(MigrationAssessmentReportVO.ObjectIssue::getRisk)
                .toList();

        long evidenceHigh = evidenceRisks.stream().filter(r -> "HIGH".equals(r) || "CRITICAL".equals(r)).count();
        long evidenceMedium = evidenceRisks.stream().filter(r -> "MEDIUM".equals(r)).count();

        long versionHigh = versionRisks.stream().filter(r -> "HIGH".equals(r) || "CRITICAL".equals(r)).count();
        long versionMedium = versionRisks.stream().filter(r -> "MEDIUM".equals(r)).count();

        // Counts every OBJECT item whatever its own risk, so LOW triggers also count toward the
        // threshold.
        long rewriteObjects = objectIssues.stream()
                .filter(o -> !"VERSION_FEATURE".equals(o.getCategory()))
                .count();

        // Three HIGH or CRITICAL evidence items suffice on their own; a version HIGH gives
        // CRITICAL only together with at least 10 rewrite objects, e.g. one version HIGH and 12
        // scanned triggers.
        if (evidenceHigh >= 3) return "CRITICAL";
        // 真实多对象重构量是风险来源，但必须证据足够，避免“仅若干 MEDIUM 对象 > 10”误判。
        if (versionHigh >= 1 && rewriteObjects >= REWRITE_OBJECTS_CRITICAL_THRESHOLD) return "CRITICAL";
        if (evidenceHigh >= 1 || versionHigh >= 1) return "HIGH";
        // Fewer than five MEDIUM items in total still rate LOW, the same as having none at all.
        if (evidenceMedium + versionMedium >= 5) return "MEDIUM";
        if (evidenceMedium >= 1 || versionMedium >= 1) return "LOW";
        return "LOW";
    }

    /** 重构对象数量达到该阈值才会触发 CRITICAL，需要与版本特性类 HIGH 同时满足。 */
    static final int REWRITE_OBJECTS_CRITICAL_THRESHOLD = 10;

    /**
     * 估算迁移工作量
     */
    private String estimateEffort(
            List<MigrationAssessmentReportVO.TypeIssue> typeIssues,
            List<MigrationAssessmentReportVO.ObjectIssue> objectIssues) {

        int days = 0;

        for (MigrationAssessmentReportVO.TypeIssue issue : typeIssues) {
            if (issue.getRisk().equals("HIGH")) {
                // Integer division: 45 HIGH columns give 45/20 = 2 days and 10 give max(1, 0) = 1;
                // MEDIUM uses 50 columns per day, so 120 give 2. Only HIGH and MEDIUM type issues
                // add days.
                days += Math.max(1, issue.getAffectedCount() / 20);
            } else if (issue.getRisk().equals("MEDIUM")) {
                days += Math.max(1, issue.getAffectedCount() / 50);
            }
        }

        for (MigrationAssessmentReportVO.ObjectIssue issue : objectIssues) {
            if ("VERSION_FEATURE".equals(issue.getCategory())) {
                // 版本能力项按风险等级计人天
                if ("HIGH".equals(issue.getRisk()) || "CRITICAL".equals(issue.getRisk())) days += 2;
                else if ("MEDIUM".equals(issue.getRisk())) days += 1;
                continue;
            }
            // Object days depend on objectType text, not risk: any type containing PACKAGE,
            // PACKAGE BODY included, adds 2; types containing PROCEDURE or FUNCTION, such as
            // SQL_SCALAR_FUNCTION, add 1; TRIGGER adds 1; SEQUENCE and others add nothing.
            if (issue.getObjectType().contains("PACKAGE")) {
                days += 2;
            } else if (issue.getObjectType().matches(".*(PROCEDURE|FUNCTION).*")) {
                days += 1;
            } else if (issue.getObjectType().equals("TRIGGER")) {
                days += 1;
            }
        }

        // Example: one PACKAGE (2), three triggers (3), one HIGH version item (2) and a HIGH type
        // issue on 45 columns (2) total 9, giving "6-10 人天"; totals above 10 are shown as the
        // exact number.
        if (days == 0) return "< 1 人天";
        if (days <= 2) return "1-2 人天";
        if (days <= 5) return "3-5 人天";
        if (days <= 10) return "6-10 人天";
        return days + " 人天";
    }

    /**
     * 生成改进建议
     *
     * <p>版本特性项单独给出"能力确认"建议，不与"逐个改写对象"的建议混在一起。</p>
     */
    private List<MigrationAssessmentReportVO.Recommendation> generateRecommendations(
            List<MigrationAssessmentReportVO.TypeIssue> typeIssues,
            List<MigrationAssessmentReportVO.ObjectIssue> objectIssues,
            String sourceDbType, String targetDbType) {

        List<MigrationAssessmentReportVO.Recommendation> recs = new ArrayList<>();

        // Recommendations come in a fixed order: high-risk objects, version capability,
        // medium-risk objects, type mappings, then the post-migration check, which is always
        // added, so the list is never empty. LOW objects get no recommendation of their own.
        List<MigrationAssessmentReportVO.ObjectIssue> realObjects = objectIssues.stream()
                .filter(o -> !"VERSION_FEATURE".equals(o.getCategory()))
                .toList();
        List<MigrationAssessmentReportVO.ObjectIssue> versionFeatures = objectIssues.stream()
                .filter(o -> "VERSION_FEATURE".equals(o.getCategory()))
                .toList();

        // Among the scanners shown, only package and package-body rows are HIGH, so this group
        // holds those rows.
        List<MigrationAssessmentReportVO.ObjectIssue> highRiskObjects = realObjects.stream()
                .filter(o -> "HIGH".equals(o.getRisk()) || "CRITICAL".equals(o.getRisk()))
                .toList();

        if (!highRiskObjects.isEmpty()) {
            recs.add(MigrationAssessmentReportVO.Recommendation.builder()
                    .priority("P0")
                    .title("高风险对象改写")
                    .detail(String.format("%d 个对象无法自动迁移，需人工改写或 AI 辅助改写后逐个验证：%s",
                            highRiskObjects.size(), summarizeObjectTypes(highRiskObjects)))
                    .relatedItems(describeObjects(highRiskObjects))
                    .targetSection("objects")
                    .build());
        }

        if (!versionFeatures.isEmpty()) {
            // 已知 HIGH 风险（如缺窗口函数）比"建议在目标环境实测"更紧急，按优先级分流
            List<MigrationAssessmentReportVO.ObjectIssue> highVersionFeatures = versionFeatures.stream()
                    .filter(o -> "HIGH".equals(o.getRisk()) || "CRITICAL".equals(o.getRisk()))
                    .toList();
            // One HIGH or CRITICAL version item raises the whole capability recommendation to P0
            // and switches its advice; relatedItems lists the distinct non-null reasons rather
            // than object names.
            boolean blocking = !highVersionFeatures.isEmpty();
            recs.add(MigrationAssessmentReportVO.Recommendation.builder()
                    .priority(blocking ? "P0" : "P1")
                    .title("目标库版本能力确认")
                    .detail(String.format("%d 项能力差异来自目标库版本而非具体对象，%s",
                            versionFeatures.size(),
                            blocking ? "建议先确认目标库版本或升级版本，再评估改写量" : "建议在目标环境实测确认"))
                    .relatedItems(versionFeatures.stream()
                            .map(MigrationAssessmentReportVO.ObjectIssue::getReason)
                            .filter(Objects::nonNull)
                            .distinct()
                            .toList())
                    .targetSection("objects")
                    .build());
        }

        List<MigrationAssessmentReportVO.ObjectIssue> mediumRiskObjects = realObjects.stream()
                .filter(o -> "MEDIUM".equals(o.getRisk()))
                .toList();
        if (!mediumRiskObjects.isEmpty()) {
            recs.add(MigrationAssessmentReportVO.Recommendation.builder()
                    .priority("P1")
                    .title("对象语法检查与测试")
                    .detail(String.format("%d 个对象语法大体兼容但存在方言差异，需逐个语法检查并回归测试：%s",
                            mediumRiskObjects.size(), summarizeObjectTypes(mediumRiskObjects)))
                    .relatedItems(describeObjects(mediumRiskObjects))
                    .targetSection("objects")
                    .build());
        }

        List<MigrationAssessmentReportVO.TypeIssue> typeWarnings = typeIssues.stream()
                .filter(t -> t.getWarning() != null && !t.getWarning().equals("兼容"))
                .toList();
        if (!typeWarnings.isEmpty()) {
            // A null affectedCount counts as 0. Example: VARCHAR2 on 30 columns and NUMBER on 12
            // give a detail counting 2 source types and 42 columns, with one "source → target"
            // item per type.
            int affectedColumns = typeWarnings.stream()
                    .mapToInt(t -> t.getAffectedCount() == null ? 0 : t.getAffectedCount())
                    .sum();
            recs.add(MigrationAssessmentReportVO.Recommendation.builder()
                    .priority("P1")
                    .title("数据类型映射确认")
                    .detail(String.format("%d 种源类型需转换，共影响 %d 列，建议执行 DDL 前人工确认映射与精度",
                            typeWarnings.size(), affectedColumns))
                    .relatedItems(typeWarnings.stream()
                            .map(t -> t.getSourceType() + " → " + t.getTargetType())
                            .toList())
                    .targetSection("types")
                    .build());
        }

        // Added unconditionally with no related items; its "none" section marks that it links to
        // no part of the report.
        recs.add(MigrationAssessmentReportVO.Recommendation.builder()
                .priority("P2")
                .title("迁移后一致性校验")
                .detail("使用数据对比工具进行行级校验，确保数据完整性")
                .relatedItems(List.of())
                .targetSection("none")
                .build());

        return recs;
    }

    /** 按对象类型汇总数量，如 "PACKAGE 2 个, TRIGGER 3 个"。 */
    private String summarizeObjectTypes(List<MigrationAssessmentReportVO.ObjectIssue> issues) {
        // LinkedHashMap keeps first-appearance order, so the summary follows scan order; null
        // types count under UNKNOWN. Example: TRIGGER, PACKAGE, TRIGGER gives "TRIGGER 2 个,
        // PACKAGE 1 个".
        Map<String, Long> byType = new LinkedHashMap<>();
        for (MigrationAssessmentReportVO.ObjectIssue issue : issues) {
            String type = issue.getObjectType() == null ? "UNKNOWN" : issue.getObjectType();
            byType.merge(type, 1L, Long::sum);
        }
        return byType.entrySet().stream()
                .map(e -> e.getKey() + " " + e.getValue() + " 个")
                .collect(Collectors.joining(", "));
    }

    /** 把对象问题映射为可操作的对象名字，供整改详情"关联项"逐条展示。 */
    private List<String> describeObjects(List<MigrationAssessmentReportVO.ObjectIssue> issues) {
        // Produces "TYPE: NAME"; a null type drops the prefix and a null name leaves only the
        // prefix, e.g. "TRIGGER: ".
        return issues.stream()
                .map(o -> (o.getObjectType() == null ? "" : o.getObjectType() + ": ")
                        + (o.getObjectName() == null ? "" : o.getObjectName()))
                .toList();
    }

    /**
     * Mutable row holder filled by the column-scan mapper; any field may be null, which
     * normalizeType, qualifiedColumn and the table-set logic each handle.
     */
    private static class ColumnInfo {
        String tableName;
        String columnName;
        String dataType;
    }

    /**
     * Created fresh in each assess call and passed down to every scanner, so its plain list is
     * never shared between calls. degraded prefixes the scope to the failure reason, while
     * unsupported stores the given text as it is.
     */
    private static class ScanDiagnostics {
        final List<String> warnings = new ArrayList<>();

        void degraded(String scope, String reason) {
            warnings.add(scope + "扫描失败，该部分结果不完整: " + reason);
        }

        void unsupported(String scope) {
            warnings.add(scope);
        }
    }
}
