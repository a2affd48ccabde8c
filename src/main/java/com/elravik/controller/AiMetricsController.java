package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.service.AiMetricsService;
import com.elravik.vo.AiCallMetricsVO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI 调用指标查询与重置控制器
 * <p>
 * 提供查询 AI 调用指标与重置 AI 调用指标的 HTTP 接口。
 * <p>
 * 查询 AI 调用指标返回各 AI 助手功能的调用统计。
 * 重置 AI 调用指标清除所有统计计数。
 */
@Slf4j
@RestController
@RequestMapping("/api/ai/metrics")
@RequiredArgsConstructor
public class AiMetricsController {

    private final AiMetricsService aiMetricsService;

    /**
     * 查询 AI 调用指标
     * <p>
     * 返回各 AI 助手功能的调用统计指标。
     *
     * @return 指标数据
     */
    @GetMapping
    public Result<AiCallMetricsVO> getMetrics() {
        log.info("[ai-metrics] getMetrics");
        final AiCallMetricsVO result = aiMetricsService.getMetrics();
        log.info("[ai-metrics] getMetrics success");
        return Result.success(result);
    }

    /**
     * 重置 AI 调用指标
     * <p>
     * 清除所有 AI 调用统计计数。
     *
     * @return 操作结果
     */
    @PostMapping("/reset")
    public Result<Void> reset() {
        log.info("[ai-metrics] reset");
        aiMetricsService.reset();
        log.info("[ai-metrics] reset success");
        return Result.success();
    }
}
