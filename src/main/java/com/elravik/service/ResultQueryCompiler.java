/*
 * Wraps a caller's base SELECT in a derived table aliased magic_result and layers filtering,
 * sorting, counting and dialect-specific paging on top of it, returning the SQL strings together
 * with an ordered list of bind values. compile first trims the SQL and runs a top-level tokenizer
 * to reject shapes it cannot wrap: anything other than SELECT/WITH, a top-level ORDER BY, paging
 * keywords, locking clauses and SQL Server CTEs. Such input yields an unsupported result rather
 * than an exception. Filter and sort columns must appear in the declared result column list and
 * are quoted through SqlIdentifierUtils. Filter values are converted per column type and appended
 * to the parameter list in the order their placeholders appear in the text.
 */
package com.elravik.service;

import com.elravik.common.BusinessException;
import com.elravik.dto.ColumnTypeDTO;
import com.elravik.dto.ResultFilterRuleDTO;
import com.elravik.dto.ResultQueryDTO;
import com.elravik.dto.ResultSortRuleDTO;
import com.elravik.utils.SqlIdentifierUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 将结果筛选/排序规则编译为数据库侧SQL。
 *
 * <p>编译器只信任查询结果列清单中的标识符；筛选值都通过绑定参数传入。</p>
 */
@Component
public class ResultQueryCompiler {

    /**
     * Alias of the derived table that wraps the base SQL; every filter and sort reference is
     * qualified with its quoted form.
     */
    private static final String ALIAS = "magic_result";
    /**
     * Top-level keywords that show the base SQL already pages its rows; unsupportedReason refuses
     * to wrap a query containing any of them.
     */
    private static final Set<String> PAGINATION_TOKENS = Set.of("LIMIT", "OFFSET", "FETCH", "TOP");

