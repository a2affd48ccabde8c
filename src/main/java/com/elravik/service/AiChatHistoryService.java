/*
 * Declares storage of AI chat history records: save one, query and count with the same filter DTO,
 * and delete by ids.
 */
package com.elravik.service;

import com.elravik.dto.AiChatHistoryQueryDTO;
import com.elravik.entity.AiChatHistory;

import java.util.List;

/**
 * AI 对话历史服务
 */
public interface AiChatHistoryService {

    void save(AiChatHistory record);

    List<AiChatHistory> query(AiChatHistoryQueryDTO dto);

    Long count(AiChatHistoryQueryDTO dto);

    void batchDelete(List<Long> ids);
}
