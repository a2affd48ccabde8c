/*
 * Resolves a saved MongoDB data source, obtains a client for it from the connection manager, and
 * serves database and collection listings, collection metadata and execution of shell-style
 * scripts. execute accepts either db.collection.operation(args) or db.runCommand(...); it rewrites
 * shell macros and unquoted keys into extended JSON with preprocessMongoScript, parses the result
 * with Document.parse and calls the driver. Insert, update and delete operations, runCommand write
 * commands and aggregation $out/$merge stages are refused unless the data source's properties JSON
 * sets allowWrite to true. Replies are converted recursively into plain maps and lists, and the
 * keys of the first row become the column list.
 */
package com.elravik.service.nosql;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.config.mongo.MongoConnectionManager;
import com.elravik.dto.DataSourceDTO;
import com.elravik.dto.mongo.MongoCollectionDetailRequest;
import com.elravik.dto.mongo.MongoExecuteRequest;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.NativeDataSourceResolver;
import com.elravik.vo.NoSqlResultVO;
import com.elravik.vo.mongo.CollectionIndexVO;
import com.elravik.vo.mongo.CollectionInfoVO;
import com.elravik.vo.mongo.SampleFieldVO;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertManyResult;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MongoServiceImpl implements MongoService {

    private static final Logger log = LoggerFactory.getLogger(MongoServiceImpl.class);

    private final MongoConnectionManager connectionManager;
    private final NativeDataSourceResolver dataSourceResolver;
    private final DataSourcePasswordCrypto passwordCrypto;
    /**
     * Reads the data source properties JSON, and also reads the array arguments of insertMany and
     * aggregate with single-quoted strings allowed.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Group 1 is the collection name, group 2 the operation and group 3 everything up to the last
     * ')' (greedy, and DOTALL lets arguments span lines); a trailing ';' is optional. Example:
     * db.users.find({age:{$gt:1}}); gives users, find and {age:{$gt:1}}. Names are \w+ only, so a
     * collection name containing '.' or '-' does not match.
     */
    private static final java.util.regex.Pattern SHELL_PATTERN =
            java.util.regex.Pattern.compile("^\\s*db\\.(\\w+)\\.(\\w+)\\((.*)\\)\\s*;?\\s*$", java.util.regex.Pattern.DOTALL);

    /** runCommand names (lower case) that modify data, schema, users or server state. */
    private static final Set<String> RUN_COMMAND_WRITE_COMMANDS = Set.of(
            "insert", "update", "delete", "drop", "dropdatabase", "create",
            "createindexes", "dropindexes", "deleteindexes", "reindex", "renamecollection",
            "findandmodify", "bulkwrite", "applyops", "collmod", "converttocapped",
            "clonecollectionascapped", "compact", "eval",
            "createuser", "updateuser", "dropuser", "dropallusersfromdatabase",
            "grantrolestouser", "revokerolesfromuser",
            "createrole", "updaterole", "droprole", "dropallrolesfromdatabase",
            "grantprivilegestorole", "revokeprivilegesfromrole",
            "grantrolestorole", "revokerolesfromrole",
            "shutdown", "setparameter", "setfeaturecompatibilityversion", "killop",
            "enablesharding", "shardcollection");

    public MongoServiceImpl(MongoConnectionManager connectionManager, NativeDataSourceResolver dataSourceResolver, DataSourcePasswordCrypto passwordCrypto) {
        this.connectionManager = connectionManager;
        this.dataSourceResolver = dataSourceResolver;
        this.passwordCrypto = passwordCrypto;
    }

    /**
     * Names come back sorted in natural String order, which is case-sensitive, so "Zeta" sorts
     * before "alpha".
     */
    @Override
    public List<String> getDatabases(Long dataSourceId) {
        DataSource config = getConfig(dataSourceId);
        MongoClient client = connectionManager.getClient(config);
        return StreamSupport.stream(client.listDatabaseNames().spliterator(), false)
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * The database name is passed to the driver as given; the collection names are sorted the same
     * way as database names.
     */
    @Override
    public List<String> getCollections(Long dataSourceId, String database) {
        DataSource config = getConfig(dataSourceId);
        MongoClient client = connectionManager.getClient(config);
        MongoDatabase db = client.getDatabase(database);
        return StreamSupport.stream(db.listCollectionNames().spliterator(), false)
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Builds the index list and a field sample for one collection, using two separate reads.
     */
    @Override
    public CollectionInfoVO getCollectionInfo(MongoCollectionDetailRequest request) {
        DataSource config = getConfig(request.getDataSourceId());
        MongoClient client = connectionManager.getClient(config);
        MongoDatabase db = client.getDatabase(request.getDatabase());
        MongoCollection<Document> collection = db.getCollection(request.getCollection());

        CollectionInfoVO info = new CollectionInfoVO();
        info.setCollectionName(request.getCollection());

        // indexes
        List<CollectionIndexVO> indexes = new ArrayList<>();
        // Reads each index description for its name, its key specification and its unique flag.
        for (Document idxDoc : collection.listIndexes()) {
            CollectionIndexVO idx = new CollectionIndexVO();
            idx.setName(idxDoc.getString("name"));
            // Key values are rendered with String.valueOf, so an ascending key becomes "1" and a
            // text index becomes "text"; LinkedHashMap keeps the order of compound key fields.
            Document keyDoc = (Document) idxDoc.get("key");
            if (keyDoc != null) {
                Map<String, String> keys = new LinkedHashMap<>();
                keyDoc.forEach((k, v) -> keys.put(k, String.valueOf(v)));
                idx.setKeys(keys);
            }
            // When the index has no "unique" entry, getBoolean returns null and
            // Boolean.TRUE.equals turns that into false.
            idx.setUnique(Boolean.TRUE.equals(idxDoc.getBoolean("unique")));
            indexes.add(idx);
        }
        info.setIndexes(indexes);

        // sample fields (take first document as sample)
        List<SampleFieldVO> fields = new ArrayList<>();
        // Only the first document returned by an unfiltered find is sampled, so fields absent from
        // it are not reported, and an empty collection yields an empty list. The type is the
        // simple name of the decoded Java class, such as "String", "Integer" or "ObjectId".
        Document sample = collection.find().first();
        if (sample != null) {
            sample.forEach((k, v) -> {
                SampleFieldVO f = new SampleFieldVO();
                f.setName(k);
                f.setType(v == null ? "null" : v.getClass().getSimpleName());
                fields.add(f);
            });
        }
        info.setSampleFields(fields);

        return info;
    }

    /**
     * Preprocess MongoDB shell syntax to make it parseable by Document.parse (JSON).
     * Converts: ObjectId("xxx") → {"$oid":"xxx"}
     *           ISODate("xxx") → {"$date":"xxx"}
     *           new Date("xxx") → {"$date":"xxx"}
     *           NumberLong("x") → {"$numberLong":"x"}
     *           NumberInt("x") → {"$numberInt":"x"}
     *           NumberDecimal("x") → {"$numberDecimal":"x"}
     */
    public static String preprocessMongoScript(String input) {
        // Null or blank input is returned unchanged. Otherwise macros are rewritten first and keys
        // quoted second; for example {_id:ObjectId("abc")} becomes {_id:{"$oid":"abc"}} and then
        // {"_id":{"$oid":"abc"}}.
        if (input == null || input.isBlank()) return input;
        return quoteUnquotedFieldNames(replaceShellMacros(input));
    }

    /**
     * A single-pass scanner that tracks comment and string state. Text inside strings and
     * comments, including the comment markers themselves, is copied verbatim, so a macro name
     * written inside a string is never rewritten.
     */
    private static String replaceShellMacros(String input) {
        StringBuilder out = new StringBuilder(input.length() + 16);
        char quote = 0;
        boolean escaped = false;
        boolean lineComment = false;
        boolean blockComment = false;

        for (int i = 0; i < input.length(); i++) {
            char current = input.charAt(i);
            // At the end of the input, next is 0, which never equals '/' or '*', so a lone
            // trailing '/' is copied as plain text.
            char next = i + 1 < input.length() ? input.charAt(i + 1) : 0;

            if (lineComment) {
                out.append(current);
                if (current == '\r' || current == '\n') {
                    lineComment = false;
                }
                continue;
            }
            if (blockComment) {
                out.append(current);
                if (current == '*' && next == '/') {
                    out.append(next);
                    i++;
                    blockComment = false;
                }
                continue;
            }

            // The escaped flag keeps a \" or \' inside a string from closing it; only the same
            // kind of quote that opened the string closes it.
            if (quote != 0) {
                out.append(current);
                if (escaped) {
                    escaped = false;
                } else if (current == '\\') {
                    escaped = true;
                } else if (current == quote) {
                    quote = 0;
                }
                continue;
            }

            if (current == '/' && next == '/') {
                out.append("//");
                i++;
                lineComment = true;
                continue;
            }
            if (current == '/' && next == '*') {
                out.append("/*");
                i++;
                blockComment = true;
                continue;
            }
            if (current == '"' || current == '\'') {
                quote = current;
                out.append(current);
                continue;
            }

            // appendShellMacro returns a position past the macro when it wrote a replacement, or
            // offset itself when nothing matched. Setting i to macroEnd - 1 lets the loop's i++
            // resume exactly after the closing ')'.
            int macroEnd = appendShellMacro(input, i, out);
            if (macroEnd > i) {
                i = macroEnd - 1;
            } else {
                out.append(current);
            }
        }
        return out.toString();
    }

    /**
     * Tries to rewrite one macro that starts exactly at offset, appending the replacement to out.
     * The argument has to be a single double-quoted string; a single-quoted or numeric argument
     * such as NumberInt(5), a missing '(' or a missing ')' all return offset, and the caller then
     * copies the text unchanged.
     */
    private static int appendShellMacro(String input, int offset, StringBuilder out) {
        // Rejects a token that follows an identifier character or '.', so neither myObjectId("x")
        // nor obj.ISODate("x") is rewritten.
        if (offset > 0) {
            char previous = input.charAt(offset - 1);
            if (isMongoFieldPart(previous) || previous == '.') {
                return offset;
            }
        }

        String jsonKey;
        int cursor;
        if (matchesMongoToken(input, offset, "ObjectId")) {
            jsonKey = "$oid";
            cursor = offset + "ObjectId".length();
        } else if (matchesMongoToken(input, offset, "ISODate")) {
            jsonKey = "$date";
            cursor = offset + "ISODate".length();
        } else if (matchesMongoToken(input, offset, "NumberLong")) {
            jsonKey = "$numberLong";
            cursor = offset + "NumberLong".length();
        } else if (matchesMongoToken(input, offset, "NumberInt")) {
            jsonKey = "$numberInt";
            cursor = offset + "NumberInt".length();
        } else if (matchesMongoToken(input, offset, "NumberDecimal")) {
            jsonKey = "$numberDecimal";
            cursor = offset + "NumberDecimal".length();
        } else if (matchesMongoToken(input, offset, "new")) {
            cursor = offset + "new".length();
            int beforeWhitespace = cursor;
            cursor = skipMongoWhitespace(input, cursor);
            if (cursor == beforeWhitespace || !matchesMongoToken(input, cursor, "Date")) {
                return offset;
            }
            jsonKey = "$date";
            cursor += "Date".length();
        } else {
            return offset;
        }

        cursor = skipMongoWhitespace(input, cursor);
        if (cursor >= input.length() || input.charAt(cursor) != '(') {
            return offset;
        }
        cursor = skipMongoWhitespace(input, cursor + 1);
        if (cursor >= input.length() || input.charAt(cursor) != '"') {
            return offset;
        }

        // argumentStart points at the opening quote, so the copied slice includes both quotes; a
        // backslash skips the next character, so \" does not end the argument.
        int argumentStart = cursor;
        boolean escaped = false;
        cursor++;
        for (; cursor < input.length(); cursor++) {
            char current = input.charAt(cursor);
            if (escaped) {
                escaped = false;
            } else if (current == '\\') {
                escaped = true;
            } else if (current == '"') {
                break;
            }
        }
        // An unterminated string runs the cursor off the end, and no rewrite is made.
        if (cursor >= input.length()) {
            return offset;
        }

        int argumentEnd = cursor + 1;
        cursor = skipMongoWhitespace(input, argumentEnd);
        if (cursor >= input.length() || input.charAt(cursor) != ')') {
            return offset;
        }

        // Whitespace around the argument is dropped: ISODate( "x" ) becomes {"$date":"x"}. The
        // returned index is one past the ')'.
        out.append("{\"").append(jsonKey).append("\":").append(input, argumentStart, argumentEnd).append('}');
        return cursor + 1;
    }

    /**
     * The token must match at offset and must not be followed by an identifier character, so
     * "NumberIntX" is not taken for NumberInt.
     */
    private static boolean matchesMongoToken(String input, int offset, String token) {
        if (!input.regionMatches(offset, token, 0, token.length())) {
            return false;
        }
        int end = offset + token.length();
        return end >= input.length() || !isMongoFieldPart(input.charAt(end));
    }

    private static int skipMongoWhitespace(String input, int offset) {
        int cursor = offset;
        while (cursor < input.length() && Character.isWhitespace(input.charAt(cursor))) {
            cursor++;
        }
        return cursor;
    }

    /**
     * Mongo shell accepts unquoted field names: {name:"value"}.
     * MongoDB extended JSON parsing (Document.parse) does not.
     */
    private static String quoteUnquotedFieldNames(String input) {
        // Only an identifier that directly follows '{', ',' or '[' (optionally after whitespace),
        // and is itself followed by optional whitespace and ':', gets double quotes. Example:
        // {name:"v", $gt : 1} becomes {"name":"v", "$gt" : 1}, while [true, false] is left alone
        // because no ':' follows. String and comment handling mirrors replaceShellMacros.
        StringBuilder out = new StringBuilder(input.length() + 16);
        boolean inString = false;
        boolean escaped = false;
        boolean lineComment = false;
        boolean blockComment = false;
        char stringQuote = 0;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            char next = i + 1 < input.length() ? input.charAt(i + 1) : 0;

            if (lineComment) {
                out.append(c);
                if (c == '\r' || c == '\n') {
                    lineComment = false;
                }
                continue;
            }
            if (blockComment) {
                out.append(c);
                if (c == '*' && next == '/') {
                    out.append(next);
                    i++;
                    blockComment = false;
                }
                continue;
            }
            if (inString) {
                out.append(c);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == stringQuote) {
                    inString = false;
                }
                continue;
            }
            if (c == '/' && next == '/') {
                out.append("//");
                i++;
                lineComment = true;
                continue;
            }
            if (c == '/' && next == '*') {
                out.append("/*");
                i++;
                blockComment = true;
                continue;
            }
            if (c == '"' || c == '\'') {
                inString = true;
                stringQuote = c;
                out.append(c);
                continue;
            }
            if (c != '{' && c != ',' && c != '[') {
                out.append(c);
                continue;
            }

            // The delimiter and the whitespace after it are copied verbatim before the possible
            // key is examined.
            out.append(c);
            int j = i + 1;
            while (j < input.length() && Character.isWhitespace(input.charAt(j))) {
                out.append(input.charAt(j));
                j++;
            }
            // Setting i to j - 1 makes the loop resume at the first non-whitespace character, so a
            // quote there still opens a string normally. A leading digit is not a field start, so
            // {1:2} is left unquoted.
            if (j >= input.length() || !isMongoFieldStart(input.charAt(j))) {
                i = j - 1;
                continue;
            }
            int start = j;
            j++;
            while (j < input.length() && isMongoFieldPart(input.charAt(j))) {
                j++;
            }
            int k = j;
            while (k < input.length() && Character.isWhitespace(input.charAt(k))) {
                k++;
            }
            if (k < input.length() && input.charAt(k) == ':') {
                out.append('"').append(input, start, j).append('"');
                // Only the identifier is consumed; the whitespace and ':' after it are copied by
                // later iterations.
                i = j - 1;
            } else {
                out.append(input, start, j);
                i = j - 1;
            }
        }
        return out.toString();
    }

    /**
     * '$' counts as a field start so that operator keys such as $set and $gt get quoted too;
     * Character.isLetter also accepts non-ASCII letters.
     */
    private static boolean isMongoFieldStart(char c) {
        return c == '$' || c == '_' || Character.isLetter(c);
    }

    /**
     * Digits are allowed only after the first character; '.' is not included, so a dotted key ends
     * the identifier at the dot.
     */
    private static boolean isMongoFieldPart(char c) {
        return c == '$' || c == '_' || Character.isLetterOrDigit(c);
    }

    /**
     * The timer starts before the data source is resolved, so the reported time includes resolving
     * the configuration and getting the client. Exceptions thrown by getConfig or getClient are
     * raised before the try block and propagate to the caller.
     */
    @Override
    public NoSqlResultVO execute(MongoExecuteRequest request) {
        long start = System.currentTimeMillis();
        DataSource config = getConfig(request.getDataSourceId());
        MongoClient client = connectionManager.getClient(config);

        String script = request.getScript().trim();

        try {
            // Parse: db.collectionName.operation(args)
            java.util.regex.Matcher m = SHELL_PATTERN.matcher(script);

            // A script that does not match the pattern is treated as a runCommand only if it
            // begins exactly with db.runCommand( after trimming; any other text returns the
            // unsupported-format error.
            if (!m.matches()) {
                // Try db.runCommand({...})
                if (script.startsWith("db.runCommand(")) {
                    // Takes the text from after "db.runCommand(" up to the last ')', so a trailing
                    // ';' is dropped.
                    String args = script.substring("db.runCommand(".length(), script.lastIndexOf(')'));
                    Document command = Document.parse(preprocessMongoScript(args));

                    // A missing or blank properties string, a missing allowWrite key, or
                    // properties JSON that fails to parse all leave writes disabled, because the
                    // exception is swallowed.
                    boolean allowWrite = false;
                    try {
                        if (config.getProperties() != null && !config.getProperties().isBlank()) {
                            JsonNode props = objectMapper.readTree(config.getProperties());
                            allowWrite = props.has("allowWrite") && props.get("allowWrite").asBoolean(false);
                        }
                    } catch (Exception ignored) {
                    }

                    // The write check runs on the parsed command before anything is sent to the
                    // server.
                    String cmdName = findRunCommandWrite(command);
                    if (!allowWrite && cmdName != null) {
                        return NoSqlResultVO.error("runCommand 写操作 '" + cmdName + "' 已被禁用。可在连接属性的 properties JSON 中设置 allowWrite=true 开启。");
                    }

                    Document result = client.getDatabase(request.getDatabase()).runCommand(command);
                    // The command reply becomes one row, and its top-level keys become the
                    // columns.
                    List<Map<String, Object>> data = List.of(documentToMap(result));
                    return NoSqlResultVO.success(new ArrayList<>(data.get(0).keySet()), data, System.currentTimeMillis() - start);
                }
                return NoSqlResultVO.error("不支持的脚本格式。支持: db.collection.find(...), db.collection.aggregate(...), db.collection.countDocuments(...), db.runCommand(...)");
            }

            String collectionName = m.group(1);
            String operation = m.group(2);
            String argsStr = m.group(3).trim();

            MongoDatabase db = client.getDatabase(request.getDatabase());
            MongoCollection<Document> collection = db.getCollection(collectionName);
            List<Map<String, Object>> data = new ArrayList<>();

            // Preprocess ObjectId(), ISODate() etc. before parsing as JSON
            String preprocessed = preprocessMongoScript(argsStr);

            // 检查连接是否允许写操作
            boolean allowWrite = false;
            try {
                if (config.getProperties() != null && !config.getProperties().isBlank()) {
                    JsonNode props = objectMapper.readTree(config.getProperties());
                    allowWrite = props.has("allowWrite") && props.get("allowWrite").asBoolean(false);
                }
            } catch (Exception ignore) { /* ignore */ }

            // The listed write operations are rejected before any collection call, so nothing
            // reaches the server when writes are disabled.
            if (!allowWrite && Set.of("insertOne", "insertMany", "updateOne", "updateMany",
                    "deleteOne", "deleteMany").contains(operation)) {
                return NoSqlResultVO.error("写操作 '" + operation
                        + "' 已被禁用。可在连接属性的 properties JSON 中设置 allowWrite=true 开启。");
            }

            switch (operation) {
                case "find" -> {
                    // Blank arguments give an empty filter that matches every document; the loop
                    // drains the whole cursor with no limit, so every match is loaded into memory.
                    Document filter = preprocessed.isBlank() ? new Document() : Document.parse(preprocessed);
                    for (Document doc : collection.find(filter)) {
                        data.add(documentToMap(doc));
                    }
                }
                case "findOne" -> {
                    Document filter = preprocessed.isBlank() ? new Document() : Document.parse(preprocessed);
                    // first() returns null when nothing matches, which leaves data empty and
                    // produces an empty result.
                    Document doc = collection.find(filter).first();
                    if (doc != null) data.add(documentToMap(doc));
                }
                case "aggregate" -> {
                    List<? extends org.bson.conversions.Bson> pipeline = parsePipeline(preprocessed);
                    // The stage check runs after the pipeline is parsed but before aggregate is
                    // called.
                    if (!allowWrite && pipelineHasWriteStage(pipeline)) {
                        return NoSqlResultVO.error("aggregate 含 $out/$merge 写阶段,已被禁用。可在连接属性的 properties JSON 中设置 allowWrite=true 开启。");
                    }
                    for (Document doc : collection.aggregate(pipeline)) {
                        data.add(documentToMap(doc));
                    }
                }
                case "countDocuments" -> {
                    Document filter = preprocessed.isBlank() ? new Document() : Document.parse(preprocessed);
                    long count = collection.countDocuments(filter);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("count", count);
                    data.add(row);
                }
                case "insertOne" -> {
                    Document doc = Document.parse(preprocessed);
                    InsertOneResult result = collection.insertOne(doc);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("acknowledged", result.wasAcknowledged());
                    // The generated or supplied _id goes through bsonValueToPlain, so an ObjectId
                    // is reported as its hex string.
                    row.put("insertedId", bsonValueToPlain(result.getInsertedId()));
                    data.add(row);
                }
                case "insertMany" -> {
                    // 兼容裸逗号分隔的 JSON 对象列表 {..},{..} → 包成数组
                    String json = preprocessed.trim();
                    if (!json.startsWith("[")) json = "[" + json + "]";
                    JsonNode array = objectMapper.reader().with(JsonReadFeature.ALLOW_SINGLE_QUOTES.mappedFeature()).readTree(json);
                    List<Document> docs = new ArrayList<>();
                    for (JsonNode node : array) {
                        docs.add(Document.parse(node.toString()));
                    }
                    InsertManyResult result = collection.insertMany(docs);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("acknowledged", result.wasAcknowledged());
                    // insertedCount is the size of the inserted-id map returned by the driver.
                    row.put("insertedCount", result.getInsertedIds().size());
                    data.add(row);
                }
                case "updateOne" -> {
                    // The split happens only at the first top-level comma; a missing second
                    // argument becomes "{}", and any text after the first comma, including a third
                    // options argument, stays in parts[1].
                    String[] parts = splitMongoArgs(preprocessed);
                    Document filter = Document.parse(parts[0]);
                    Document update = Document.parse(parts[1]);
                    UpdateResult result = collection.updateOne(filter, update);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("acknowledged", result.wasAcknowledged());
                    row.put("matchedCount", result.getMatchedCount());
                    row.put("modifiedCount", result.getModifiedCount());
                    data.add(row);
                }
                case "updateMany" -> {
                    String[] parts = splitMongoArgs(preprocessed);
                    Document filter = Document.parse(parts[0]);
                    Document update = Document.parse(parts[1]);
                    UpdateResult result = collection.updateMany(filter, update);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("acknowledged", result.wasAcknowledged());
                    row.put("matchedCount", result.getMatchedCount());
                    row.put("modifiedCount", result.getModifiedCount());
                    data.add(row);
                }
                case "deleteOne" -> {
                    Document filter = Document.parse(preprocessed);
                    DeleteResult result = collection.deleteOne(filter);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("acknowledged", result.wasAcknowledged());
                    row.put("deletedCount", result.getDeletedCount());
                    data.add(row);
                }
                case "deleteMany" -> {
                    Document filter = Document.parse(preprocessed);
                    DeleteResult result = collection.deleteMany(filter);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("acknowledged", result.wasAcknowledged());
                    row.put("deletedCount", result.getDeletedCount());
                    data.add(row);
                }
                default -> {
                    return NoSqlResultVO.error("不支持的操作: " + operation + "，支持: find, findOne, aggregate, countDocuments, insertOne, insertMany, updateOne, updateMany, deleteOne, deleteMany");
                }
            }

            if (data.isEmpty()) {
                return NoSqlResultVO.success(List.of(), List.of(), System.currentTimeMillis() - start);
            }
            // Columns come from the first row only. Example: if find returns {_id,a} and then
            // {_id,b}, the columns are [_id, a], while the second row still carries b in data.
            List<String> columns = new ArrayList<>(data.get(0).keySet());
            return NoSqlResultVO.success(columns, data, System.currentTimeMillis() - start);

        } catch (Exception e) {
            log.warn("MongoDB execute error: {}", e.getMessage(), e);
            return NoSqlResultVO.error("执行失败: " + e.getMessage());
        }
    }

    @Override
    public boolean testConnection(Long dataSourceId) {
        DataSource config = getConfig(dataSourceId);
        return connectionManager.testConnection(config);
    }

    /**
     * Builds a temporary DataSource from the form values without saving it. Only host, port,
     * database name, username, password (decrypted when present) and properties are copied.
     */
    @Override
    public boolean testConnection(DataSourceDTO dto) {
        DataSource config = new DataSource();
        config.setHost(dto.getHost());
        config.setPort(dto.getPort());
        config.setDatabaseName(dto.getDatabaseName());
        config.setUsername(dto.getUsername());
        config.setPassword(passwordCrypto.decryptIfPresent(dto.getPassword()));
        config.setProperties(dto.getProperties());
        return connectionManager.testConnection(config);
    }

    /**
     * Resolves a saved data source by id, restricted to the native MongoDB type; what happens for
     * an unknown id depends on the resolver.
     */
    private DataSource getConfig(Long dataSourceId) {
        return dataSourceResolver.resolveSaved(dataSourceId, DbTypeEnum.MONGODB_NATIVE);
    }

    /** Returns the name of the first write command found in a runCommand document, or null. */
    private static String findRunCommandWrite(Document command) {
        for (String key : command.keySet()) {
            String lower = key.toLowerCase(java.util.Locale.ROOT);
            if (RUN_COMMAND_WRITE_COMMANDS.contains(lower)) return key;
            if ("aggregate".equals(lower) && pipelineValueHasWriteStage(command.get("pipeline"))) return key;
            if ("mapreduce".equals(lower) && !(command.get("out") instanceof Document out && out.containsKey("inline"))) return key;
        }
        return null;
    }

    private static boolean pipelineValueHasWriteStage(Object pipeline) {
        // A pipeline value that is not a List counts as having no write stage; only the top-level
        // keys of each stage Document are inspected.
        if (!(pipeline instanceof List<?> stages)) return false;
        for (Object stage : stages) {
            if (stage instanceof Document d && (d.containsKey("$out") || d.containsKey("$merge"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * LinkedHashMap keeps the document's field order, and nested values are converted recursively
     * through bsonValueToJsonFriendly.
     */
    private Map<String, Object> documentToMap(Document doc) {
        Map<String, Object> map = new LinkedHashMap<>();
        doc.forEach((k, v) -> map.put(k, bsonValueToJsonFriendly(v)));
        return map;
    }

    /** Convert BSON types to JSON-friendly values for the frontend. */
    private Object bsonValueToJsonFriendly(Object v) {
        if (v == null) return null;
        if (v instanceof Document sub) return documentToMap(sub);
        if (v instanceof java.util.List<?> list) return list.stream().map(this::bsonValueToJsonFriendly).toList();
        if (v instanceof org.bson.types.ObjectId oid) return oid.toString();
        if (v instanceof java.util.Date d) return java.time.format.DateTimeFormatter.ISO_INSTANT.format(d.toInstant());
        if (v instanceof org.bson.types.Decimal128 d128) return d128.bigDecimalValue().toPlainString();
        if (v instanceof org.bson.types.Binary bin) return java.util.Base64.getEncoder().encodeToString(bin.getData());
        if (v instanceof org.bson.BsonTimestamp ts) return ts.getTime();
        if (v instanceof java.util.regex.Pattern p) return p.pattern();
        return v; // strings, numbers, booleans pass through
    }

    /** Check if aggregation pipeline contains $out or $merge (write stages). */
    private boolean pipelineHasWriteStage(List<? extends org.bson.conversions.Bson> pipeline) {
        if (pipeline == null || pipeline.isEmpty()) return false;
        return pipeline.stream().anyMatch(stage ->
                stage.toBsonDocument(
                                org.bson.Document.class,
                                com.mongodb.MongoClientSettings.getDefaultCodecRegistry())
                        .containsKey("$out")
                        || stage.toBsonDocument(
                                org.bson.Document.class,
                                com.mongodb.MongoClientSettings.getDefaultCodecRegistry())
                        .containsKey("$merge"));
    }

    /**
     * Converts BsonValue results such as insertedId with the same mapping as
     * bsonValueToJsonFriendly. DATE_TIME becomes Instant.toString (ISO-8601 UTC), TIMESTAMP its
     * seconds part, documents and arrays are converted recursively, and any other BSON type falls
     * back to toString.
     */
    private Object bsonValueToPlain(org.bson.BsonValue value) {
        if (value == null || value.isNull()) return null;
        return switch (value.getBsonType()) {
            case OBJECT_ID -> value.asObjectId().getValue().toHexString();
            case STRING -> value.asString().getValue();
            case INT32 -> value.asInt32().getValue();
            case INT64 -> value.asInt64().getValue();
            case DOUBLE -> value.asDouble().getValue();
            case DECIMAL128 -> value.asDecimal128().getValue().bigDecimalValue().toPlainString();
            case BOOLEAN -> value.asBoolean().getValue();
            case DATE_TIME -> java.time.Instant.ofEpochMilli(value.asDateTime().getValue()).toString();
            case TIMESTAMP -> value.asTimestamp().getTime();
            case BINARY -> java.util.Base64.getEncoder().encodeToString(value.asBinary().getData());
            case DOCUMENT -> {
                Map<String, Object> map = new LinkedHashMap<>();
                value.asDocument().forEach((key, child) -> map.put(key, bsonValueToPlain(child)));
                yield map;
            }
            case ARRAY -> value.asArray().stream().map(this::bsonValueToPlain).toList();
            default -> value.toString();
        };
    }

    /**
     * Blank arguments give an empty pipeline, and a single stage or a bare list without brackets
     * is wrapped into an array. Each element is re-serialized by Jackson, run through
     * preprocessMongoScript again and parsed as one stage Document.
     */
    private List<? extends org.bson.conversions.Bson> parsePipeline(String argsStr) throws Exception {
        if (argsStr.isBlank()) return List.of();
        // The pipeline is a JSON array: [{...},{...}]
        String json = argsStr.trim();
        if (!json.startsWith("[")) json = "[" + json + "]";
        List<Document> pipeline = new ArrayList<>();
        JsonNode array = objectMapper.reader().with(JsonReadFeature.ALLOW_SINGLE_QUOTES.mappedFeature()).readTree(json);
        for (JsonNode node : array) {
            pipeline.add(Document.parse(preprocessMongoScript(node.toString())));
        }
        return pipeline;
    }

    /** Split MongoDB arguments by top-level comma (outside braces/brackets). */
    private String[] splitMongoArgs(String argsStr) {
        if (argsStr == null || argsStr.isBlank()) return new String[]{"{}", "{}"};
        String s = argsStr.trim();
        int depth = 0;
        int splitPos = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{' || c == '[' || c == '(') depth++;
            else if (c == '}' || c == ']' || c == ')') depth--;
            else if (c == ',' && depth == 0) { splitPos = i; break; }
        }
        if (splitPos == -1) return new String[]{s, "{}"};
        return new String[]{s.substring(0, splitPos).trim(), s.substring(splitPos + 1).trim()};
    }
}
