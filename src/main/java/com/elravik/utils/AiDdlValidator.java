/*
 * Checks that AI-returned DDL looks like a complete CREATE TABLE. The text must contain that
 * keyword pair, and a character scan must find at least one parenthesis, balanced parentheses
 * outside quoted text, and no unterminated quote. requireCompleteCreateTable wraps the boolean
 * check and throws IllegalArgumentException when it fails.
 */
package com.elravik.utils;

import java.util.regex.Pattern;

/**
 * AI 返回 DDL 的最小完整性校验
 */
public final class AiDdlValidator {

    private static final Pattern CREATE_TABLE = Pattern.compile("\\bCREATE\\s+TABLE\\b", Pattern.CASE_INSENSITIVE);

    private AiDdlValidator() {
    }

    public static void requireCompleteCreateTable(String ddl) {
        if (!isCompleteCreateTable(ddl)) {
            throw new IllegalArgumentException("AI 返回的 CREATE TABLE DDL 不完整，请重新生成");
        }
    }

    public static boolean isCompleteCreateTable(String ddl) {
        if (ddl == null || ddl.isBlank() || !CREATE_TABLE.matcher(ddl).find()) {
            return false;
        }

        boolean inString = false;
        char quote = 0;
        int depth = 0;
        boolean sawBody = false;
        for (int i = 0; i < ddl.length(); i++) {
            char ch = ddl.charAt(i);
            if (inString) {
                // Inside single- or double-quoted text a backslash skips the next character, but
                // inside backtick identifiers it does not.
                if (ch == '\\' && quote != '`') {
                    i++;
                } else if (ch == quote) {
                    // Inside single quotes a doubled quote is an escaped quote, so 'it''s' stays
                    // open until its last quote.
                    if (i + 1 < ddl.length() && ddl.charAt(i + 1) == quote && quote == '\'') {
                        i++;
                    } else {
                        inString = false;
                    }
                }
                continue;
            }

            if (ch == '\'' || ch == '"' || ch == '`') {
                inString = true;
                quote = ch;
                continue;
            }
            if (ch == '(') {
                depth++;
                sawBody = true;
            } else if (ch == ')') {
                // A closing parenthesis with nothing open, as in "CREATE TABLE t )(", fails at
                // once.
                if (depth == 0) {
                    return false;
                }
                depth--;
            }
        }
        // Example: "CREATE TABLE t (id int" ends at depth 1 and is rejected. "CREATE TABLE t"
        // never sets sawBody and is also rejected.
        return !inString && sawBody && depth == 0;
    }
}
