/*
 * Searches SQL execution history for schema changes. Successful rows that match the query filters
 * and a coarse keyword match are loaded, newest first. Each row is then parsed with anchored
 * regexes into a DDL type, object type and object name, and rows that do not start with a DDL
 * keyword are dropped. Survivors are filtered by the requested DDL type, turned into view objects
 * with a data-source name and a risk rating, and paged in memory. The total is therefore the count
 * of recognized DDL rows, not of database rows.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.dto.SchemaChangeDdlHistoryQueryDTO;
import com.elravik.entity.DataSource;
import com.elravik.entity.SqlHistory;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.mapper.SqlHistoryMapper;
import com.elravik.service.SchemaChangeDdlHistoryService;
import com.elravik.vo.PageResult;
import com.elravik.vo.SchemaChangeDdlHistoryVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 结构变更轨迹查询：从 SQL 执行历史中解析 DDL。
 */
@Service
@RequiredArgsConstructor
public class SchemaChangeDdlHistoryServiceImpl implements SchemaChangeDdlHistoryService {

    private static final Pattern LEADING_COMMENTS = Pattern.compile("^(\\s*(--[^\\n]*\\n|/\\*[\\s\\S]*?\\*/))*\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern DDL_PREFIX = Pattern.compile("^\\s*(CREATE|ALTER|DROP|TRUNCATE|RENAME)\\s+", Pattern.CASE_INSENSITIVE);
    /**
     * The name is the shortest text up to whitespace, `(` or the end. For example, "CREATE TABLE
     * IF NOT EXISTS `db`.`t` (id int)" gives type TABLE and raw name "`db`.`t`".
     */
    private static final Pattern CREATE_PATTERN = Pattern.compile("^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:TEMPORARY\\s+)?(TABLE|INDEX|UNIQUE\\s+INDEX|VIEW|DATABASE|SCHEMA|PROCEDURE|FUNCTION|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(.+?)(?:\\s|\\(|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ALTER_PATTERN = Pattern.compile("^\\s*ALTER\\s+(TABLE|DATABASE|SCHEMA|VIEW)\\s+(?:IF\\s+EXISTS\\s+)?(.+?)(?:\\s|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DROP_PATTERN = Pattern.compile("^\\s*DROP\\s+(TABLE|INDEX|VIEW|DATABASE|SCHEMA|PROCEDURE|FUNCTION|TRIGGER)\\s+(?:IF\\s+EXISTS\\s+)?(.+?)(?:\\s|;|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TRUNCATE_PATTERN = Pattern.compile("^\\s*TRUNCATE\\s+(?:TABLE\\s+)?(.+?)(?:\\s|;|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Only `RENAME TABLE` is recognized; any other RENAME statement passes the prefix check but is
     * reported as unparsed.
     */
    private static final Pattern RENAME_PATTERN = Pattern.compile("^\\s*RENAME\\s+TABLE\\s+(.+?)\\s+TO\\s+(.+?)(?:\\s|;|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final SqlHistoryMapper sqlHistoryMapper;
    private final DataSourceMapper dataSourceMapper;

    @Override
    public PageResult<SchemaChangeDdlHistoryVO> searchHistory(SchemaChangeDdlHistoryQueryDTO query) {
        // Page defaults to 1. Page size defaults to 20 and is capped at 100, so page 0 becomes 1
        // and a size of 500 becomes 100.
        int page = query.getPage() == null || query.getPage() < 1 ? 1 : query.getPage();
        int pageSize = query.getPageSize() == null || query.getPageSize() < 1 ? 20 : Math.min(query.getPageSize(), 100);

        LambdaQueryWrapper<SqlHistory> wrapper = baseWrapper(query).orderByDesc(SqlHistory::getCreateTime);
        // Every matching row is loaded, because the total and paging can only be known after
        // parsing.
        List<SqlHistory> candidates = sqlHistoryMapper.selectList(wrapper);

        // An empty value means no filter. Otherwise it is compared with the upper-case DDL type,
        // so "create" matches CREATE rows.
        String requiredType = normalize(query.getDdlType());
        List<SchemaChangeDdlHistoryVO> all = new ArrayList<>();
        for (SqlHistory history : candidates) {
            DdlInfo info = parseDdl(history.getSqlContent());
            if (info == null) {
                continue;
            }
            if (StringUtils.hasText(requiredType) && !requiredType.equals(info.ddlType())) {
                continue;
            }
            all.add(toVO(history, info));
        }

        long total = all.size();
        // `from` is clamped so a page past the end gives an empty list. With 45 rows, page 3 and
        // size 20, the range is 40 to 45.
        int from = Math.min((page - 1) * pageSize, all.size());
        int to = Math.min(from + pageSize, all.size());
        return PageResult.of(all.subList(from, to), total, page, pageSize);
    }

    private LambdaQueryWrapper<SqlHistory> baseWrapper(SchemaChangeDdlHistoryQueryDTO query) {
        LambdaQueryWrapper<SqlHistory> wrapper = new LambdaQueryWrapper<>();
        // Only rows with status 1 are searched.
        wrapper.eq(SqlHistory::getStatus, 1);
        if (query.getDataSourceId() != null) {
            wrapper.eq(SqlHistory::getDataSourceId, query.getDataSourceId());
        }
        if (StringUtils.hasText(query.getDatabaseName())) {
            wrapper.eq(SqlHistory::getDatabaseName, query.getDatabaseName());
        }
        if (query.getStartTime() != null) {
            wrapper.ge(SqlHistory::getCreateTime, query.getStartTime());
        }
        if (query.getEndTime() != null) {
            wrapper.le(SqlHistory::getCreateTime, query.getEndTime());
        }
        if (StringUtils.hasText(query.getKeyword())) {
            wrapper.like(SqlHistory::getSqlContent, query.getKeyword());
        }
        // This LIKE filter only narrows the rows roughly; a row whose text merely contains one of
        // these words still reaches `parseDdl`, which decides whether it is DDL.
        wrapper.and(w -> w.like(SqlHistory::getSqlContent, "CREATE")
                .or().like(SqlHistory::getSqlContent, "ALTER")
                .or().like(SqlHistory::getSqlContent, "DROP")
                .or().like(SqlHistory::getSqlContent, "TRUNCATE")
                .or().like(SqlHistory::getSqlContent, "RENAME"));
        return wrapper;
    }

    private SchemaChangeDdlHistoryVO toVO(SqlHistory history, DdlInfo info) {
        SchemaChangeDdlHistoryVO vo = new SchemaChangeDdlHistoryVO();
        vo.setId(history.getId());
        vo.setDataSourceId(history.getDataSourceId());
        if (history.getDataSourceId() != null) {
            // This runs inside `toVO`, which is called for every matching row before paging, so
            // there is one lookup per row. A deleted data source shows a placeholder, and a null
            // id leaves the name unset.
            DataSource ds = dataSourceMapper.selectById(history.getDataSourceId());
            vo.setDataSourceName(ds != null ? ds.getName() : "未知数据源");
        }
        vo.setDatabaseName(history.getDatabaseName());
        vo.setSqlContent(history.getSqlContent());
        vo.setExecutionTime(history.getExecutionTime());
        vo.setRowCount(history.getRowCount());
        vo.setStatus(history.getStatus());
        vo.setCreateTime(history.getCreateTime());
        vo.setDdlType(info.ddlType());
        vo.setObjectType(info.objectType());
        vo.setObjectName(info.objectName());
        vo.setParsed(info.parsed());
        Risk risk = assessRisk(history.getSqlContent(), info);
        vo.setRiskLevel(risk.level());
        vo.setRiskDescription(risk.description());
        return vo;
    }

    /**
     * Returns null for a statement that is not DDL. The patterns are tried in a fixed order, and
     * the first match wins. If the prefix matches but no pattern does, as with "ALTER INDEX ...",
     * the result keeps the prefix keyword as its type and is marked unparsed.
     */
    private DdlInfo parseDdl(String sql) {
        String s = stripLeadingComments(sql);
        if (!DDL_PREFIX.matcher(s).find()) {
            return null;
        }
        Matcher m = CREATE_PATTERN.matcher(s);
        if (m.find()) {
            String objectType = normalizeObjectType(m.group(1));
            return new DdlInfo("CREATE", objectType, cleanIdentifier(m.group(2)), true);
        }
        m = ALTER_PATTERN.matcher(s);
        if (m.find()) {
            return new DdlInfo("ALTER", normalizeObjectType(m.group(1)), cleanIdentifier(m.group(2)), true);
        }
        m = DROP_PATTERN.matcher(s);
        if (m.find()) {
            return new DdlInfo("DROP", normalizeObjectType(m.group(1)), cleanIdentifier(m.group(2)), true);
        }
        m = TRUNCATE_PATTERN.matcher(s);
        if (m.find()) {
            return new DdlInfo("TRUNCATE", "TABLE", cleanIdentifier(m.group(1)), true);
        }
        m = RENAME_PATTERN.matcher(s);
        if (m.find()) {
            // For example, "RENAME TABLE a TO b" becomes the name "a -> b".
            return new DdlInfo("RENAME", "TABLE", cleanIdentifier(m.group(1)) + " -> " + cleanIdentifier(m.group(2)), true);
        }
        Matcher prefix = DDL_PREFIX.matcher(s);
        String ddlType = prefix.find() ? normalize(prefix.group(1)) : "DDL";
        return new DdlInfo(ddlType, "UNKNOWN", "未识别对象", false);
    }

    /**
     * Checks run from most to least severe, and the first match wins. They scan the whole
     * statement, so an ALTER that both adds and drops a column is rated MEDIUM_HIGH. Unparsed
     * statements are always REVIEW.
     */
    private Risk assessRisk(String sql, DdlInfo info) {
        String upper = stripLeadingComments(sql).toUpperCase(Locale.ROOT);
        if (!info.parsed()) {
            return new Risk("REVIEW", "未识别 DDL，需人工确认");
        }
        if (upper.matches("(?s).*\\bDROP\\s+(TABLE|DATABASE|SCHEMA)\\b.*")
                || upper.matches("(?s).*\\bTRUNCATE\\b.*")) {
            return new Risk("HIGH", "破坏性结构变更");
        }
        if (upper.matches("(?s).*\\bDROP\\s+COLUMN\\b.*")
                || upper.matches("(?s).*\\b(MODIFY|CHANGE)\\s+(COLUMN\\s+)?[A-Z0-9_`\".]+.*")) {
            return new Risk("MEDIUM_HIGH", "字段删除或类型变更");
        }
        if (upper.matches("(?s).*\\bCREATE\\s+UNIQUE\\s+INDEX\\b.*")
                || upper.matches("(?s).*\\bADD\\s+UNIQUE\\b.*")) {
            return new Risk("MEDIUM_HIGH", "唯一约束或唯一索引变更");
        }
        if (upper.matches("(?s).*\\bCREATE\\s+TABLE\\b.*")
                || upper.matches("(?s).*\\bADD\\s+COLUMN\\b.*")
                || upper.matches("(?s).*\\bCREATE\\s+INDEX\\b.*")) {
            return new Risk("MEDIUM", "新增结构对象");
        }
        return new Risk("LOW", "结构变更");
    }

    private String stripLeadingComments(String sql) {
        return LEADING_COMMENTS.matcher(sql == null ? "" : sql).replaceFirst("").trim();
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private String normalizeObjectType(String value) {
        // "UNIQUE INDEX" becomes UNIQUE_INDEX, and SCHEMA is folded into DATABASE, so both report
        // the same object type.
        String type = normalize(value).replaceAll("\\s+", "_");
        return "SCHEMA".equals(type) ? "DATABASE" : type;
    }

    /**
     * Drops a leading ONLY and keeps only the text before the first comma, so "a,b" gives "a".
     * Quotes, backticks and semicolons are trimmed only at the two ends, so "`db`.`t`" becomes
     * "db`.`t". Empty input gives the placeholder.
     */
    private String cleanIdentifier(String raw) {
        if (raw == null) {
            return "未识别对象";
        }
        String s = raw.trim();
        s = s.replaceFirst("(?i)^ONLY\\s+", "");
        int comma = s.indexOf(',');
        if (comma >= 0) {
            s = s.substring(0, comma);
        }
        s = s.replaceAll("^[`\\\"']+|[`\\\"';]+$", "");
        return s.isBlank() ? "未识别对象" : s;
    }

    /**
     * `parsed` is false only for the fallback result of `parseDdl`, and that false value makes
     * `assessRisk` return REVIEW.
     */
    private record DdlInfo(String ddlType, String objectType, String objectName, boolean parsed) {}

    private record Risk(String level, String description) {}
}
