/*
 * Builds a data dictionary document, as HTML or Markdown, for the tables of a stored data source.
 * generateDictionary loads the data source record and checks the requested format. It then settles
 * the list of tables, reads each table's metadata through MetadataService, and passes the
 * collected TableVO list to one of two renderers. Both renderers walk each table the same way: a
 * column table first, then indices, foreign keys and CHECK constraints, each shown only when
 * present. Every value taken from metadata goes through escHtml or escMd. The class keeps no state
 * beyond its two injected collaborators, and each call builds its own StringBuilder.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.service.DataDictionaryService;
import com.elravik.service.MetadataService;
import com.elravik.vo.TableVO;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DataDictionaryServiceImpl implements DataDictionaryService {

    /**
     * Supplies the table list when the caller names none, and each table's detail.
     */
    private final MetadataService metadataService;
    /**
     * Used only to load the DataSource record, whose name or host appears in the document header.
     */
    private final DataSourceMapper dataSourceMapper;

    @Override
    public String generateDictionary(Long dataSourceId, String databaseName, String schemaName,
                                     List<String> tableNames, String format) throws SQLException {
        // An unknown id fails before any metadata is read.
        DataSource ds = dataSourceMapper.selectById(dataSourceId);
        if (ds == null) {
            throw new BusinessException("数据源不存在");
        }
        // A null format defaults to HTML. Trimming and lowercasing with Locale.ROOT make "
        // Markdown " acceptable no matter what the server's default locale is.
        String normalizedFormat = format == null ? "html" : format.trim().toLowerCase(Locale.ROOT);
        // Any other format is rejected here, so the branch at the end only has two cases to choose
        // between.
        if (!Set.of("html", "markdown").contains(normalizedFormat)) {
            throw new BusinessException("不支持的数据字典格式: " + format);
        }

        // A null or empty list means every table the metadata service reports for this database
        // and schema.
        List<String> requestedTables = (tableNames == null || tableNames.isEmpty())
                ? metadataService.getTables(dataSourceId, databaseName, schemaName)
                : tableNames;
        // The LinkedHashSet drops duplicates but keeps first-seen order, so [a, b, a] becomes [a,
        // b]. A null result becomes an empty list. Copying into a new ArrayList also lets removeIf
        // run when the caller's list is immutable.
        List<String> tables = new ArrayList<>(new LinkedHashSet<>(requestedTables == null ? List.of() : requestedTables));
        // Null and blank names are removed; if nothing is left, the document has only its header.
        tables.removeIf(t -> t == null || t.isBlank());

        // The host is used only when the name is null; an empty name is kept as it is.
        String dsName = ds.getName() != null ? ds.getName() : ds.getHost();
        // Uses the server's local clock, and no zone appears in the output.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        List<TableVO> tableDetails = new ArrayList<>(tables.size());
        for (String tableName : tables) {
            try {
                // One metadata call per table, in list order; the first failure aborts the whole
                // document and no partial output is returned.
                TableVO detail = metadataService.getTableDetail(dataSourceId, databaseName, schemaName, tableName);
                if (detail == null) {
                    throw new BusinessException("表 " + tableName + " 未返回元数据");
                }
                tableDetails.add(detail);
            } catch (BusinessException e) {
                // Rethrown unchanged so that the null-detail message above, or a BusinessException
                // from the metadata service, is not rewrapped by the generic handler below.
                throw e;
            } catch (Exception e) {
                // The full stack trace goes to the log; the user-facing message below carries only
                // the deepest cause's text.
                log.warn("Failed to read metadata for table {}", tableName, e);
                throw new BusinessException("读取表 " + tableName + " 的元数据失败: " + rootMessage(e), e);
            }
        }

        // normalizedFormat can only be "html" or "markdown" at this point.
        if ("html".equals(normalizedFormat)) {
            return generateHtml(dsName, databaseName, schemaName, timestamp, tableDetails);
        } else {
            return generateMarkdown(dsName, databaseName, schemaName, timestamp, tableDetails);
        }
    }

    /**
     * Produces a self-contained page with inline CSS, so the returned string can be saved or
     * served without other assets.
     */
    private String generateHtml(String dsName, String databaseName, String schemaName,
                                String timestamp, List<TableVO> tables) {
        StringBuilder sb = new StringBuilder();
        // The page title names only the database; a null database name gives an empty title
        // suffix, because escHtml maps null to "".
        sb.append("<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"UTF-8\">")
          .append("<title>数据字典 - ").append(escHtml(databaseName)).append("</title>\n")
          .append("<style>\n")
          .append("body{font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;margin:20px;background:#f9fafb;color:#1f2937}\n")
          .append("h1{font-size:20px;margin-bottom:4px}\n")
          .append(".meta{color:#6b7280;font-size:13px;margin-bottom:24px}\n")
          .append(".table-section{margin-bottom:24px;background:#fff;border:1px solid #e5e7eb;border-radius:8px;overflow:hidden}\n")
          .append(".table-section h2{font-size:14px;padding:10px 14px;margin:0;background:#f3f4f6;border-bottom:1px solid #e5e7eb}\n")
          .append(".table-section .comment{color:#6b7280;font-weight:normal;margin-left:8px;font-size:13px}\n")
          .append("table{width:100%;border-collapse:collapse;font-size:13px}\n")
          .append("th{background:#f9fafb;text-align:left;padding:6px 10px;border:1px solid #e5e7eb;font-weight:600}\n")
          .append("td{padding:6px 10px;border:1px solid #e5e7eb}\n")
          .append(".tag{display:inline-block;padding:1px 6px;border-radius:3px;font-size:11px;margin-right:4px}\n")
          .append(".tag-pk{background:#fef3c7;color:#92400e}\n")
          .append(".tag-fk{background:#dbeafe;color:#1e40af}\n")
          .append(".index-section,.fk-section,.check-section{padding:10px 14px;border-top:1px solid #e5e7eb}\n")
          .append(".index-section h3,.fk-section h3,.check-section h3{font-size:12px;color:#6b7280;margin:0 0 6px}\n")
          .append("</style></head><body>\n");

        sb.append("<h1>数据字典</h1>\n");
        sb.append("<div class=\"meta\">").append(escHtml(dsName)).append(" / ").append(escHtml(databaseName));
        // The schema segment appears only for a non-blank schema name.
        if (schemaName != null && !schemaName.isBlank()) sb.append(" / ").append(escHtml(schemaName));
        // The timestamp is appended without escaping; it comes from the fixed pattern above and
        // holds only digits, dashes, colons and a space.
        sb.append(" — 生成于 ").append(timestamp).append("</div>\n");

        for (TableVO table : tables) {
            // Foreign key column names are gathered per table so column rows can be tagged FK. The
            // match is by column name alone, and every column that appears in any foreign key gets
            // the tag.
            Set<String> fkCols = table.getForeignKeys() != null
                    ? table.getForeignKeys().stream().map(TableVO.ForeignKeyVO::getColumnName).collect(Collectors.toSet())
                    : Set.of();

            sb.append("<div class=\"table-section\">\n");
            sb.append("<h2>").append(escHtml(table.getTableName()));
            if (table.getTableComment() != null && !table.getTableComment().isEmpty()) {
                sb.append("<span class=\"comment\">").append(escHtml(table.getTableComment())).append("</span>");
            }
            sb.append("</h2>\n");

            // Columns
            sb.append("<table><tr><th>列名</th><th>类型</th><th>可空</th><th>默认值</th><th>注释</th><th>约束</th></tr>\n");
            // A table with null columns still gets the header row, with no data rows.
            List<TableVO.ColumnVO> columns = table.getColumns() != null ? table.getColumns() : List.of();
            for (TableVO.ColumnVO col : columns) {
                sb.append("<tr>");
                sb.append("<td>").append(escHtml(col.getColumnName())).append("</td>");
                sb.append("<td>").append(escHtml(formatType(col))).append("</td>");
                // Only an explicit TRUE prints YES; null nullability prints NO.
                sb.append("<td>").append(Boolean.TRUE.equals(col.getNullable()) ? "YES" : "NO").append("</td>");
                sb.append("<td>").append(escHtml(col.getDefaultValue() != null ? col.getDefaultValue() : "")).append("</td>");
                sb.append("<td>").append(escHtml(col.getColumnComment() != null ? col.getColumnComment() : "")).append("</td>");
                sb.append("<td>");
                // A column can carry both the PK and the FK tag.
                if (Boolean.TRUE.equals(col.getPrimaryKey())) sb.append("<span class=\"tag tag-pk\">PK</span>");
                if (fkCols.contains(col.getColumnName())) sb.append("<span class=\"tag tag-fk\">FK</span>");
                sb.append("</td>");
                sb.append("</tr>\n");
            }
            sb.append("</table>\n");

            // Indices
            if (table.getIndices() != null && !table.getIndices().isEmpty()) {
                // Each extra section is written only when its list is non-null and non-empty.
                sb.append("<div class=\"index-section\"><h3>索引</h3><table><tr><th>索引名</th><th>唯一</th><th>列</th></tr>\n");
                for (TableVO.IndexVO idx : table.getIndices()) {
                    sb.append("<tr><td>").append(escHtml(idx.getIndexName())).append("</td>");
                    sb.append("<td>").append(Boolean.TRUE.equals(idx.getUnique()) ? "YES" : "NO").append("</td>");
                    // Index columns are shown in the order the IndexVO lists them, joined with ",
                    // "; a null list gives an empty cell.
                    sb.append("<td>").append(escHtml(String.join(", ", idx.getColumnNames() != null ? idx.getColumnNames() : List.of()))).append("</td></tr>\n");
                }
                sb.append("</table></div>\n");
            }

            // Foreign Keys
            if (table.getForeignKeys() != null && !table.getForeignKeys().isEmpty()) {
                sb.append("<div class=\"fk-section\"><h3>外键</h3><table><tr><th>约束名</th><th>列</th><th>引用表</th><th>引用列</th></tr>\n");
                for (TableVO.ForeignKeyVO fk : table.getForeignKeys()) {
                    sb.append("<tr><td>").append(escHtml(fk.getConstraintName() != null ? fk.getConstraintName() : "")).append("</td>");
                    sb.append("<td>").append(escHtml(fk.getColumnName())).append("</td>");
                    sb.append("<td>").append(escHtml(fk.getReferencedTableName())).append("</td>");
                    sb.append("<td>").append(escHtml(fk.getReferencedColumnName())).append("</td></tr>\n");
                }
                sb.append("</table></div>\n");
            }

            // Check Constraints
            if (table.getCheckConstraints() != null && !table.getCheckConstraints().isEmpty()) {
                sb.append("<div class=\"check-section\"><h3>CHECK 约束</h3><table><tr><th>约束名</th><th>表达式</th></tr>\n");
                for (TableVO.CheckConstraintVO chk : table.getCheckConstraints()) {
                    sb.append("<tr><td>").append(escHtml(chk.getConstraintName() != null ? chk.getConstraintName() : "")).append("</td>");
                    sb.append("<td>").append(escHtml(chk.getCheckClause() != null ? chk.getCheckClause() : "")).append("</td></tr>\n");
                }
                sb.append("</table></div>\n");
            }

            // Closes the table-section div opened for this table; every table adds exactly one.
            sb.append("</div>\n");
        }

        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Mirrors generateHtml section for section. The difference is that every cell is escaped with
     * escMd, so no value can add a column or break a row.
     */
    private String generateMarkdown(String dsName, String databaseName, String schemaName,
                                    String timestamp, List<TableVO> tables) {
        StringBuilder sb = new StringBuilder();
        sb.append("# 数据字典 — ").append(escMd(databaseName)).append("\n\n");
        // The source line is a blockquote; the schema is added only when non-blank, as in the HTML
        // header.
        sb.append("> ").append(escMd(dsName)).append(" / ").append(escMd(databaseName));
        if (schemaName != null && !schemaName.isBlank()) sb.append(" / ").append(escMd(schemaName));
        sb.append(" — ").append(timestamp).append("\n\n");

        for (TableVO table : tables) {
            Set<String> fkCols = table.getForeignKeys() != null
                    ? table.getForeignKeys().stream().map(TableVO.ForeignKeyVO::getColumnName).collect(Collectors.toSet())
                    : Set.of();

            // Each table gets a level-two heading, with its comment after a dash when present.
            sb.append("## ").append(escMd(table.getTableName()));
            if (table.getTableComment() != null && !table.getTableComment().isEmpty()) {
                sb.append(" — ").append(escMd(table.getTableComment()));
            }
            sb.append("\n\n");

            // Columns
            sb.append("| 列名 | 类型 | 可空 | 默认值 | 注释 | 约束 |\n");
            // The separator must have the same six cells as the header, or renderers will not
            // treat the block as a table.
            sb.append("|------|------|------|--------|------|------|\n");
            List<TableVO.ColumnVO> columns = table.getColumns() != null ? table.getColumns() : List.of();
            for (TableVO.ColumnVO col : columns) {
                // Tags are fixed literals and are not escaped; PK plus FK gives "PK, FK", and FK
                // alone gives "FK".
                String tags = "";
                if (Boolean.TRUE.equals(col.getPrimaryKey())) tags += "PK";
                if (fkCols.contains(col.getColumnName())) tags += (tags.isEmpty() ? "" : ", ") + "FK";
                // escMd maps null to "" and line breaks to spaces, which keeps each row on one
                // line with the right number of cells.
                sb.append("| ").append(escMd(col.getColumnName()))
                  .append(" | ").append(escMd(formatType(col)))
                  .append(" | ").append(Boolean.TRUE.equals(col.getNullable()) ? "YES" : "NO")
                  .append(" | ").append(escMd(col.getDefaultValue()))
                  .append(" | ").append(escMd(col.getColumnComment()))
                  .append(" | ").append(tags)
                  .append(" |\n");
            }
            // The blank line ends the table, so the next heading is not read as another row.
            sb.append("\n");

            // Indices
            if (table.getIndices() != null && !table.getIndices().isEmpty()) {
                sb.append("### 索引\n\n");
                // Header and separator are written in one append; the index column cell is escaped
                // after joining, so a '|' inside a column name is escaped too.
                sb.append("| 索引名 | 唯一 | 列 |\n|--------|------|----|\n");
                for (TableVO.IndexVO idx : table.getIndices()) {
                    sb.append("| ").append(escMd(idx.getIndexName()))
                      .append(" | ").append(Boolean.TRUE.equals(idx.getUnique()) ? "YES" : "NO")
                      .append(" | ").append(escMd(String.join(", ", idx.getColumnNames() != null ? idx.getColumnNames() : List.of())))
                      .append(" |\n");
                }
                sb.append("\n");
            }

            // Foreign Keys
            if (table.getForeignKeys() != null && !table.getForeignKeys().isEmpty()) {
                sb.append("### 外键\n\n");
                // Four cells here must match the four cells written per foreign key row.
                sb.append("| 约束名 | 列 | 引用表 | 引用列 |\n|--------|----|--------|--------|\n");
                for (TableVO.ForeignKeyVO fk : table.getForeignKeys()) {
                    sb.append("| ").append(escMd(fk.getConstraintName()))
                      .append(" | ").append(escMd(fk.getColumnName()))
                      .append(" | ").append(escMd(fk.getReferencedTableName()))
                      .append(" | ").append(escMd(fk.getReferencedColumnName()))
                      .append(" |\n");
                }
                sb.append("\n");
            }

            // Check Constraints
            if (table.getCheckConstraints() != null && !table.getCheckConstraints().isEmpty()) {
                sb.append("### CHECK 约束\n\n");
                // Check clauses often hold parentheses and operators, all of which escMd
                // backslash-escapes.
                sb.append("| 约束名 | 表达式 |\n|--------|--------|\n");
                for (TableVO.CheckConstraintVO chk : table.getCheckConstraints()) {
                    sb.append("| ").append(escMd(chk.getConstraintName()))
                      .append(" | ").append(escMd(chk.getCheckClause()))
                      .append(" |\n");
                }
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Appends size and scale to the raw type name. For example, DECIMAL with size 10 and digits 2
     * gives "DECIMAL(10,2)", and VARCHAR with size 255 and digits 0 gives "VARCHAR(255)". A null
     * or non-positive size gives the bare type, and the digits are then ignored.
     */
    private String formatType(TableVO.ColumnVO col) {
        String type = col.getDataType() != null ? col.getDataType() : "";
        if (col.getColumnSize() != null && col.getColumnSize() > 0) {
            type += "(" + col.getColumnSize();
            if (col.getDecimalDigits() != null && col.getDecimalDigits() > 0) {
                type += "," + col.getDecimalDigits();
            }
            type += ")";
        }
        return type;
    }

    /**
     * '&' is replaced first so the entities added afterwards are not escaped twice; "<a&b>"
     * becomes "&lt;a&amp;b&gt;". Both quote kinds are escaped, so the result is also safe inside
     * attribute values.
     */
    private String escHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Escapes with a backslash every character listed below, plus the backtick, after flattening
     * line breaks to spaces. "\r\n" is replaced before lone "\n" and "\r", so a Windows line break
     * becomes one space rather than two.
     */
    String escMd(String s) {
        if (s == null) return "";
        String normalized = s.replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
        // The leading "\\" is one backslash, so backslashes themselves are escaped; "a|b" becomes
        // "a\|b" and "1.5" becomes "1\.5".
        String markdownPunctuation = "\\*_{}[]<>()#+-.!|~";
        StringBuilder escaped = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (ch == '`' || markdownPunctuation.indexOf(ch) >= 0) {
                escaped.append('\\');
            }
            escaped.append(ch);
        }
        return escaped.toString();
    }

    /**
     * Follows getCause to the deepest throwable and stops when an exception is its own cause. If
     * that throwable's message is null or blank, its simple class name is used instead, so a
     * message-less NullPointerException yields "NullPointerException".
     */
    private String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message != null && !message.isBlank() ? message : current.getClass().getSimpleName();
    }
}
