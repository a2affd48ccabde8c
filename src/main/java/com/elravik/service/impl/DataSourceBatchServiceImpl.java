/*
 * Runs bulk operations on stored data source records: duplicating one record under a free copy
 * name, testing connections for a list of ids in parallel, moving a list into a folder, and
 * deleting a list. Every list operation first passes through requireIds, which caps the list size.
 * Each then reports one item per input id, in input order, with null and repeated ids turned into
 * failed items rather than errors. Connection tests dispatch on the record's type to a
 * type-specific manager or service, and deletion hands each removed id to the cleanup service.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.elravik.common.BusinessException;
import com.elravik.config.mongo.MongoConnectionManager;
import com.elravik.config.redis.RedisConnectionManager;
import com.elravik.dto.DataSourceBatchFolderDTO;
import com.elravik.dto.DataSourceBatchIdsDTO;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.kafka.config.KafkaConnectionManager;
import com.elravik.mapper.DataSourceMapper;
import com.elravik.pulsar.service.PulsarService;
import com.elravik.rabbitmq.service.RabbitMqService;
import com.elravik.rocketmq.service.RocketMqService;
import com.elravik.service.DataSourceBatchService;
import com.elravik.service.DataSourcePasswordCrypto;
import com.elravik.service.DataSourceResourceCleanupService;
import com.elravik.service.DataSourceService;
import com.elravik.vector.service.VectorService;
import com.elravik.vo.DataSourceBatchItemVO;
import com.elravik.vo.DataSourceBatchResultVO;
import com.elravik.vo.DataSourceVO;
import com.elravik.zookeeper.service.ZooKeeperService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DataSourceBatchServiceImpl implements DataSourceBatchService {

    /**
     * Upper bound on ids per batch call, enforced by requireIds, whose error text repeats the
     * number 50 literally, so both change together.
     */
    static final int MAX_BATCH_SIZE = 50;
    /**
     * Thread cap for testConnections: a batch of 3 ids gets 3 threads, a batch of 50 gets 4.
     */
    static final int MAX_TEST_CONCURRENCY = 4;

    /**
     * Longest name nextCopyName will produce, including any " (n)" suffix.
     */
    private static final int MAX_NAME_LENGTH = 100;

    private final DataSourceMapper dataSourceMapper;
    private final DataSourceService dataSourceService;
    private final DataSourcePasswordCrypto passwordCrypto;
    private final DataSourceResourceCleanupService resourceCleanupService;
    private final MongoConnectionManager mongoConnectionManager;
    private final RedisConnectionManager redisConnectionManager;
    private final KafkaConnectionManager kafkaConnectionManager;
    private final VectorService vectorService;
    private final RabbitMqService rabbitMqService;
    private final RocketMqService rocketMqService;
    private final PulsarService pulsarService;
    private final ZooKeeperService zooKeeperService;

    /**
     * Loads the source record, copies every bean property into a DTO, and picks an unused copy
     * name. The three secret fields are decrypted first, so create receives the plaintext values
     * rather than the stored ciphertext.
     */
    @Override
    public DataSourceVO duplicate(Long id) {
        DataSource source = dataSourceMapper.selectById(id);
        if (source == null) {
            throw new BusinessException("数据源不存在");
        }

        DataSourceDTO duplicate = new DataSourceDTO();
        BeanUtils.copyProperties(source, duplicate);
        // Without clearing the id, the copied primary key would be passed to create along with
        // everything else.
        duplicate.setId(null);
        duplicate.setName(nextCopyName(source.getName()));
        duplicate.setPassword(passwordCrypto.decryptIfPresent(source.getPassword()));
        duplicate.setSshPassword(passwordCrypto.decryptIfPresent(source.getSshPassword()));
        duplicate.setSshPassphrase(passwordCrypto.decryptIfPresent(source.getSshPassphrase()));
        return dataSourceService.create(duplicate);
    }

    /**
     * Builds one task per input id, in input order, so null and repeated ids still take their slot
     * as immediately failed items. invokeAll waits for every task and returns futures in task
     * order, so the result items line up with the input ids.
     */
    @Override
    public DataSourceBatchResultVO testConnections(DataSourceBatchIdsDTO dto) {
        List<Long> ids = requireIds(dto == null ? null : dto.getIds());
        Set<Long> seen = new HashSet<>();
        List<Callable<DataSourceBatchItemVO>> tasks = new ArrayList<>(ids.size());
        for (Long id : ids) {
            if (id == null) {
                tasks.add(() -> failed(null, null, "数据源 ID 不能为空"));
            } else if (!seen.add(id)) {
                tasks.add(() -> failed(id, null, "重复的数据源 ID"));
            } else {
                tasks.add(() -> testOne(id));
            }
        }

        // requireIds rejects empty lists, so tasks.size() is at least 1 and the pool size is never
        // zero.
        int concurrency = Math.min(MAX_TEST_CONCURRENCY, tasks.size());
        ExecutorService executor = Executors.newFixedThreadPool(concurrency, batchTestThreadFactory());
        try {
            List<Future<DataSourceBatchItemVO>> futures = executor.invokeAll(tasks);
            List<DataSourceBatchItemVO> items = new ArrayList<>(futures.size());
            for (Future<DataSourceBatchItemVO> future : futures) {
                // testOne catches RuntimeException itself, so get normally returns; an
                // ExecutionException here means something testOne does not catch escaped a task.
                items.add(future.get());
            }
            return DataSourceBatchResultVO.of(items);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new BusinessException("批量连接测试已中断", e);
        } catch (ExecutionException e) {
            throw new BusinessException("批量连接测试失败: " + errorMessage(e.getCause()), e);
        } finally {
            // A new pool is created per call, so it is shut down on every exit path; otherwise its
            // threads would linger after the batch.
            executor.shutdownNow();
        }
    }

    /**
     * The folder path is normalized once before the loop; a blank or null path becomes null, which
     * clears the folder for every listed record. Each id is loaded first to confirm it exists and
     * to capture its name for the result.
     */
    @Override
    public DataSourceBatchResultVO updateFolder(DataSourceBatchFolderDTO dto) {
        List<Long> ids = requireIds(dto == null ? null : dto.getIds());
        String folderPath = normalizeFolderPath(dto.getFolderPath());
        Set<Long> seen = new HashSet<>();
        List<DataSourceBatchItemVO> items = new ArrayList<>(ids.size());

        for (Long id : ids) {
            if (id == null) {
                items.add(failed(null, null, "数据源 ID 不能为空"));
                continue;
            }
            if (!seen.add(id)) {
                items.add(failed(id, null, "重复的数据源 ID"));
                continue;
            }
            DataSource entity = dataSourceMapper.selectById(id);
            if (entity == null) {
                items.add(failed(id, null, "数据源不存在"));
                continue;
            }

            UpdateWrapper<DataSource> update = new UpdateWrapper<>();
            // With a null entity passed to update, only the set clause is written, so no other
            // column of the row changes.
            update.eq("id", id).set("folder_path", folderPath);
            int affected = dataSourceMapper.update(null, update);
            // A zero count, for example when the row is gone between the select and the update, is
            // reported as a failure with the name already loaded.
            items.add(affected > 0
                    ? succeeded(id, entity.getName(), "文件夹已更新")
                    : failed(id, entity.getName(), "文件夹更新失败"));
        }

        return DataSourceBatchResultVO.of(items);
    }

    /**
     * Per id: validate, confirm existence, delete the row, and only after a successful delete
     * release cached connections. Missing or undeleted rows skip cleanup, so a record that still
     * exists keeps its live resources.
     */
    @Override
    public DataSourceBatchResultVO delete(DataSourceBatchIdsDTO dto) {
        List<Long> ids = requireIds(dto == null ? null : dto.getIds());
        Set<Long> seen = new HashSet<>();
        List<DataSourceBatchItemVO> items = new ArrayList<>(ids.size());

        for (Long id : ids) {
            if (id == null) {
                items.add(failed(null, null, "数据源 ID 不能为空"));
                continue;
            }
            if (!seen.add(id)) {
                items.add(failed(id, null, "重复的数据源 ID"));
                continue;
            }
            DataSource entity = dataSourceMapper.selectById(id);
            if (entity == null) {
                items.add(failed(id, null, "数据源不存在"));
                continue;
            }

            int affected = dataSourceMapper.deleteById(id);
            if (affected <= 0) {
                items.add(failed(id, entity.getName(), "数据源删除失败"));
                continue;
            }

            // cleanup logs and swallows each resource's RuntimeException, so one failing resource
            // does not stop this loop.
            resourceCleanupService.cleanup(id);
            items.add(succeeded(id, entity.getName(), "数据源已删除"));
        }

        return DataSourceBatchResultVO.of(items);
    }

    /**
     * Runs on a pool thread. Managers that take an entity get a copy with decrypted secrets, and
     * the others are given only the id. Any RuntimeException, including an unsupported type from
     * resolveDbType, becomes a failed item carrying the innermost cause's message.
     */
    private DataSourceBatchItemVO testOne(Long id) {
        DataSource entity = dataSourceMapper.selectById(id);
        if (entity == null) {
            return failed(id, null, "数据源不存在");
        }
        try {
            boolean connected = switch (resolveDbType(entity.getDbType())) {
                case REDIS -> redisConnectionManager.testConnection(withDecryptedSecrets(entity));
                case KAFKA -> kafkaConnectionManager.testConnection(withDecryptedSecrets(entity));
                case RABBITMQ -> rabbitMqService.testConnection(id);
                case ROCKETMQ -> rocketMqService.testConnection(id);
                case PULSAR -> pulsarService.testConnection(id);
                case ZOOKEEPER -> zooKeeperService.testConnection(id);
                case QDRANT, MILVUS, WEAVIATE, CHROMA -> vectorService.testConnection(id);
                case MONGODB_NATIVE -> mongoConnectionManager.testConnection(withDecryptedSecrets(entity));
                // Every type not listed above goes through the general test in dataSourceService.
                default -> dataSourceService.testConnection(id);
            };
            return connected
                    ? succeeded(id, entity.getName(), "连接成功")
                    : failed(id, entity.getName(), "连接失败");
        } catch (RuntimeException e) {
            return failed(id, entity.getName(), errorMessage(e));
        }
    }

    /**
     * Works on a copy so the entity loaded from the mapper keeps its encrypted values.
     */
    private DataSource withDecryptedSecrets(DataSource source) {
        DataSource copy = new DataSource();
        BeanUtils.copyProperties(source, copy);
        copy.setPassword(passwordCrypto.decryptIfPresent(source.getPassword()));
        copy.setSshPassword(passwordCrypto.decryptIfPresent(source.getSshPassword()));
        copy.setSshPassphrase(passwordCrypto.decryptIfPresent(source.getSshPassphrase()));
        return copy;
    }

    /**
     * Turns fromName's IllegalArgumentException into a BusinessException that names the unknown
     * type string.
     */
    private DbTypeEnum resolveDbType(String dbType) {
        try {
            return DbTypeEnum.fromName(dbType);
        } catch (IllegalArgumentException e) {
            throw new BusinessException("不支持的数据库类型: " + dbType, e);
        }
    }

    /**
     * Appends the copy marker to the source name and probes the table by exact name until no row
     * matches. Example: if the plain candidate exists, it tries base plus " (2)", then " (3)", and
     * so on, one count query per attempt.
     */
    private String nextCopyName(String sourceName) {
        String base = sourceName + " 副本";
        String candidate = truncateName(base, 0);
        int sequence = 2;
        while (dataSourceMapper.selectCount(new LambdaQueryWrapper<DataSource>()
                .eq(DataSource::getName, candidate)) > 0) {
            candidate = truncateName(base, sequence++);
        }
        return candidate;
    }

    /**
     * Shortens the base so base plus suffix stays within MAX_NAME_LENGTH. Example: sequence 12
     * gives the 5-character suffix " (12)", so a long base is cut to 95 characters and the result
     * is exactly 100. Sequence 0 adds no suffix.
     */
    private String truncateName(String base, int sequence) {
        String suffix = sequence > 0 ? " (" + sequence + ")" : "";
        int maxBaseLength = MAX_NAME_LENGTH - suffix.length();
        String safeBase = base.length() > maxBaseLength ? base.substring(0, maxBaseLength) : base;
        return safeBase + suffix;
    }

    /**
     * Rejects a null or empty list and any list over MAX_BATCH_SIZE; null entries inside the list
     * pass through and are reported per item by the callers.
     */
    private List<Long> requireIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            throw new BusinessException("数据源 ID 列表不能为空");
        }
        if (ids.size() > MAX_BATCH_SIZE) {
            throw new BusinessException("单次最多处理 50 个数据源");
        }
        return ids;
    }

    /**
     * Trims surrounding whitespace and checks the 500-character limit on the trimmed value; null
     * or blank yields null.
     */
    private String normalizeFolderPath(String folderPath) {
        if (folderPath == null || folderPath.isBlank()) {
            return null;
        }
        String normalized = folderPath.trim();
        if (normalized.length() > 500) {
            throw new BusinessException("文件夹路径不能超过 500 个字符");
        }
        return normalized;
    }

    /**
     * Each call gets its own counter, so thread names restart at 1 for every batch. Daemon threads
     * do not keep the JVM alive on their own.
     */
    private ThreadFactory batchTestThreadFactory() {
        AtomicInteger sequence = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, "datasource-batch-test-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private DataSourceBatchItemVO succeeded(Long id, String name, String message) {
        return new DataSourceBatchItemVO(id, name, true, message);
    }

    private DataSourceBatchItemVO failed(Long id, String name, String message) {
        return new DataSourceBatchItemVO(id, name, false, message);
    }

    /**
     * Walks the cause chain to the innermost throwable, stopping early if a cause points to
     * itself, and uses its message, falling back to fixed text when that message is null or blank.
     */
    private String errorMessage(Throwable error) {
        Throwable current = error;
        while (current != null && current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current == null ? null : current.getMessage();
        return message == null || message.isBlank() ? "连接测试失败" : message;
    }
}
