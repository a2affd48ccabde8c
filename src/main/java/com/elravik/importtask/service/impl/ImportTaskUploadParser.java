/*
 * Turns an uploaded CSV or JSON file into multi-row INSERT statements for one table of a looked-up
 * data source, handing them to a consumer one batch at a time. streamBatches resolves the data
 * source and the quoted table name, then dispatches on the import type. The CSV path samples the
 * first line to pick a delimiter, then reads records with CsvRecordReader. The JSON path reads the
 * file twice: once to gather the union of field names, once to collect row values. Both paths
 * group rows into batches of batchSize, number source rows from 2, and poll the cancellation
 * supplier before each row and before the final partial batch.
 */
package com.elravik.importtask.service.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.common.SqlDialectHelper;
import com.elravik.entity.DataSource;
import com.elravik.importtask.dto.ImportTaskBatchDTO;
import com.elravik.importtask.dto.ImportTaskUploadDTO;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.utils.SqlIdentifierUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/** 以流式方式将上传文件的每一行校验解析为提交执行用的分批 SQL。 */
@Component
@RequiredArgsConstructor
public class ImportTaskUploadParser {

    /**
     * Batch size used when the request leaves it null.
     */
    static final int DEFAULT_BATCH_SIZE = 500;
    /**
     * Upper bound on characters scanned while guessing the CSV delimiter.
     */
    private static final int DELIMITER_SAMPLE_CHARS = 65536;

    private final ObjectMapper objectMapper;
    private final DataSourceMapper dataSourceMapper;

    /**
     * A missing data source fails with 404 before the file is opened. Import type matching ignores
     * case, so "csv" and "Json" are accepted.
     */
    public void streamBatches(Path uploadPath, ImportTaskUploadDTO request,
                              BooleanSupplier cancellationRequested, Consumer<ImportTaskBatchDTO> batchConsumer) {
        DataSource dataSource = dataSourceMapper.selectById(request.getDataSourceId());
        if (dataSource == null) {
            throw new BusinessException(404, "数据源不存在");
        }
        // Cancellation before parsing returns without emitting any batch.
        if (cancellationRequested.getAsBoolean()) return;
        int batchSize = request.getBatchSize() == null ? DEFAULT_BATCH_SIZE : request.getBatchSize();
        String type = request.getImportType().toUpperCase(Locale.ROOT);
        String tableName = qualifiedTableName(request, dataSource.getDbType());
        try {
            if ("CSV".equals(type)) {
                streamCsv(uploadPath, tableName, dataSource.getDbType(), batchSize, cancellationRequested, batchConsumer);
            } else if ("JSON".equals(type)) {
                streamJson(uploadPath, tableName, dataSource.getDbType(), batchSize, cancellationRequested, batchConsumer);
            } else {
                throw new BusinessException(400, "直传导入仅支持 CSV 或 JSON 文件");
            }
        } catch (BusinessException e) {
            // Business errors are rethrown unchanged so their status codes reach the caller; only
            // I/O failures are wrapped.
            throw e;
        } catch (IOException e) {
            throw new BusinessException("读取上传导入文件失败", e);
        }
    }

    /**
     * The delimiter probe opens the file separately, so this reader starts from the beginning and
     * its first record is the header. Fields beyond the header count are dropped. Blank records
     * are skipped by readRecord and do not advance sourceRow, so row numbers count records, not
     * physical lines.
     */
    private void streamCsv(Path path, String tableName, String dbType, int batchSize,
                           BooleanSupplier cancellationRequested, Consumer<ImportTaskBatchDTO> batchConsumer) throws IOException {
        char delimiter = detectDelimiter(path);
        try (CsvRecordReader reader = new CsvRecordReader(Files.newInputStream(path), delimiter)) {
            List<String> headers = reader.readRecord();
            validateHeaders(headers, "CSV");
            List<List<Object>> batch = new ArrayList<>(batchSize);
            // Row 1 is the header, so the first data record is row 2.
            int sourceRow = 2;
            int startRow = sourceRow;
            int batchIndex = 0;
            List<String> record;
            while (!cancellationRequested.getAsBoolean() && (record = reader.readRecord()) != null) {
                List<Object> values = new ArrayList<>(headers.size());
                for (int i = 0; i < headers.size(); i++) {
                    // 缺失的列和值为 \N 的字段视为 NULL。
                    if (i >= record.size() || "\\N".equals(record.get(i))) values.add(null);
                    else values.add(record.get(i));
                }
                batch.add(values);
                // With batchSize 500, the first full batch covers rows 2 to 501 and startRow
                // becomes 502 for the next one.
                if (batch.size() == batchSize) {
                    emitBatch(batchConsumer, batchIndex++, startRow, sourceRow, tableName, headers, batch, dbType);
                    batch = new ArrayList<>(batchSize);
                    startRow = sourceRow + 1;
                }
                sourceRow++;
            }
            // sourceRow has already moved past the last record, hence sourceRow - 1. For example,
            // three data rows end with sourceRow 5 and emit rows 2 to 4.
            if (!cancellationRequested.getAsBoolean() && !batch.isEmpty()) {
                emitBatch(batchConsumer, batchIndex, startRow, sourceRow - 1, tableName, headers, batch, dbType);
            }
        }
    }

