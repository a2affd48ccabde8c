/*
 * Filter and paging parameters for AI chat history queries; pageNum and pageSize default to 1 and
 * 20 when the caller omits them.
 */
package com.elravik.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * AI 对话历史查询 DTO
 */
@Data
public class AiChatHistoryQueryDTO {

    private Long userId;
    private String scene;
    private List<String> scenes;
    private String keyword;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private Integer pageNum = 1;
    private Integer pageSize = 20;
}