    /**
     * Builds the SQL in stages, each wrapping the last: derived table, optional WHERE, optional
     * ORDER BY, then either a COUNT(*) wrapper when countOnly is set or a paging suffix for the
     * dialect. Throws BusinessException on empty base SQL, an empty column list, unknown columns
     * or operators, and missing or unconvertible values.
     */
    public CompileResult compile(ResultQueryDTO dto, String dbType, boolean countOnly) {
        String baseSql = cleanSql(dto.getBaseSql());
        // Runs before the columns are validated, so an unwrappable query returns an unsupported
        // result even when the column list is empty.
        String unsupported = unsupportedReason(baseSql, dbType);
        if (unsupported != null) {
            return CompileResult.unsupported(baseSql, unsupported);
        }
        // Insertion-ordered set of non-blank result columns; it is the whitelist for filter and
        // sort columns and, for ROWNUM dialects, the projection order of the page query.
        Set<String> allowedColumns = new LinkedHashSet<>();
        for (String column : dto.getColumns()) {
            if (column != null && !column.isBlank()) {
                allowedColumns.add(column);
            }
        }
        if (allowedColumns.isEmpty()) {
            throw new BusinessException("结果列不能为空");
        }

        List<BoundParameter> filterParameters = new ArrayList<>();
        String alias = SqlIdentifierUtils.quoteId(ALIAS, dbType, false);
        String derived = "SELECT * FROM (\n" + baseSql + "\n) " + alias;
        String where = compileWhere(dto.getFilters(), allowedColumns, dto.getColumnTypes(), dbType, alias, filterParameters);
        // WHERE is appended only when at least one non-null filter rule produced a clause.
        String filteredSql = where.isEmpty() ? derived : derived + "\nWHERE " + where;
        String orderBy = compileOrderBy(dto.getSorts(), allowedColumns, dbType, alias);
        String sortedSql = orderBy.isEmpty() ? filteredSql : filteredSql + "\nORDER BY " + orderBy;

        // The count wraps filteredSql rather than sortedSql, so no ORDER BY sits inside the
        // subquery; its parameters are only the filter values, and the same string fills both
        // pageSql and previewSql.
        if (countOnly) {
            String countSql = "SELECT COUNT(*) FROM (\n" + filteredSql + "\n) magic_count";
            return CompileResult.supported(baseSql, filteredSql, sortedSql, countSql, countSql, filterParameters);
        }

        // An absent or negative offset becomes 0, and an absent or non-positive limit defaults to
        // 100; for example offset -5 with limit 0 gives offset 0 and limit 100.
        int offset = Math.max(dto.getOffset() == null ? 0 : dto.getOffset(), 0);
        int limit = dto.getLimit() == null || dto.getLimit() <= 0 ? 100 : dto.getLimit();
        // The filter values are copied first because the paging placeholders follow the WHERE
        // placeholders in the text, so paging values must be appended after them.
        List<BoundParameter> pageParameters = new ArrayList<>(filterParameters);
        String upperDb = normalizeDbType(dbType);
        String pageSql;
        // ROWNUM dialects: the outer SELECT lists the result columns explicitly through
        // magic_page, so the helper ROWNUM column added in the offset case is not returned.
        if (isRownumDialect(upperDb)) {
            String pageAlias = SqlIdentifierUtils.quoteId("magic_page", dbType, false);
            String projection = allowedColumns.stream()
                    .map(column -> pageAlias + "." + SqlIdentifierUtils.quoteId(column, dbType, false))
                    .collect(Collectors.joining(", "));
            // The first page needs only an upper bound; limit 100 binds ROWNUM <= 100.
            if (offset == 0) {
                pageSql = "SELECT " + projection + " FROM (\n" + sortedSql + "\n) " + pageAlias
                        + "\nWHERE ROWNUM <= ?";
                pageParameters.add(BoundParameter.untyped(limit));
            } else {
                String innerAlias = SqlIdentifierUtils.quoteId("magic_page_inner", dbType, false);
                String rowAlias = SqlIdentifierUtils.quoteId("magic_page_rn", dbType, false);
                // The inner query numbers sorted rows up to offset+limit and the outer query keeps
                // rows above offset; offset 20 with limit 10 binds 30 then 20, returning rows 21
                // to 30. The sum is taken as long so a large offset plus limit cannot overflow
                // int.
                pageSql = "SELECT " + projection + " FROM (\n"
                        + "SELECT " + innerAlias + ".*, ROWNUM " + rowAlias + " FROM (\n"
                        + sortedSql + "\n) " + innerAlias
                        + "\nWHERE ROWNUM <= ?\n) " + pageAlias
                        + "\nWHERE " + pageAlias + "." + rowAlias + " > ?";
                pageParameters.add(BoundParameter.untyped((long) offset + limit));
                pageParameters.add(BoundParameter.untyped(offset));
            }
        } else if ("QUESTDB".equals(upperDb)) {
            // Binds a start bound and an end bound rather than a count: offset 20 with limit 10
            // binds 20 then 30, again summed as long.
            pageSql = sortedSql + "\nLIMIT ?,?";
            pageParameters.add(BoundParameter.untyped(offset));
            pageParameters.add(BoundParameter.untyped((long) offset + limit));
        } else if ("MANTICORE".equals(upperDb)) {
            // Here the second value is a row count: offset 20 with limit 10 binds 20 then 10.
            pageSql = sortedSql + "\nLIMIT ?, ?";
            pageParameters.add(BoundParameter.untyped(offset));
            pageParameters.add(BoundParameter.untyped(limit));
        } else if ("SPARK".equals(upperDb)) {
            pageSql = sortedSql + "\nLIMIT ? OFFSET ?";
            pageParameters.add(BoundParameter.untyped(limit));
            pageParameters.add(BoundParameter.untyped(offset));
        } else if ("TRINO".equals(upperDb)) {
            // The offset is bound before the count, matching the OFFSET ... LIMIT order in the
            // text.
            pageSql = sortedSql + "\nOFFSET ? ROWS LIMIT ?";
            pageParameters.add(BoundParameter.untyped(offset));
            pageParameters.add(BoundParameter.untyped(limit));
        } else if (isOffsetFetchDialect(upperDb)) {
            String pageBase = sortedSql;
            // SQL Server's OFFSET/FETCH requires an ORDER BY, so a constant ordering is added when
            // the sort rules produced none.
            if (upperDb.contains("SQLSERVER") && orderBy.isEmpty()) {
                pageBase = pageBase + "\nORDER BY (SELECT 0)";
            }
            pageSql = pageBase + "\nOFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
            pageParameters.add(BoundParameter.untyped(offset));
            pageParameters.add(BoundParameter.untyped(limit));
        } else {
            // Any other database type falls back to LIMIT count OFFSET start, with values bound in
            // that order.
            pageSql = sortedSql + "\nLIMIT ? OFFSET ?";
            pageParameters.add(BoundParameter.untyped(limit));
            pageParameters.add(BoundParameter.untyped(offset));
        }
        // pageSql is reported as previewSql as well.
        return CompileResult.supported(baseSql, filteredSql, sortedSql, pageSql, pageSql, pageParameters);
    }

