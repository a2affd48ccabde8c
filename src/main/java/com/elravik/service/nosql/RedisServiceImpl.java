/*
 * Exposes a Redis data source to the application: listing logical databases, paging through keys
 * with SCAN, reading a key's full value by type, replacing a key's value in place, and running a
 * single typed-in command. Every public call first loads the stored data source through getConfig,
 * which decrypts its password, and then asks RedisConnectionManager for synchronous Lettuce
 * commands bound to the requested DB index. The data source's properties JSON drives the
 * behaviour: "mode", "maxDatabases", "allowWrite" and "allowDangerous" are each read, and missing
 * or malformed JSON falls back to the restrictive default. Free-text commands pass through
 * parseCommand, then the two block lists, then the executeRedisCommand dispatch table.
 */
package com.elravik.service.nosql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.config.redis.RedisConnectionManager;
import com.elravik.dto.DataSourceDTO;
import com.elravik.dto.redis.RedisExecuteRequest;
import com.elravik.dto.redis.RedisKeyDetailRequest;
import com.elravik.dto.redis.RedisKeyScanRequest;
import com.elravik.dto.redis.RedisKeyUpdateRequest;
import com.elravik.entity.DataSource;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DataSourceService;
import com.elravik.vo.NoSqlResultVO;
import com.elravik.vo.redis.RedisDbInfoVO;
import com.elravik.vo.redis.RedisKeyDetailVO;
import com.elravik.vo.redis.RedisKeyInfoVO;
import com.elravik.vo.redis.RedisKeyScanResultVO;

