/*
 * Declares inspection of SQL text, with or without a database type, producing a safety check
 * result.
 */
package com.elravik.service;

import com.elravik.vo.SqlSafetyCheckVO;

public interface SqlSafetyGuardService {

    SqlSafetyCheckVO inspect(String sql);

    SqlSafetyCheckVO inspect(String sql, String databaseType);
}