    /**
     * Joins one parenthesised clause per non-null rule from left to right, placing each rule's
     * conjunction before its own clause, so the first rule's conjunction is ignored. No grouping
     * is added beyond the per-rule parentheses, so A AND B OR C follows the database's usual
     * AND-over-OR precedence.
     */
    private static String compileWhere(List<ResultFilterRuleDTO> filters,
                                       Set<String> allowedColumns,
                                       Map<String, ColumnTypeDTO> columnTypes,
                                       String dbType,
                                       String alias,
                                       List<BoundParameter> parameters) {
        if (filters == null || filters.isEmpty()) {
            return "";
        }
        List<String> clauses = new ArrayList<>();
        for (ResultFilterRuleDTO rule : filters) {
            if (rule == null) {
                continue;
            }
            // Rejects a column that is not in the result set before its name is used in SQL text.
            String column = requireColumn(rule.getColumn(), allowedColumns);
            // Type metadata is looked up by the exact column name; a missing entry leads to
            // untyped binding.
            ColumnTypeDTO columnType = columnTypes == null ? null : columnTypes.get(column);
            String ref = alias + "." + SqlIdentifierUtils.quoteId(column, dbType, false);
            String operator = normalizeOperator(rule.getOperator());
            String expression;
            switch (operator) {
                case "EQ" -> expression = bindOne(ref + " = ?", column, rule.getValue(), columnType, parameters);
                case "NE" -> expression = bindOne(ref + " <> ?", column, rule.getValue(), columnType, parameters);
                case "GT" -> expression = bindOne(ref + " > ?", column, rule.getValue(), columnType, parameters);
                case "GTE" -> expression = bindOne(ref + " >= ?", column, rule.getValue(), columnType, parameters);
                case "LT" -> expression = bindOne(ref + " < ?", column, rule.getValue(), columnType, parameters);
                case "LTE" -> expression = bindOne(ref + " <= ?", column, rule.getValue(), columnType, parameters);
                // LIKE operators bind a string pattern with no column type, so the value is never
                // converted. escapeLike prefixes !, % and _ with ! so they match literally; for
                // CONTAINS, 50%_off becomes %50!%!_off%.
                case "CONTAINS" -> expression = bindOne(ref + " LIKE ? ESCAPE '!'", column,
                        "%" + escapeLike(rule.getValue()) + "%", null, parameters);
                case "STARTS_WITH" -> expression = bindOne(ref + " LIKE ? ESCAPE '!'", column,
                        escapeLike(rule.getValue()) + "%", null, parameters);
                case "ENDS_WITH" -> expression = bindOne(ref + " LIKE ? ESCAPE '!'", column,
                        "%" + escapeLike(rule.getValue()), null, parameters);
                // Both bounds must be non-null; they are bound start then end, matching the two
                // placeholders.
                case "BETWEEN" -> {
                    requireValue(rule.getValue(), operator);
                    requireValue(rule.getEndValue(), operator);
                    parameters.add(toBoundParameter(column, rule.getValue(), columnType));
                    parameters.add(toBoundParameter(column, rule.getEndValue(), columnType));
                    expression = ref + " BETWEEN ? AND ?";
                }
                // Emits one placeholder per value, so three values give IN (?, ?, ?); a null
                // element aborts the whole rule with an exception.
                case "IN" -> {
                    List<Object> values = rule.getValues();
                    if (values == null || values.isEmpty()) {
                        throw new BusinessException("IN 筛选至少需要一个值");
                    }
                    for (Object value : values) {
                        requireValue(value, operator);
                        parameters.add(toBoundParameter(column, value, columnType));
                    }
                    expression = ref + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
                }
                // Null tests bind nothing and ignore the rule's value fields.
                case "IS_NULL" -> expression = ref + " IS NULL";
                case "IS_NOT_NULL" -> expression = ref + " IS NOT NULL";
                default -> throw new BusinessException("不支持的筛选操作符: " + operator);
            }
            // Any conjunction other than OR (case-insensitive), including null, becomes AND.
            String conjunction = clauses.isEmpty() ? "" : normalizeConjunction(rule.getConjunction()) + " ";
            clauses.add(conjunction + "(" + expression + ")");
        }
        return String.join(" ", clauses);
    }

