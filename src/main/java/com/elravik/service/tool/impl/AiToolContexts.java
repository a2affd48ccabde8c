/*
 * Guards shared by the tool implementations. The data source must come from the session context,
 * and tool arguments may not carry connection fields that would override it.
 */
package com.elravik.service.tool.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elravik.service.tool.AiToolArgumentException;
import com.elravik.service.tool.AiToolContext;

final class AiToolContexts {

    /**
     * Argument keys that would redirect the connection away from the workbench context.
     */
    private static final String[] CONNECTION_FIELDS = {"dataSourceId", "databaseName", "schemaName"};

    private AiToolContexts() {
    }

    static Long requireDataSourceId(AiToolContext context) {
        Long dataSourceId = context == null ? null : context.dataSourceId();
        if (dataSourceId == null) {
            throw new AiToolArgumentException("当前会话未选择数据源，无法查询数据库信息");
        }
        return dataSourceId;
    }

    static void rejectConnectionOverride(JsonNode arguments) {
        if (arguments == null) {
            return;
        }
        for (String forbidden : CONNECTION_FIELDS) {
            // hasNonNull lets an explicit JSON null through; only a real value is rejected.
            if (arguments.hasNonNull(forbidden)) {
                throw new AiToolArgumentException("不允许通过参数指定 " + forbidden + "，连接上下文由工作台决定");
            }
        }
    }
}
