/*
 * Produces an execution plan view for the SQL request carried by a SqlExecuteDTO.
 */
package com.elravik.service;

import com.elravik.dto.SqlExecuteDTO;
import com.elravik.vo.ExplainPlanVO;

public interface ExplainPlanService {

    ExplainPlanVO explain(SqlExecuteDTO request);
}