    /**
     * Headers are the union of keys across all objects, so an object lacking a key contributes
     * NULL for that column. An empty array yields no headers and fails validation. If cancelled
     * during the first pass, the method returns before the partial header list is used.
     */
    private void streamJson(Path path, String tableName, String dbType, int batchSize,
                            BooleanSupplier cancellationRequested, Consumer<ImportTaskBatchDTO> batchConsumer) throws IOException {
        List<String> headers = collectJsonHeaders(path, cancellationRequested);
        if (cancellationRequested.getAsBoolean()) return;
        validateHeaders(headers, "JSON");
        try (InputStream inputStream = Files.newInputStream(path);
             JsonParser parser = objectMapper.getFactory().createParser(inputStream)) {
            requireJsonArray(parser);
            List<List<Object>> batch = new ArrayList<>(batchSize);
            int sourceRow = 2;
            int startRow = sourceRow;
            int batchIndex = 0;
            JsonToken token;
            // A null token means input ended before the closing bracket; any element that is not
            // an object is rejected.
            while (!cancellationRequested.getAsBoolean() && (token = parser.nextToken()) != JsonToken.END_ARRAY) {
                if (token == null) throw new BusinessException(400, "JSON 数组未正常结束");
                if (token != JsonToken.START_OBJECT) throw new BusinessException(400, "JSON 导入仅支持对象数组");
                // readTree consumes the whole object, leaving the parser positioned for the next
                // element's token.
                JsonNode obj = objectMapper.readTree(parser);
                List<Object> values = new ArrayList<>(headers.size());
                for (String header : headers) values.add(jsonValue(obj.get(header)));
                batch.add(values);
                if (batch.size() == batchSize) {
                    emitBatch(batchConsumer, batchIndex++, startRow, sourceRow, tableName, headers, batch, dbType);
                    batch = new ArrayList<>(batchSize);
                    startRow = sourceRow + 1;
                }
                sourceRow++;
            }
            if (!cancellationRequested.getAsBoolean() && !batch.isEmpty()) {
                emitBatch(batchConsumer, batchIndex, startRow, sourceRow - 1, tableName, headers, batch, dbType);
            }
        }
    }

    /**
     * The LinkedHashSet keeps keys in first-seen order across objects and drops repeats. Only
     * top-level field names are collected.
     */
    private List<String> collectJsonHeaders(Path path, BooleanSupplier cancellationRequested) throws IOException {
        Set<String> headers = new LinkedHashSet<>();
        try (InputStream inputStream = Files.newInputStream(path);
             JsonParser parser = objectMapper.getFactory().createParser(inputStream)) {
            requireJsonArray(parser);
            JsonToken token;
            while (!cancellationRequested.getAsBoolean() && (token = parser.nextToken()) != JsonToken.END_ARRAY) {
                if (token == null) throw new BusinessException(400, "JSON 数组未正常结束");
                if (token != JsonToken.START_OBJECT) throw new BusinessException(400, "JSON 导入仅支持对象数组");
                JsonNode obj = objectMapper.readTree(parser);
                Iterator<String> fields = obj.fieldNames();
                fields.forEachRemaining(headers::add);
            }
        }
        return new ArrayList<>(headers);
    }

    /**
     * An empty file also fails here, because its first token is null rather than START_ARRAY.
     */
    private static void requireJsonArray(JsonParser parser) throws IOException {
        if (parser.nextToken() != JsonToken.START_ARRAY) {
            throw new BusinessException(400, "JSON 导入根节点必须是数组");
        }
    }