    /**
     * Produces a comma-separated ORDER BY list in rule order; any direction other than DESC
     * (case-insensitive), including null, sorts ascending. Null rules are skipped, so input made
     * only of null rules yields an empty string and no ORDER BY.
     */
    private static String compileOrderBy(List<ResultSortRuleDTO> sorts,
                                         Set<String> allowedColumns,
                                         String dbType,
                                         String alias) {
        if (sorts == null || sorts.isEmpty()) {
            return "";
        }
        List<String> clauses = new ArrayList<>();
        for (ResultSortRuleDTO sort : sorts) {
            if (sort == null) {
                continue;
            }
            String column = requireColumn(sort.getColumn(), allowedColumns);
            String direction = "DESC".equalsIgnoreCase(sort.getDirection()) ? "DESC" : "ASC";
            clauses.add(alias + "." + SqlIdentifierUtils.quoteId(column, dbType, false) + " " + direction);
        }
        return String.join(", ", clauses);
    }

    /**
     * Shared path for single-value operators: rejects null, adds exactly one converted parameter,
     * and returns the SQL text unchanged.
     */
    private static String bindOne(String sql, String column, Object value,
                                  ColumnTypeDTO columnType, List<BoundParameter> parameters) {
        requireValue(value, "该");
        parameters.add(toBoundParameter(column, value, columnType));
        return sql;
    }

    /**
     * 按列的 JDBC/数据库类型转换筛选值；无类型元数据时按无类型绑定。
     */
    private static BoundParameter toBoundParameter(String column, Object rawValue, ColumnTypeDTO columnType) {
        // With neither a JDBC code nor a type name, the raw value passes through untyped.
        if (columnType == null || (columnType.getJdbcType() == null && columnType.getTypeName() == null)) {
            return BoundParameter.untyped(rawValue);
        }
        // A non-null jdbcType takes precedence. Otherwise the type name is mapped, and an
        // unmatched name gives null; the switch then takes the default branch, while the name
        // still appears in error messages.
        Integer jdbcType = resolveJdbcType(columnType);
        String typeName = columnType.getTypeName() == null ? String.valueOf(jdbcType) : columnType.getTypeName().trim();
        try {
            // Strings are trimmed before parsing, and values already of the target Java type are
            // kept as they are; for example BIGINT with " 42 " binds Long 42.
            Object value = switch (jdbcType == null ? Integer.MIN_VALUE : jdbcType) {
                case Types.BIGINT -> Long.valueOf(String.valueOf(rawValue).trim());
                case Types.NUMERIC, Types.DECIMAL -> new BigDecimal(String.valueOf(rawValue).trim());
                case Types.DATE -> rawValue instanceof LocalDate || rawValue instanceof Date
                        ? rawValue : LocalDate.parse(String.valueOf(rawValue).trim());
                case Types.TIME -> rawValue instanceof LocalTime ? rawValue : LocalTime.parse(String.valueOf(rawValue).trim());
                // Text with a space between date and time is converted to ISO form by
                // normalizeDateTime before parsing.
                case Types.TIMESTAMP -> rawValue instanceof LocalDateTime || rawValue instanceof Timestamp
                        ? rawValue : LocalDateTime.parse(normalizeDateTime(String.valueOf(rawValue)));
                case Types.TIME_WITH_TIMEZONE -> rawValue instanceof OffsetTime
                        ? rawValue : OffsetTime.parse(String.valueOf(rawValue).trim());
                case Types.TIMESTAMP_WITH_TIMEZONE -> rawValue instanceof OffsetDateTime
                        ? rawValue : OffsetDateTime.parse(normalizeDateTime(String.valueOf(rawValue)));
                case Types.BOOLEAN, Types.BIT -> parseBoolean(rawValue);
                case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR,
                     Types.LONGNVARCHAR -> String.valueOf(rawValue);
                // Type codes not listed here, such as INTEGER, bind the raw value but still carry
                // their type code.
                default -> rawValue;
            };
            return new BoundParameter(value, jdbcType);
        } catch (RuntimeException ex) {
            throw new BusinessException("列 " + column + " 的筛选值无法按 "
                    + typeName + " 转换");
        }
    }

