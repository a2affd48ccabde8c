/*
 * Persists and reads AI chat history through the mapper. Saving is best-effort. Listing and
 * counting pass the same filter fields, so a page and its total always match. Deletion skips empty
 * id lists.
 */
package com.elravik.service.impl;

import com.elravik.dto.AiChatHistoryQueryDTO;
import com.elravik.entity.AiChatHistory;
import com.elravik.mapper.AiChatHistoryMapper;
import com.elravik.service.AiChatHistoryService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AiChatHistoryServiceImpl implements AiChatHistoryService {

    private final AiChatHistoryMapper aiChatHistoryMapper;

    @Override
    public void save(AiChatHistory record) {
        // An insert failure is only logged as a warning, so callers never see the exception and
        // the record is not stored.
        try {
            aiChatHistoryMapper.insert(record);
        } catch (Exception e) {
            log.warn("Save ai chat history failed: {}", e.getMessage());
        }
    }

    @Override
    public List<AiChatHistory> query(AiChatHistoryQueryDTO dto) {
        // Page numbers are 1-based: page 3 with a page size of 20 gives an offset of 40.
        int offset = (dto.getPageNum() - 1) * dto.getPageSize();
        return aiChatHistoryMapper.queryByCondition(
                dto.getUserId(), dto.getScene(), dto.getScenes(), dto.getKeyword(),
                dto.getStartTime(), dto.getEndTime(), offset, dto.getPageSize());
    }

    @Override
    public Long count(AiChatHistoryQueryDTO dto) {
        return aiChatHistoryMapper.countByCondition(
                dto.getUserId(), dto.getScene(), dto.getScenes(), dto.getKeyword(),
                dto.getStartTime(), dto.getEndTime());
    }

    @Override
    public void batchDelete(List<Long> ids) {
        // Null or empty lists return early and never reach the mapper.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        aiChatHistoryMapper.deleteBatchIds(ids);
    }
}
