/*
 * Reads AI chat history rows through MyBatis-Plus's generic CRUD plus two filtered queries that
 * share one filter set. queryByCondition returns a window of matching rows, and countByCondition
 * returns the total matching count, so a caller can pair them for paging.
 */
package com.elravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.elravik.entity.AiChatHistory;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AiChatHistoryMapper extends BaseMapper<AiChatHistory> {

    List<AiChatHistory> queryByCondition(@Param("userId") Long userId,
                                         @Param("scene") String scene,
                                         @Param("scenes") List<String> scenes,
                                         @Param("keyword") String keyword,
                                         @Param("startTime") LocalDateTime startTime,
                                         @Param("endTime") LocalDateTime endTime,
                                         @Param("offset") Integer offset,
                                         @Param("limit") Integer limit);

    /**
     * Takes the same filters as queryByCondition minus offset and limit, so it counts the whole
     * match set that the paged query slices.
     */
    Long countByCondition(@Param("userId") Long userId,
                          @Param("scene") String scene,
                          @Param("scenes") List<String> scenes,
                          @Param("keyword") String keyword,
                          @Param("startTime") LocalDateTime startTime,
                          @Param("endTime") LocalDateTime endTime);
}