    /**
     * Derives a java.sql.Types code from a vendor type name using substring tests in a fixed
     * order. The TIMESTAMP tests come before the TIME prefix test, which would otherwise also
     * match TIMESTAMP, and NUMERIC is tested before DECIMAL/NUMBER. For example, timestamptz gives
     * TIMESTAMP_WITH_TIMEZONE, varchar(20) gives VARCHAR, and int4 matches nothing and gives null.
     */
    private static Integer resolveJdbcType(ColumnTypeDTO columnType) {
        if (columnType.getJdbcType() != null) {
            return columnType.getJdbcType();
        }
        String typeName = columnType.getTypeName() == null ? "" : columnType.getTypeName().trim().toUpperCase(Locale.ROOT);
        if (typeName.contains("BIGINT") || typeName.equals("INT8") || typeName.contains("BIGSERIAL")) {
            return Types.BIGINT;
        }
        if (typeName.contains("NUMERIC")) {
            return Types.NUMERIC;
        }
        if (typeName.contains("DECIMAL") || typeName.contains("NUMBER")) {
            return Types.DECIMAL;
        }
        if (typeName.contains("TIMESTAMP") && (typeName.contains("TIME ZONE") || typeName.contains("TZ"))) {
            return Types.TIMESTAMP_WITH_TIMEZONE;
        }
        if (typeName.contains("TIMESTAMP") || typeName.contains("DATETIME")) {
            return Types.TIMESTAMP;
        }
        if (typeName.equals("TIME WITH TIME ZONE") || typeName.equals("TIMETZ")) {
            return Types.TIME_WITH_TIMEZONE;
        }
        if (typeName.startsWith("TIME")) {
            return Types.TIME;
        }
        if (typeName.equals("DATE")) {
            return Types.DATE;
        }
        if (typeName.equals("BOOL") || typeName.equals("BOOLEAN")) {
            return Types.BOOLEAN;
        }
        if (typeName.contains("CHAR") || typeName.contains("TEXT") || typeName.contains("STRING")) {
            return Types.VARCHAR;
        }
        return null;
    }

    /**
     * Replaces a space at index 10 with T, turning the yyyy-MM-dd HH:mm:ss layout into the ISO
     * form that the java.time parsers accept; other input is only trimmed.
     */
    private static String normalizeDateTime(String value) {
        String normalized = value.trim();
        return normalized.length() > 10 && normalized.charAt(10) == ' '
                ? normalized.substring(0, 10) + 'T' + normalized.substring(11) : normalized;
    }

