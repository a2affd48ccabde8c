/*
 * Declares one rewrite call that turns a SqlRewriteDTO into a SqlRewriteResultVO.
 */
package com.elravik.service;

import com.elravik.dto.SqlRewriteDTO;
import com.elravik.vo.SqlRewriteResultVO;

public interface SqlRewriteService {

    SqlRewriteResultVO rewrite(SqlRewriteDTO dto);
}
