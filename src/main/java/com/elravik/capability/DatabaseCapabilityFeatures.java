/*
 * Support status for each of ten database features, where each entry is either enabled or disabled
 * with a reason.
 */
package com.elravik.capability;

import java.util.List;

public record DatabaseCapabilityFeatures(
        DatabaseCapabilitySupport tableDataEdit,
        DatabaseCapabilitySupport ddl,
        DatabaseCapabilitySupport explain,
        DatabaseCapabilitySupport routineExecution,
        DatabaseCapabilitySupport importData,
        DatabaseCapabilitySupport exportData,
        DatabaseCapabilitySupport systemSchemas,
        DatabaseCapabilitySupport crossDatabase,
        DatabaseCapabilitySupport transactions,
        DatabaseCapabilitySupport cancelQuery
) {

    public DatabaseCapabilityFeatures {
        // List.of rejects null components
        List.of(tableDataEdit, ddl, explain, routineExecution, importData, exportData, systemSchemas,
                crossDatabase, transactions, cancelQuery);
    }

    /**
     * Order follows the component declaration order, from tableDataEdit to cancelQuery. The list
     * is unmodifiable, so changes to it cannot alter the record.
     */
    public List<DatabaseCapabilitySupport> values() {
        return List.of(tableDataEdit, ddl, explain, routineExecution, importData, exportData, systemSchemas,
                crossDatabase, transactions, cancelQuery);
    }
}