    /**
     * Accepts a Boolean, or the text true/false/1/0 in any case after trimming; anything else
     * throws IllegalArgumentException, which toBoundParameter turns into a BusinessException.
     */
    private static boolean parseBoolean(Object value) {
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        String normalized = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized) || "1".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized) || "0".equals(normalized)) {
            return false;
        }
        throw new IllegalArgumentException("invalid boolean");
    }

    /**
     * The operator text is used only in the error message.
     */
    private static void requireValue(Object value, String operator) {
        if (value == null) {
            throw new BusinessException(operator + " 筛选需要值");
        }
    }

    /**
     * Matching is exact and case-sensitive against the result column names.
     */
    private static String requireColumn(String column, Set<String> allowedColumns) {
        if (column == null || !allowedColumns.contains(column)) {
            throw new BusinessException("筛选或排序列不在结果集中: " + column);
        }
        return column;
    }

    /**
     * Case-insensitive, with hyphens treated as underscores, so starts-with matches STARTS_WITH;
     * null becomes empty and reaches the unsupported-operator branch.
     */
    private static String normalizeOperator(String operator) {
        return operator == null ? "" : operator.trim().toUpperCase(Locale.ROOT).replace('-', '_');
    }

    private static String normalizeConjunction(String conjunction) {
        return "OR".equalsIgnoreCase(conjunction) ? "OR" : "AND";
    }

    /**
     * ! is escaped first so that the escapes added for % and _ are not doubled; null is rejected.
     */
    private static String escapeLike(Object value) {
        requireValue(value, "LIKE");
        return String.valueOf(value).replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    /**
     * Strips surrounding whitespace and any number of trailing semicolons, so "SELECT 1 ;;"
     * becomes "SELECT 1" and the text can sit inside parentheses.
     */
    private static String cleanSql(String sql) {
        String cleaned = sql == null ? "" : sql.trim();
        while (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        if (cleaned.isEmpty()) {
            throw new BusinessException("基础SQL不能为空");
        }
        return cleaned;
    }

    /**
     * Works only on top-level tokens, so ORDER BY, LIMIT or FOR UPDATE inside subqueries, strings,
     * quoted identifiers or comments do not count. Returns the first matching reason message, or
     * null when the query can be wrapped.
     */
    private static String unsupportedReason(String sql, String dbType) {
        List<String> tokens = topLevelTokens(sql);
        if (tokens.isEmpty() || (!"SELECT".equals(tokens.get(0)) && !"WITH".equals(tokens.get(0)))) {
            return "数据库筛选仅支持 SELECT/CTE 查询";
        }
        // The contains test is a quick pre-check; follows requires ORDER to be immediately
        // followed by BY.
        if (tokens.contains("ORDER") && follows(tokens, "ORDER", "BY")) {
            return "原 SQL 含顶层 ORDER BY，暂不能安全包裹；请移除后使用数据库排序";
        }
        for (String token : PAGINATION_TOKENS) {
            if (tokens.contains(token)) {
                return "原 SQL 已含 " + token + " 分页，暂不能安全叠加数据库筛选/排序";
            }
        }
        if (tokens.contains("FOR") && (tokens.contains("UPDATE") || tokens.contains("SHARE"))) {
            return "锁定查询暂不支持数据库筛选/排序";
        }
        // A leading WITH is refused for SQL Server because the CTE would end up inside the derived
        // table.
        if ("WITH".equals(tokens.get(0)) && normalizeDbType(dbType).contains("SQLSERVER")) {
            return "SQL Server CTE 不能安全放入派生表，暂不支持数据库筛选/排序";
        }
        return null;
    }

    private static boolean follows(List<String> tokens, String first, String second) {
        for (int i = 0; i + 1 < tokens.size(); i++) {
            if (first.equals(tokens.get(i)) && second.equals(tokens.get(i + 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the SQL once, tracking quote, bracket and comment state plus parenthesis depth, and
     * returns the upper-cased letter, digit and underscore runs found at depth 0. For example,
     * SELECT a FROM (SELECT b ORDER BY c) t yields SELECT, A, FROM, T.
     */
    static List<String> topLevelTokens(String sql) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        int depth = 0;
        boolean single = false; boolean dbl = false; boolean backtick = false; boolean bracket = false;
        boolean lineComment = false; boolean blockComment = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i); char next = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
            if (lineComment) { if (c == '\n') lineComment = false; continue; }
            if (blockComment) { if (c == '*' && next == '/') { blockComment = false; i++; } continue; }
            if (!single && !dbl && !backtick && !bracket && c == '-' && next == '-') { flushToken(tokens, token, depth); lineComment = true; i++; continue; }
            if (!single && !dbl && !backtick && !bracket && c == '/' && next == '*') { flushToken(tokens, token, depth); blockComment = true; i++; continue; }
            // Inside a single-quoted string, a doubled quote is an escaped quote: both characters
            // are skipped and the scan stays in the string.
            if (!dbl && !backtick && !bracket && c == '\'') { if (single && next == '\'') i++; else { single = !single; flushToken(tokens, token, depth); } continue; }
            if (!single && !backtick && !bracket && c == '"') { dbl = !dbl; flushToken(tokens, token, depth); continue; }
            if (!single && !dbl && !bracket && c == '`') { backtick = !backtick; flushToken(tokens, token, depth); continue; }
            if (!single && !dbl && !backtick && c == '[') { bracket = true; flushToken(tokens, token, depth); continue; }
            // A square-bracket identifier ends at the first ]; brackets do not nest.
            if (bracket && c == ']') { bracket = false; continue; }
            if (single || dbl || backtick || bracket) continue;
            // Tokens are flushed before the depth changes, so a word touching a parenthesis is
            // counted at its own depth; an unbalanced ) never takes the depth below 0.
            if (c == '(') { flushToken(tokens, token, depth); depth++; }
            else if (c == ')') { flushToken(tokens, token, depth); depth = Math.max(0, depth - 1); }
            else if (Character.isLetterOrDigit(c) || c == '_') token.append(Character.toUpperCase(c));
            else flushToken(tokens, token, depth);
        }
        flushToken(tokens, token, depth);
        return tokens;
    }

    /**
     * Discards tokens found inside parentheses but always clears the buffer.
     */
    private static void flushToken(List<String> tokens, StringBuilder token, int depth) {
        if (token.length() > 0) { if (depth == 0) tokens.add(token.toString()); token.setLength(0); }
    }

    /**
     * Expects an already-normalized type name, as do isOffsetFetchDialect and the string checks in
     * compile.
     */
    private static boolean isRownumDialect(String dbType) {
        return dbType.equals("ORACLE") || dbType.equals("DM") || dbType.equals("OCEANBASEORACLE");
    }
    private static boolean isOffsetFetchDialect(String dbType) {
        return dbType.contains("SQLSERVER") || dbType.contains("DB2") || dbType.contains("KINGBASE");
    }
    /**
     * Upper-cases the name and removes whitespace, underscores and hyphens, so sql_server, SQL
     * Server and sqlserver all become SQLSERVER.
     */
    private static String normalizeDbType(String dbType) {
        return dbType == null ? "" : dbType.toUpperCase(Locale.ROOT).replaceAll("[\\s_-]+", "");
    }

    /**
     * A bind value with an optional java.sql.Types code; a null jdbcType means no type was
     * determined for the value.
     */
    public record BoundParameter(Object value, Integer jdbcType) {
        static BoundParameter untyped(Object value) { return new BoundParameter(value, null); }
    }

    /**
     * Outcome of compile. An unsupported result carries only the reason and base SQL, with null
     * SQL fields and an empty parameter list.
     */
    public record CompileResult(boolean supported, String reason, String baseSql, String filteredSql,
                                String sortedSql, String pageSql, String previewSql, List<BoundParameter> parameters) {
        static CompileResult unsupported(String baseSql, String reason) {
            return new CompileResult(false, reason, baseSql, null, null, null, null, List.of());
        }
        /**
         * Takes an immutable copy of the parameter list, so later changes to the list that was
         * passed in do not affect the result.
         */
        static CompileResult supported(String baseSql, String filteredSql, String sortedSql,
                                       String pageSql, String previewSql, List<BoundParameter> parameters) {
            return new CompileResult(true, null, baseSql, filteredSql, sortedSql, pageSql, previewSql,
                    List.copyOf(parameters));
        }
    }
}
