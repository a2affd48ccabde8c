/*
 * Builds three Spring-managed thread pools, sized from AiAgentProperties.getMaxConcurrentRuns and,
 * for the tool pool, getMaxParallelTools. Each pool names its daemon threads with a prefix and a
 * per-pool counter, and is stopped with shutdownNow when the context closes. The run and model
 * pools hand each task straight to a thread through a SynchronousQueue. Once every thread is busy,
 * they reject the task with RejectedExecutionException. The tool pool buffers tasks in a bounded
 * queue, and when that fills it runs the task on the submitting thread.
 */
package com.elravik.config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * AI 对话专用线程池。
 * <p>编排循环、模型调用和工具执行各用一个池;
 * 工具池用 CallerRunsPolicy 做背压,队列满时由提交线程自行执行,不丢任务。
 * 线程数随 ai.agent.max-concurrent-runs 伸缩。
 */
@Configuration
@RequiredArgsConstructor
public class AiAgentExecutorConfig {

    private final AiAgentProperties properties;

    @Bean(name = "aiAgentRunExecutor", destroyMethod = "shutdownNow")
    public ExecutorService aiAgentRunExecutor() {
        // run 池并发度 = 最大并发对话数
        int max = properties.getMaxConcurrentRuns();
        // Core size Math.min(2, max) means that with max 8, two threads are kept and up to six
        // more are made on demand. The SynchronousQueue holds nothing, so a ninth concurrent
        // submit is rejected by AbortPolicy rather than queued.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(Math.min(2, max), max,
                60, TimeUnit.SECONDS, new SynchronousQueue<>(),
                namedFactory("ai-agent-run-"), new ThreadPoolExecutor.AbortPolicy());
        // Lets even core threads exit after 60 s idle, so an unused pool drops to zero threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    @Bean(name = "aiAgentModelExecutor", destroyMethod = "shutdownNow")
    public ExecutorService aiAgentModelExecutor() {
        // 模型池并发度与对话数 1:1
        int max = properties.getMaxConcurrentRuns();
        // Core equals max, so new threads are created up to max, though they still time out after
        // 60 s idle.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(max, max,
                60, TimeUnit.SECONDS, new SynchronousQueue<>(),
                namedFactory("ai-agent-model-"), new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    @Bean(name = "aiAgentToolExecutor", destroyMethod = "shutdownNow")
    public ExecutorService aiAgentToolExecutor() {
        // 并发对话数 × 单轮并发工具数,上限 64
        int max = Math.min(64,
                properties.getMaxConcurrentRuns() * properties.getMaxParallelTools());
        // Example: 8 runs × 4 tools gives at most 32 threads and a queue of max(16, 64) = 64.
        // Threads beyond the 4 core start only once that queue is full.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(Math.min(4, max), max,
                60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(Math.max(16, max * 2)),
                namedFactory("ai-agent-tool-"), new ThreadPoolExecutor.CallerRunsPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static ThreadFactory namedFactory(String prefix) {
        // A fresh counter per call, so numbering starts at 1 in each pool; daemon threads do not
        // keep the JVM running.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
