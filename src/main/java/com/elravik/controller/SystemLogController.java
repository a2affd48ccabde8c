/*
 * Serves the tail of the backend log file and changes the log level of the com.elravik loggers at
 * runtime. getRecentLogs resolves a file path from the environment, then reads up to the requested
 * number of lines from the end. setLogLevel maps a level name to Spring Boot's LogLevel and
 * applies it through LoggingSystem.
 */
package com.elravik.controller;

import com.elravik.common.Result;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/system")
public class SystemLogController {

    private static final Logger log = LoggerFactory.getLogger(SystemLogController.class);

    private final Environment environment;

    public SystemLogController(Environment environment) {
        this.environment = environment;
    }

    @GetMapping("/logs")
    public Result<List<String>> getRecentLogs(@RequestParam(defaultValue = "200") int lines) {
        String logPath = resolveLogFilePath();
        if (logPath == null) {
            return Result.error("日志文件路径未配置");
        }
        try {
            // The count is capped at 2000, so lines=5000 reads 2000 lines. A zero or negative
            // count skips the read loop and yields an empty list.
            List<String> lastLines = readLastLines(logPath, Math.min(lines, 2000));
            return Result.success(lastLines);
        } catch (IOException e) {
            log.warn("Failed to read log file: {}", logPath, e);
            return Result.error("读取日志失败: " + e.getMessage());
        }
    }

    @PostMapping("/log-level")
    public Result<Void> setLogLevel(@RequestParam String level) {
        try {
            // Matching ignores case, so "debug" becomes DEBUG. Any name outside the enum throws
            // IllegalArgumentException and lands in the error branch.
            LogLevel logLevel = LogLevel.valueOf(level.toUpperCase());
            LoggingSystem loggingSystem = LoggingSystem.get(getClass().getClassLoader());
            // Only the com.elravik logger and its descendants change; other packages keep their
            // levels.
            loggingSystem.setLogLevel("com.elravik", logLevel);
            log.info("Log level changed to {} for com.elravik", logLevel);
            return Result.success(null);
        } catch (IllegalArgumentException e) {
            return Result.error("无效的日志级别: " + level);
        }
    }

    private String resolveLogFilePath() {
        // A non-blank logging.file.name wins. Otherwise the path depends on whether the active
        // profile string contains "electron", with logs/backend.log under the working directory as
        // the fallback.
        String filePath = environment.getProperty("logging.file.name");
        if (filePath != null && !filePath.isBlank()) {
            return filePath;
        }
        String userHome = System.getProperty("user.home");
        String activeProfile = environment.getProperty("spring.profiles.active", "");
        if (activeProfile.contains("electron")) {
            return userHome + "/.magic-sql-ai/logs/backend.log";
        }
        return "./logs/backend.log";
    }

    // Reads the file backwards byte by byte and collects up to n non-empty lines
    private List<String> readLastLines(String filePath, int n) throws IOException {
        List<String> lines = new ArrayList<>();
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
            long pos = raf.length() - 1;
            if (pos < 0) return Collections.emptyList();
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // The loop stops at the start of the file or once n lines are collected. When the
            // count reaches n, the buffer has just been cleared, so the trailing add below fires
            // only at the file's start. Bytes arrive in reverse, so each buffer is reversed before
            // it is stored, and blank lines and \r are dropped. For "a\nb\n" with n=2: the final
            // newline meets an empty buffer and is skipped, the newline before b stores b, and a
            // is added after the loop.
            while (pos >= 0 && count < n) {
                raf.seek(pos);
                int c = raf.read();
                if (c == '\n') {
                    if (sb.length() > 0) {
                        lines.add(sb.reverse().toString());
                        sb.setLength(0);
                        count++;
                    }
                } else if (c != '\r') {
                    sb.append((char) c);
                }
                pos--;
            }
            if (sb.length() > 0) {
                lines.add(sb.reverse().toString());
            }
        }
        // Each char holds one byte of the file; ISO-8859-1 gives the bytes back unchanged
        lines.replaceAll(line -> new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        // Lines were gathered last-first; reversing restores file order, giving [a, b] for the
        // example above.
        Collections.reverse(lines);
        return lines;
    }
}
