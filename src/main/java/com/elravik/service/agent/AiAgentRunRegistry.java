package com.elravik.service.agent;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 活跃 run 注册表。
 * <p>
 * 以 {@code runId} 为键维护当前正在执行的 run，供取消接口按 runId 定位运行中的 run。
 * 存储在进程内存中。</p>
 */
@Component
public class AiAgentRunRegistry {

    private static final Logger log = LoggerFactory.getLogger(AiAgentRunRegistry.class);

    private final ConcurrentMap<String, AiAgentRun> runs = new ConcurrentHashMap<>();

    /**
     * 登记一个新开始的 run。
     */
    public void register(AiAgentRun run) {
        runs.put(run.getRunId(), run);
    }

    /**
     * 在并发额度范围内登记新的 run。
     *
     * @param run 待登记 run
     * @param maxConcurrentRuns 允许的最大并发 run 数（至少为 1）
     * @return true 表示登记成功，false 表示已超出并发额度或 runId 已存在
     */
    public boolean tryRegister(AiAgentRun run, int maxConcurrentRuns) {
        synchronized (runs) {
            if (runs.size() >= Math.max(1, maxConcurrentRuns)) {
                return false;
            }
            return runs.putIfAbsent(run.getRunId(), run) == null;
        }
    }

    /**
     * 按 runId 查找运行中的 run。
     */
    public Optional<AiAgentRun> find(String runId) {
        if (runId == null || runId.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(runs.get(runId));
    }

    /**
     * 摘除已结束的 run。
     */
    public void remove(String runId) {
        if (runId != null) {
            synchronized (runs) {
                runs.remove(runId);
            }
        }
    }

    /**
     * @return 当前活跃 run 的数量
     */
    public int activeCount() {
        return runs.size();
    }

    /**
     * 按 runId 发起取消。
     *
     * @return 已触发取消返回 true；run 不存在或已结束返回 false（幂等，不抛错）
     */
    public boolean cancel(String runId) {
        return find(runId).map(AiAgentRun::requestCancel).orElse(false);
    }
}