    /**
     * Integers become BigInteger and decimals become BigDecimal, so large or precise numbers are
     * not narrowed. Nested arrays and objects are serialized back to JSON text, which sqlValue
     * then quotes as a string. Missing keys and JSON null both map to null.
     */
    private Object jsonValue(JsonNode node) throws IOException {
        if (node == null || node.isNull()) return null;
        if (node.isTextual()) return node.textValue();
        if (node.isBoolean()) return node.booleanValue();
        if (node.isIntegralNumber()) return node.bigIntegerValue();
        if (node.isFloatingPointNumber()) return node.decimalValue();
        return objectMapper.writeValueAsString(node);
    }

    /**
     * The index is the zero-based batch order; the start and end rows are inclusive source row
     * numbers.
     */
    private static void emitBatch(Consumer<ImportTaskBatchDTO> batchConsumer, int index, int startRow, int endRow,
                                  String tableName, List<String> headers, List<List<Object>> rows, String dbType) {
        ImportTaskBatchDTO dto = new ImportTaskBatchDTO();
        dto.setIndex(index);
        dto.setSourceStartRow(startRow);
        dto.setSourceEndRow(endRow);
        dto.setRowCount(rows.size());
        dto.setSql(buildInsertSql(tableName, headers, rows, dbType));
        batchConsumer.accept(dto);
    }