import io.lettuce.core.KeyScanCursor;
import io.lettuce.core.Range;
import io.lettuce.core.ScanArgs;
import io.lettuce.core.ScanCursor;
import io.lettuce.core.ScoredValue;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class RedisServiceImpl implements RedisService {

    private final RedisConnectionManager connectionManager;
    private final DataSourceService dataSourceService;
    private final DataSourcePasswordCrypto passwordCrypto;
    /**
     * Only used to parse the properties JSON string. Each check re-parses it rather than caching
     * the result.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /** Redis write commands that are blocked by default */
    private static final Set<String> WRITE_COMMANDS = Set.of(
            "SET", "SETEX", "SETNX", "PSETEX", "MSET", "MSETNX",
            "APPEND", "INCR", "DECR", "INCRBY", "DECRBY",
            "DEL", "UNLINK", "EXPIRE", "PEXPIRE", "EXPIREAT", "PEXPIREAT", "PERSIST",
            "RENAME", "RENAMENX",
            "LPUSH", "RPUSH", "LPOP", "RPOP", "LREM", "LTRIM", "LSET", "RPOPLPUSH",
            "SADD", "SREM", "SPOP", "SMOVE", "SUNIONSTORE", "SINTERSTORE", "SDIFFSTORE",
            "ZADD", "ZREM", "ZINCRBY", "ZREMRANGEBYRANK", "ZREMRANGEBYSCORE", "ZREMRANGEBYLEX",
            "ZUNIONSTORE", "ZINTERSTORE",
            "HSET", "HMSET", "HSETNX", "HDEL", "HINCRBY", "HINCRBYFLOAT",
            "XADD", "XDEL", "XTRIM", "XGROUP", "XACK", "XCLAIM", "XPENDING",
            "FLUSHDB", "FLUSHALL",
            "CONFIG", "DEBUG", "SHUTDOWN",
            "SAVE", "BGSAVE", "BGREWRITEAOF",
            "ACL", "CLIENT",
            "CLUSTER", "MIGRATE", "MOVE", "RESTORE",
            "SORT", "SORT_RO"
    );

    /** Redis dangerous commands that are blocked by default */
    private static final Set<String> DANGEROUS_COMMANDS = Set.of(
            "KEYS", "FLUSHDB", "FLUSHALL", "CONFIG", "DEBUG",
            "SHUTDOWN", "SAVE", "BGSAVE", "BGREWRITEAOF",
            "ACL", "CLIENT", "CLUSTER", "MIGRATE", "MOVE", "RESTORE"
    );

    /**
     * Both property lookups below parse the JSON separately and swallow any parse error, so a
     * malformed properties string yields the standalone, 16-database answer.
     */
    @Override
    public List<RedisDbInfoVO> getDatabases(Long dataSourceId) {
        DataSource config = getConfig(dataSourceId);
        // In cluster mode, only DB 0 is selectable
        String mode = "standalone";
        try {
            if (config.getProperties() != null && !config.getProperties().isBlank()) {
                JsonNode props = objectMapper.readTree(config.getProperties());
                if (props.has("mode")) {
                    // asText with a default covers a null JSON value. The lower-casing means
                    // "Cluster" or "CLUSTER" also selects the cluster branch.
                    mode = props.get("mode").asText("standalone").toLowerCase();
                }
            }
        } catch (Exception ignored) {
            // Default to standalone
        }
        // A cluster source is reported as a single entry with index 0, regardless of maxDatabases.
        if ("cluster".equals(mode)) {
            RedisDbInfoVO db = new RedisDbInfoVO();
            db.setIndex(0);
            db.setName("DB 0 (Cluster)");
            return List.of(db);
        }
        int maxDb = 16;
        try {
            if (config.getProperties() != null && !config.getProperties().isBlank()) {
                JsonNode props = objectMapper.readTree(config.getProperties());
                if (props.has("maxDatabases")) {
                    // asInt(16) returns 16 when the node can't be converted to a number. A value
                    // of 0 or less makes the loop below run zero times, so the list comes back
                    // empty.
                    maxDb = props.get("maxDatabases").asInt(16);
                }
            }
        } catch (Exception ignored) {
            // Default to 16 databases
        }
        List<RedisDbInfoVO> list = new ArrayList<>();
        for (int i = 0; i < maxDb; i++) {
            RedisDbInfoVO db = new RedisDbInfoVO();
            db.setIndex(i);
            db.setName("DB " + i);
            list.add(db);
        }
        return list;
    }

    /**
     * One SCAN step: the caller passes back the cursor from the previous response until finished
     * is true, starting at 0.
     */
    @Override
    public RedisKeyScanResultVO scanKeys(RedisKeyScanRequest request) {
        DataSource config = getConfig(request.getDataSourceId());
        RedisCommands<String, String> commands = connectionManager.getCommands(config, request.getDb());

        // COUNT is only a hint to Redis about how much work to do per step, so a page may hold
        // fewer or more keys than requested, and may even be empty while the scan is not finished.
        ScanArgs scanArgs = ScanArgs.Builder.limit(request.getCount());
        if (request.getPattern() != null && !request.getPattern().isBlank()) {
            scanArgs.match(request.getPattern());
        }

        ScanCursor cursor = ScanCursor.of(String.valueOf(request.getCursor()));
        KeyScanCursor<String> result = commands.scan(cursor, scanArgs);

        List<RedisKeyInfoVO> keys = new ArrayList<>();
        // TYPE and TTL are issued once per returned key, so a page of 100 keys costs 200 extra
        // round trips. A key that expires between SCAN and TYPE shows type "none" and TTL -2.
        for (String key : result.getKeys()) {
            RedisKeyInfoVO info = new RedisKeyInfoVO();
            info.setKey(key);
            info.setType(commands.type(key));
            info.setTtl(commands.ttl(key));
            keys.add(info);
        }

        RedisKeyScanResultVO vo = new RedisKeyScanResultVO();
        vo.setKeys(keys);
        // Lettuce returns the cursor as a string. A cursor of "0" (or none) marks the end of the
        // iteration and sets finished.
        long nextCursor = result.getCursor() == null ? 0 : Long.parseLong(result.getCursor());
        vo.setCursor(nextCursor);
        vo.setFinished(nextCursor == 0);
        return vo;
    }

    /**
     * Reads the whole value in one call per type with no paging, so a very large hash, list, set,
     * zset or stream is loaded and returned in full.
     */
    @Override
    public RedisKeyDetailVO getKeyDetail(RedisKeyDetailRequest request) {
        DataSource config = getConfig(request.getDataSourceId());
        RedisCommands<String, String> commands = connectionManager.getCommands(config, request.getDb());

        String key = request.getKey();
        RedisKeyDetailVO detail = new RedisKeyDetailVO();
        detail.setKey(key);

        // TYPE answers "none" for a missing key. That falls to the default branch, giving a null
        // value and a TTL of -2.
        String type = commands.type(key);
        detail.setType(type);
        detail.setTtl(commands.ttl(key));

        switch (type) {
            case "string":
                detail.setValue(commands.get(key));
                break;
            case "hash":
                detail.setValue(commands.hgetall(key));
                break;
            case "list":
                detail.setValue(commands.lrange(key, 0, -1));
                break;
            case "set":
                // smembers returns a Set, copied into a list here so the value has the same shape
                // as a list value.
                detail.setValue(new ArrayList<>(commands.smembers(key)));
                break;
            case "zset":
                // Each zset member becomes a {member, score} map in ascending score order. This is
                // the same shape toScoredValues accepts, so a detail response can be edited and
                // sent back through updateKey.
                List<Map<String, Object>> members = new ArrayList<>();
                commands.zrangeWithScores(key, 0, -1).forEach(sv -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("member", sv.getValue());
                    m.put("score", sv.getScore());
                    members.add(m);
                });
                detail.setValue(members);
                break;
            case "stream":
                List<Map<String, Object>> entries = new ArrayList<>();
                // An unbounded range reads every entry from the lowest to the highest ID, each as
                // {id, body} with the body being the field map.
                commands.xrange(key, Range.<String>unbounded()).forEach(entry -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", entry.getId());
                    m.put("body", entry.getBody());
                    entries.add(m);
                });
                detail.setValue(entries);
                break;
            default:
                detail.setValue(null);
                break;
        }

        return detail;
    }

    /**
     * Every failure after the checks is returned as an error result rather than thrown, including
     * wrong argument counts and unparsable numbers inside executeRedisCommand.
     */
    @Override
    public NoSqlResultVO execute(RedisExecuteRequest request) {
        long start = System.currentTimeMillis();
        DataSource config = getConfig(request.getDataSourceId());

        // Check permission
        boolean allowWrite = isWriteAllowed(config);

        String command = request.getCommand().trim();
        if (command.isBlank()) {
            // The trim happens first, so a command made only of spaces is rejected here.
            return NoSqlResultVO.error("命令不能为空");
        }

        // Parse command
        List<String> tokens = parseCommand(command);
        if (tokens.isEmpty()) {
            return NoSqlResultVO.error("无法解析命令");
        }

        // The check uses the upper-cased first token, so "flushdb" and "FlushDB" are matched
        // against the sets the same way.
        String cmd = tokens.get(0).toUpperCase();

        // Check dangerous commands
        boolean allowDangerous = false;
        try {
            if (config.getProperties() != null && !config.getProperties().isBlank()) {
                JsonNode props = objectMapper.readTree(config.getProperties());
                allowDangerous = props.has("allowDangerous")
                        && props.get("allowDangerous").asBoolean(false);
            }
        } catch (Exception ignored) {
            // default to false
        }
        // The dangerous check runs before the write check. A command in both sets, such as FLUSHDB
        // or CONFIG, needs both allowDangerous and allowWrite and reports the dangerous message
        // when neither is set. Commands in neither set still go on to the dispatch table, whose
        // default branch rejects anything not listed there.
        if (!allowDangerous && DANGEROUS_COMMANDS.contains(cmd)) {
            return NoSqlResultVO.error("高危命令 '" + cmd + "' 已被禁用。"
                    + "可在连接属性的 properties JSON 中设置 allowDangerous=true 开启（仅限测试环境）。");
        }

        // Check write permission
        if (!allowWrite && WRITE_COMMANDS.contains(cmd)) {
            return NoSqlResultVO.error("写命令 '" + cmd + "' 已被禁用。"
                    + "可在连接属性的 properties JSON 中设置 allowWrite=true 开启。");
        }

        try {
            // The connection is obtained inside the try, so connection errors are also turned into
            // an error result.
            RedisCommands<String, String> commands = connectionManager.getCommands(config, request.getDb());
            Object result = executeRedisCommand(commands, tokens);

            // Wrap the result in a single-row, single-column table
            List<Map<String, Object>> data = new ArrayList<>();

            // Whatever shape the Lettuce call returns (string, number, list, map, scan cursor) is
            // placed unchanged into the single "result" cell.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("result", result);
            data.add(row);

            return NoSqlResultVO.success(List.of("result"), data, System.currentTimeMillis() - start);
        } catch (Exception e) {
            log.warn("Redis execute error: {}", e.getMessage(), e);
            return NoSqlResultVO.error("执行失败: " + e.getMessage());
        }
    }

    /**
     * Unlike execute, a disabled write here throws a BusinessException with code 403 instead of
     * returning an error result.
     */
    @Override
    public RedisKeyDetailVO updateKey(RedisKeyUpdateRequest request) {
        DataSource config = getConfig(request.getDataSourceId());
        if (!isWriteAllowed(config)) {
            throw new BusinessException(403,
                    "Redis 写操作已禁用。可在连接属性的 properties JSON 中设置 allowWrite=true 开启。");
        }

        RedisCommands<String, String> commands = connectionManager.getCommands(config, request.getDb());
        String key = request.getKey();
        // The client-stated type must match what Redis currently holds. This rejects edits when
        // the key was deleted, expired or re-created with another type after the client loaded it.
        String requestedType = normalizeRedisType(request.getType());
        String currentType = commands.type(key);
        if ("none".equals(currentType)) {
            throw new BusinessException("Key 不存在或已过期，请刷新后重试");
        }
        if (!requestedType.equals(currentType)) {
            throw new BusinessException("Key 类型已变化（当前为 " + currentType + "），请刷新后重试");
        }
        // Streams pass the type check but are refused before any data is touched.
        if ("stream".equals(requestedType)) {
            throw new BusinessException("Stream 暂不支持原地编辑，请使用 XADD/XDEL 命令操作");
        }

        Long nextTtl = request.getTtl();
        // When no TTL is sent, the current TTL is read before the write, because both SET and DEL
        // drop a key's expiry. Example: a key with 120 s left is rewritten, then EXPIRE 120
        // restores it. A TTL of -1 means no expiry and leads to PERSIST.
        long ttlToRestore = nextTtl == null ? commands.ttl(key) : nextTtl;
        replaceRedisValue(commands, key, requestedType, request.getValue());
        applyTtl(commands, key, ttlToRestore);

        RedisKeyDetailRequest detailRequest = new RedisKeyDetailRequest();
        detailRequest.setDataSourceId(request.getDataSourceId());
        detailRequest.setDb(request.getDb());
        detailRequest.setKey(key);
        // The result is read back from Redis rather than built from the request, so the caller
        // sees the stored order and the types Redis kept, such as set order or zset scores.
        return getKeyDetail(detailRequest);
    }

    @Override
    public boolean testConnection(Long dataSourceId) {
        DataSource config = getConfig(dataSourceId);
        return connectionManager.testConnection(config);
    }

    /**
     * Builds a throwaway DataSource from the form values so a connection can be tried before
     * anything is saved. The password goes through decryptIfPresent just as a stored one does.
     */
    @Override
    public boolean testConnection(DataSourceDTO dto) {
        DataSource config = new DataSource();
        config.setHost(dto.getHost());
        config.setPort(dto.getPort());
        config.setPassword(passwordCrypto.decryptIfPresent(dto.getPassword()));
        config.setProperties(dto.getProperties());
        return connectionManager.testConnection(config);
    }

    /**
     * Mutates the loaded entity by replacing its password with the decrypted value before handing
     * it to the connection manager.
     */
    private DataSource getConfig(Long dataSourceId) {
        DataSource config = dataSourceService.getById(dataSourceId);
        if (config == null) {
            throw new BusinessException("数据源不存在");
        }
        config.setPassword(passwordCrypto.decryptIfPresent(config.getPassword()));
        return config;
    }

    /**
     * Writes are allowed only when properties is present, parses, and holds "allowWrite" that
     * Jackson reads as true. Blank, absent or invalid settings all deny.
     */
    private boolean isWriteAllowed(DataSource config) {
        try {
            if (config.getProperties() == null || config.getProperties().isBlank()) {
                return false;
            }
            JsonNode props = objectMapper.readTree(config.getProperties());
            return props.has("allowWrite") && props.get("allowWrite").asBoolean(false);
        } catch (Exception e) {
            return false;
        }
    }

    private String normalizeRedisType(String type) {
        // Null becomes an empty string, so it falls into the default branch and the message shows
        // the original value "null". Locale.ROOT keeps the lower-casing independent of the server
        // locale.
        String t = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        return switch (t) {
            case "string", "hash", "list", "set", "zset", "stream" -> t;
            default -> throw new BusinessException("不支持的 Redis 类型: " + type);
        };
    }

    /**
     * For "string" a plain SET overwrites in one step and a null value is stored as an empty
     * string. For the other types the key is deleted once the new value has been checked, so the new
     * content fully replaces the old entries instead of being merged into them.
     */
    private void replaceRedisValue(RedisCommands<String, String> commands, String key, String type, Object value) {
        if ("string".equals(type)) {
            commands.set(key, value == null ? "" : String.valueOf(value));
            return;
        }

        switch (type) {
            case "hash" -> {
                // Example: {"a":1,"b":null} becomes {a=1, b=""} and is written with one
                // multi-field HSET.
                Map<String, String> map = toStringMap(value);
                if (map.isEmpty()) {
                    throw new BusinessException("Redis 不支持空 Hash，请至少保留一个字段");
                }
                commands.del(key);
                commands.hset(key, map);
            }
            case "list" -> {
                // RPUSH appends in array order, so index 0 of the input becomes the list head,
                // matching what LRANGE 0 -1 returns in getKeyDetail.
                List<String> list = toStringList(value);
                if (list.isEmpty()) {
                    throw new BusinessException("Redis 不支持空 List，请至少保留一个元素");
                }
                commands.del(key);
                commands.rpush(key, list.toArray(String[]::new));
            }
            case "set" -> {
                // Duplicate members collapse into one, because SADD stores each member once.
                List<String> members = toStringList(value);
                if (members.isEmpty()) {
                    throw new BusinessException("Redis 不支持空 Set，请至少保留一个 member");
                }
                commands.del(key);
                commands.sadd(key, members.toArray(String[]::new));
            }
            case "zset" -> {
                // Example: [{"member":"x","score":"2.5"}] becomes one ScoredValue of 2.5 for "x".
                // If the same member appears twice, ZADD keeps the last score.
                List<ScoredValue<String>> values = toScoredValues(value);
                if (values.isEmpty()) {
                    throw new BusinessException("Redis 不支持空 ZSet，请至少保留一个 member");
                }
                commands.del(key);
                commands.zadd(key, values.toArray(ScoredValue[]::new));
            }
            default -> throw new BusinessException("不支持的 Redis 类型: " + type);
        }
    }

    /**
     * The TYPE check skips keys that no longer exist, since EXPIRE and PERSIST would have nothing
     * to act on.
     */
    private void applyTtl(RedisCommands<String, String> commands, String key, long ttl) {
        if ("none".equals(commands.type(key))) {
            return;
        }
        // Only a positive number sets a new expiry. -1 removes any expiry. 0, -2 and other
        // negatives leave the key as SET or the recreated key left it, which is without an expiry.
        if (ttl > 0) {
            commands.expire(key, ttl);
        } else if (ttl == -1) {
            commands.persist(key);
        }
    }

    /**
     * LinkedHashMap keeps the client's field order for HSET. Entries with a null field name are
     * dropped, and null values become empty strings.
     */
    private Map<String, String> toStringMap(Object value) {
        Map<String, String> result = new LinkedHashMap<>();
        if (value == null) return result;
        if (!(value instanceof Map<?, ?> map)) {
            throw new BusinessException("Hash 值必须是对象");
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null) continue;
            result.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        return result;
    }

    /**
     * Null elements are stored as empty strings, and every other element as its String.valueOf
     * text, so numbers and booleans become their text form.
     */
    private List<String> toStringList(Object value) {
        List<String> result = new ArrayList<>();
        if (value == null) return result;
        if (!(value instanceof List<?> list)) {
            throw new BusinessException("值必须是数组");
        }
        for (Object item : list) {
            result.add(item == null ? "" : String.valueOf(item));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<ScoredValue<String>> toScoredValues(Object value) {
        if (value == null) return List.of();
        if (!(value instanceof List<?> list)) {
            throw new BusinessException("ZSet 值必须是数组");
        }
        List<ScoredValue<String>> values = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> map)) {
                throw new BusinessException("ZSet 成员必须包含 member 和 score");
            }
            Object member = map.get("member");
            Object score = map.get("score");
            if (member == null) {
                throw new BusinessException("ZSet member 不能为空");
            }
            try {
                values.add(ScoredValue.just(Double.parseDouble(String.valueOf(score)), String.valueOf(member)));
            } catch (Exception e) {
                throw new BusinessException("ZSet score 必须是数字");
            }
        }
        return values;
    }

    /**
     * Splits on spaces and tabs only, with single or double quotes grouping text. Backslashes are
     * kept literally, so there are no escapes. Each closing quote always emits a token, so SET k
     * "" yields an empty third token. Text just before an opening quote or just after a closing
     * one becomes a separate token: a"b c"d gives [a, b c, d].
     */
    private List<String> parseCommand(String command) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        char quoteChar = 0;

        for (char c : command.toCharArray()) {
            if (inQuotes) {
                if (c == quoteChar) {
                    inQuotes = false;
                    tokens.add(current.toString());
                    current = new StringBuilder();
                } else {
                    current.append(c);
                }
            } else {
                if (c == ' ' || c == '\t') {
                    if (!current.isEmpty()) {
                        tokens.add(current.toString());
                        current = new StringBuilder();
                    }
                } else if (c == '"' || c == '\'') {
                    inQuotes = true;
                    quoteChar = c;
                    // Text already gathered before the quote, as in abc"…, is emitted on its own
                    // before the quoted part starts.
                    if (!current.isEmpty()) {
                        tokens.add(current.toString());
                        current = new StringBuilder();
                    }
                } else {
                    current.append(c);
                }
            }
        }
        // Flushes the last unquoted word. It also flushes the text of an unclosed quote, so 'abc
        // with no closing quote still yields abc.
        if (!current.isEmpty()) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * args holds everything after the command name. Missing arguments surface as
     * ArrayIndexOutOfBoundsException and bad numbers as NumberFormatException, both of which
     * execute turns into an error result.
     */
    private Object executeRedisCommand(RedisCommands<String, String> commands, List<String> tokens) {
        String cmd = tokens.get(0).toUpperCase();
        String[] args = tokens.subList(1, tokens.size()).toArray(new String[0]);

        return switch (cmd) {
            // Connection / Info
            case "PING" -> commands.ping();
            case "ECHO" -> commands.echo(args[0]);
            // An optional GET subcommand is skipped. The next argument, if any, is parsed as the
            // number of slow-log entries to return, defaulting to 10.
            case "SLOWLOG" -> {
                int off = args.length > 0 && "GET".equalsIgnoreCase(args[0]) ? 1 : 0;
                yield commands.slowlogGet(args.length > off ? Integer.parseInt(args[off]) : 10);
            }
            // Only CLIENT LIST and CONFIG GET <pattern> are dispatched. Any other subcommand
            // throws before reaching Redis.
            case "CLIENT" -> {
                if (args.length > 0 && "LIST".equalsIgnoreCase(args[0])) {
                    yield commands.clientList();
                }
                throw new UnsupportedOperationException("Unsupported CLIENT subcommand");
            }
            case "CONFIG" -> {
                if (args.length > 0 && "GET".equalsIgnoreCase(args[0]) && args.length > 1) {
                    yield commands.configGet(args[1]);
                }
                throw new UnsupportedOperationException("Unsupported CONFIG subcommand");
            }
            // Keys
            case "SCAN" -> {
                // Options are read by position: MATCH must follow the cursor, and COUNT is
                // recognised only as the fourth and fifth arguments after a MATCH pattern.
                // Otherwise the step limit stays at 100.
                long cursor = args.length > 0 ? Long.parseLong(args[0]) : 0;
                ScanArgs scanArgs = ScanArgs.Builder.limit(100);
                if (args.length > 2 && "MATCH".equalsIgnoreCase(args[1])) {
                    scanArgs.match(args[2]);
                }
                if (args.length > 4 && "COUNT".equalsIgnoreCase(args[3])) {
                    scanArgs.limit(Long.parseLong(args[4]));
                }
                yield commands.scan(ScanCursor.of(String.valueOf(cursor)), scanArgs);
            }
            case "KEYS" -> new ArrayList<>(commands.keys(args[0]));
            case "TYPE" -> commands.type(args[0]);
            case "TTL" -> commands.ttl(args[0]);
            case "PTTL" -> commands.pttl(args[0]);
            case "EXISTS" -> commands.exists(args);
            // String
            case "GET" -> commands.get(args[0]);
            case "MGET" -> commands.mget(args);
            case "SET" -> {
                // SET key value EX seconds maps to SETEX, with the seconds parsed from args[3].
                // Any other trailing options after the value are ignored and a plain SET is sent.
                if (args.length >= 4 && "EX".equalsIgnoreCase(args[2])) {
                    yield commands.setex(args[0], Long.parseLong(args[3]), args[1]);
                }
                if (args.length == 2) {
                    yield commands.set(args[0], args[1]);
                }
                yield commands.set(args[0], args[1]);
            }
            case "SETEX" -> commands.setex(args[0], Long.parseLong(args[1]), args[2]);
            case "SETNX" -> commands.setnx(args[0], args[1]);
            // Arguments are paired in order into a map. Example: MSET a 1 b 2 c gives {a=1, b=2},
            // and the unpaired trailing "c" is dropped because length / 2 rounds down.
            case "MSET" -> commands.mset(IntStream.range(0, args.length / 2)
                    .boxed()
                    .collect(LinkedHashMap::new, (m, i) -> m.put(args[i * 2], args[i * 2 + 1]), HashMap::putAll));
            case "DEL" -> commands.del(args);
            case "UNLINK" -> commands.unlink(args);
            case "STRLEN" -> commands.strlen(args[0]);
            case "APPEND" -> commands.append(args[0], args[1]);
            case "GETRANGE" -> commands.getrange(args[0], Long.parseLong(args[1]), Long.parseLong(args[2]));
            case "INCR" -> commands.incr(args[0]);
            case "DECR" -> commands.decr(args[0]);
            case "INCRBY" -> commands.incrby(args[0], Long.parseLong(args[1]));
            case "DECRBY" -> commands.decrby(args[0], Long.parseLong(args[1]));
            // List
            case "LPUSH" -> commands.lpush(args[0], Arrays.copyOfRange(args, 1, args.length));
            case "RPUSH" -> commands.rpush(args[0], Arrays.copyOfRange(args, 1, args.length));
            case "LPOP" -> commands.lpop(args[0]);
            case "RPOP" -> commands.rpop(args[0]);
            case "LRANGE" -> commands.lrange(args[0], Long.parseLong(args[1]), Long.parseLong(args[2]));
            case "LREM" -> commands.lrem(args[0], Long.parseLong(args[1]), args[2]);
            case "LLEN" -> commands.llen(args[0]);
            case "LTRIM" -> commands.ltrim(args[0], Long.parseLong(args[1]), Long.parseLong(args[2]));
            case "LSET" -> commands.lset(args[0], Long.parseLong(args[1]), args[2]);
            case "LINDEX" -> commands.lindex(args[0], Long.parseLong(args[1]));
            case "RPOPLPUSH" -> commands.rpoplpush(args[0], args[1]);
            // Hash
            case "HSET" -> {
                // Exactly one field and value uses the single-field form. Otherwise the arguments
                // after the key are paired, and an unpaired last field is skipped by the i + 1
                // check.
                if (args.length == 3) {
                    yield commands.hset(args[0], args[1], args[2]);
                }
                Map<String, String> map = new LinkedHashMap<>();
                for (int i = 1; i < args.length; i += 2) {
                    if (i + 1 < args.length) {
                        map.put(args[i], args[i + 1]);
                    }
                }
                yield commands.hset(args[0], map);
            }
            case "HMSET" -> {
                Map<String, String> map = new LinkedHashMap<>();
                for (int i = 1; i < args.length; i += 2) {
                    if (i + 1 < args.length) {
                        map.put(args[i], args[i + 1]);
                    }
                }
                yield commands.hmset(args[0], map);
            }
            case "HSETNX" -> commands.hsetnx(args[0], args[1], args[2]);
            case "HGET" -> commands.hget(args[0], args[1]);
            case "HGETALL" -> commands.hgetall(args[0]);
            case "HDEL" -> commands.hdel(args[0], Arrays.copyOfRange(args, 1, args.length));
            case "HLEN" -> commands.hlen(args[0]);
            case "HINCRBY" -> commands.hincrby(args[0], args[1], Long.parseLong(args[2]));
            case "HINCRBYFLOAT" -> commands.hincrbyfloat(args[0], args[1], Double.parseDouble(args[2]));
            case "HKEYS" -> new ArrayList<>(commands.hkeys(args[0]));
            case "HVALS" -> commands.hvals(args[0]);
            case "HEXISTS" -> commands.hexists(args[0], args[1]);
            case "HMGET" -> commands.hmget(args[0], Arrays.copyOfRange(args, 1, args.length));
            case "HSCAN" -> {
                // HSCAN key cursor [MATCH pattern]
                long cursor = args.length > 1 ? Long.parseLong(args[1]) : 0;
                ScanArgs scanArgs = ScanArgs.Builder.limit(100);
                if (args.length > 3 && "MATCH".equalsIgnoreCase(args[2])) {
                    scanArgs.match(args[3]);
                }
                yield commands.hscan(args[0], ScanCursor.of(String.valueOf(cursor)), scanArgs);
            }
            // Set
            case "SADD" -> commands.sadd(args[0], Arrays.copyOfRange(args, 1, args.length));
            case "SREM" -> commands.srem(args[0], Arrays.copyOfRange(args, 1, args.length));
            case "SMEMBERS" -> new ArrayList<>(commands.smembers(args[0]));
            case "SISMEMBER" -> commands.sismember(args[0], args[1]);
            case "SCARD" -> commands.scard(args[0]);
            case "SPOP" -> commands.spop(args[0]);
            case "SMOVE" -> commands.smove(args[0], args[1], args[2]);
            // Without a count one random member is requested, and the reply is still the list form
            // returned by the count overload.
            case "SRANDMEMBER" -> commands.srandmember(args[0], args.length > 1 ? Long.parseLong(args[1]) : 1);
            // Sorted Set
            case "ZADD" -> {
                // Arguments after the key are read as score/member pairs, so ZADD z 1 a 2 b adds
                // a=1.0 and b=2.0. A non-numeric token in a score position, such as an NX flag,
                // fails parsing.
                List<ScoredValue<String>> values = new ArrayList<>();
                for (int i = 1; i < args.length; i += 2) {
                    if (i + 1 < args.length) {
                        values.add(ScoredValue.just(Double.parseDouble(args[i]), args[i + 1]));
                    }
                }
                yield commands.zadd(args[0], values.toArray(ScoredValue[]::new));
            }
            case "ZREM" -> commands.zrem(args[0], Arrays.copyOfRange(args, 1, args.length));
            case "ZINCRBY" -> commands.zincrby(args[0], Double.parseDouble(args[1]), args[2]);
            case "ZRANGE" -> {
                // WITHSCORES is detected only as the last argument. The start and stop ranks are
                // inclusive and accept negative indexes counted from the end.
                if (args.length >= 4 && "WITHSCORES".equalsIgnoreCase(args[args.length - 1])) {
                    yield commands.zrangeWithScores(args[0], Long.parseLong(args[1]), Long.parseLong(args[2]));
                }
                yield commands.zrange(args[0], Long.parseLong(args[1]), Long.parseLong(args[2]));
            }
            case "ZREVRANGE" -> commands.zrevrange(args[0], Long.parseLong(args[1]), Long.parseLong(args[2]));
            case "ZREMRANGEBYRANK" -> commands.zremrangebyrank(args[0], Long.parseLong(args[1]), Long.parseLong(args[2]));
            case "ZREMRANGEBYSCORE" -> commands.zremrangebyscore(args[0],
                    Range.create(Double.parseDouble(args[1]), Double.parseDouble(args[2])));
            case "ZRANK" -> commands.zrank(args[0], args[1]);
            case "ZREVRANK" -> commands.zrevrank(args[0], args[1]);
            case "ZSCORE" -> commands.zscore(args[0], args[1]);
            case "ZCARD" -> commands.zcard(args[0]);
            case "ZCOUNT" -> commands.zcount(args[0],
                    Range.create(Double.parseDouble(args[1]), Double.parseDouble(args[2])));
            case "ZRANGEBYSCORE" -> {
                // Range.create builds inclusive bounds. Double.parseDouble accepts "Infinity" and
                // "-Infinity" but not "+inf", "-inf" or the "(" exclusive prefix.
                if (args.length >= 4 && "WITHSCORES".equalsIgnoreCase(args[args.length - 1])) {
                    yield commands.zrangebyscoreWithScores(args[0], Range.create(
                            (double) Double.parseDouble(args[1]), (double) Double.parseDouble(args[2])));
                }
                yield commands.zrangebyscore(args[0], Range.create(
                        (double) Double.parseDouble(args[1]), (double) Double.parseDouble(args[2])));
            }
            case "ZREVRANGEBYSCORE" -> commands.zrevrangebyscore(args[0],
                    Range.create(Double.parseDouble(args[1]), Double.parseDouble(args[2])));
            // Expiration
            case "EXPIRE" -> commands.expire(args[0], Long.parseLong(args[1]));
            case "PEXPIRE" -> commands.pexpire(args[0], Long.parseLong(args[1]));
            case "EXPIREAT" -> commands.expireat(args[0], Long.parseLong(args[1]));
            case "PERSIST" -> commands.persist(args[0]);
            // Server
            case "DBSIZE" -> commands.dbsize();
            // With no argument the default INFO sections are returned. Otherwise only the named
            // section is returned.
            case "INFO" -> args.length > 0 ? commands.info(args[0]) : commands.info();
            case "TIME" -> commands.time();
            // This also catches commands that pass both block lists, such as SORT or XADD when
            // writes are allowed, but have no case here.
            default -> throw new UnsupportedOperationException("Unsupported command: " + cmd);
        };
    }
}