    /**
     * Produces, for example, INSERT INTO t (a, b) VALUES (1, NULL), ('x', 2); with each column
     * name passed through quoteId. Both callers build every row with exactly one value per header,
     * so the column and value counts match.
     */
    private static String buildInsertSql(String tableName, List<String> headers, List<List<Object>> rows, String dbType) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
        for (int i = 0; i < headers.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append(SqlIdentifierUtils.quoteId(headers.get(i), dbType));
        }
        sql.append(") VALUES\n");
        for (int r = 0; r < rows.size(); r++) {
            if (r > 0) sql.append(",\n");
            sql.append('(');
            List<Object> row = rows.get(r);
            for (int c = 0; c < row.size(); c++) {
                if (c > 0) sql.append(", ");
                sql.append(sqlValue(row.get(c), dbType));
            }
            sql.append(')');
        }
        return sql.append(';').toString();
    }

    /**
     * Booleans render as TRUE/FALSE for the PostgreSQL family and as 1/0 otherwise, including when
     * dbType is null. Non-finite floating values become NULL. BigDecimal uses plain notation, so
     * 1E+3 renders as 1000. Any other value is wrapped in single quotes with embedded quotes
     * doubled, so O'Brien renders as 'O''Brien'.
     */
    private static String sqlValue(Object value, String dbType) {
        if (value == null) return "NULL";
        if (value instanceof Boolean b) {
            boolean pg = dbType != null && SqlDialectHelper.isPGFamily(dbType);
            return pg ? (b ? "TRUE" : "FALSE") : (b ? "1" : "0");
        }
        if (value instanceof Number n) {
            if (n instanceof Double d && !Double.isFinite(d)) return "NULL";
            if (n instanceof Float f && !Float.isFinite(f)) return "NULL";
            if (n instanceof BigDecimal decimal) return decimal.toPlainString();
            return n.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * The table name is trimmed before quoting. A null or blank schema omits the prefix; otherwise
     * schema and table are quoted separately and joined by a dot.
     */
    private static String qualifiedTableName(ImportTaskUploadDTO request, String dbType) {
        String table = SqlIdentifierUtils.quoteId(request.getTableName().trim(), dbType);
        String schema = trimToNull(request.getSchemaName());
        return schema == null ? table : SqlIdentifierUtils.quoteId(schema, dbType) + "." + table;
    }

    /**
     * The duplicate check compares exact strings, so "ID" and "id" are both accepted.
     */
    private static void validateHeaders(List<String> headers, String type) {
        if (headers == null || headers.isEmpty()) {
            throw new BusinessException(400, type + " 文件没有可用表头");
        }
        Set<String> seen = new HashSet<>();
        for (String header : headers) {
            if (header == null || header.isBlank()) {
                throw new BusinessException(400, type + " 文件包含空列名");
            }
            if (!seen.add(header)) {
                throw new BusinessException(400, type + " 文件包含重复列名: " + header);
            }
        }
    }

    /**
     * Counts candidate delimiters on the first line only, stopping at the first unquoted line
     * break or after 65536 characters. A leading BOM is skipped, and characters inside double
     * quotes are ignored. For a header like a;b;c,d, the semicolon count of 2 beats the comma
     * count of 1, so ';' is chosen.
     */
    private static char detectDelimiter(Path path) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            int[] counts = new int[4];
            char[] delimiters = {',', '\t', ';', '|'};
            boolean quoted = false;
            int c; int read = 0;
            while (read++ < DELIMITER_SAMPLE_CHARS && (c = reader.read()) >= 0) {
                if (c == '\ufeff' && read == 1) continue;
                if (c == '"') {
                    quoted = !quoted;
                    continue;
                }
                if (!quoted && (c == '\n' || c == '\r')) break;
                if (quoted) continue;
                for (int i = 0; i < delimiters.length; i++) {
                    if (c == delimiters[i]) counts[i]++;
                }
            }
            int max = 0;
            // The strict comparison resolves ties toward the earlier candidate in the order comma,
            // tab, semicolon, pipe. If no candidate appears at all, the result is a comma.
            for (int i = 1; i < counts.length; i++) if (counts[i] > counts[max]) max = i;
            return counts[max] == 0 ? ',' : delimiters[max];
        }
    }

    private static String trimToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Wraps the stream in a UTF-8 reader with two characters of pushback. The firstCharacter flag
     * strips a BOM only at the very start of the stream, not at the start of each record.
     */
    private static final class CsvRecordReader implements AutoCloseable {
        private final PushbackReader reader;
        private final char delimiter;
        private boolean firstCharacter = true;

        private CsvRecordReader(InputStream inputStream, char delimiter) {
            this.reader = new PushbackReader(new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)), 2);
            this.delimiter = delimiter;
        }

        /**
         * Returns one record's fields, or null at end of input. A quote opens a quoted section
         * only at the start of a field; elsewhere it is kept literally. Line breaks inside quotes
         * stay in the field value. CR, LF and CRLF each end a record. Records whose fields are all
         * blank or whitespace, such as an empty line or " , ", are skipped by looping again.
         */
        private List<String> readRecord() throws IOException {
            while (true) {
                List<String> values = new ArrayList<>();
                StringBuilder current = new StringBuilder();
                boolean quoted = false;
                boolean readAnyCharacter = false;
                int c;
                while ((c = reader.read()) >= 0) {
                    if (firstCharacter) {
                        firstCharacter = false;
                        if (c == '\ufeff') continue;
                    }
                    readAnyCharacter = true;
                    if (quoted) {
                        if (c == '"') {
                            // Peeks one character to tell a doubled quote, which is kept as a
                            // literal quote, from a closing quote; any other peeked character is
                            // pushed back.
                            int next = reader.read();
                            if (next == '"') current.append('"');
                            else { quoted = false; if (next >= 0) reader.unread(next); }
                        } else current.append((char) c);
                        continue;
                    }
                    if (c == '"' && current.length() == 0) { quoted = true; continue; }
                    if (c == delimiter) { values.add(current.toString()); current.setLength(0); continue; }
                    if (c == '\n' || c == '\r') {
                        // Consumes the LF after a CR so CRLF counts as one record break.
                        if (c == '\r') {
                            int next = reader.read();
                            if (next >= 0 && next != '\n') reader.unread(next);
                        }
                        values.add(current.toString());
                        break;
                    }
                    current.append((char) c);
                }
                // At end of input, the last field is still added, so a file without a trailing
                // newline keeps its final record. If nothing at all was read, including a file
                // that holds only a BOM, the result is null.
                if (c < 0) {
                    if (!readAnyCharacter && values.isEmpty() && current.length() == 0) return null;
                    if (quoted) throw new BusinessException(400, "CSV 文件存在未闭合引号");
                    values.add(current.toString());
                }
                if (values.stream().allMatch(value -> value.trim().isEmpty())) {
                    if (c < 0) return null;
                    continue;
                }
                return values;
            }
        }

        /**
         * Closing the pushback reader also closes the wrapped readers and the file input stream.
         */
        @Override
        public void close() throws IOException { reader.close(); }
    }
}
