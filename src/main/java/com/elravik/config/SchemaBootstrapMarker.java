package com.elravik.config;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Electron 启动期 schema 初始化状态标记工具。
 *
 * <p>本工具提供一份 marker 文件 {@code <dataDir>/.schema-init-v<N>.done}，由
 * {@link SchemaBootstrapMarkerWriter} 写入。下次启动前由
 * {@link SchemaInitModeEnvironmentPostProcessor} 检测该文件，若数据库文件齐备则强制
 * {@code spring.sql.init.mode=never} 跳过整个 schema.sql 执行。</p>
 */
public final class SchemaBootstrapMarker {

    /** schema.sql 当前版本号；修改版本号时 marker 文件名跟着变化，旧文件自动失效。 */
    public static final int SCHEMA_VERSION = 3;

    private static final String H2_FILE_PREFIX = "jdbc:h2:file:";
    private static final String DEFAULT_DATA_DIR = "./data";
    private static final String H2_DB_SUFFIX = ".mv.db";

    private SchemaBootstrapMarker() {}

    /**
     * 从 JDBC URL 解析出 file 模式 H2 数据库所在的数据目录。
     *
     * @param datasourceUrl 形如 {@code jdbc:h2:file:/path/to/data/magicsql;MODE=MySQL;...};
     *                      为 null 或非 file 模式时返回默认 {@code ./data}
     * @return 数据目录路径；路径无父目录时返回 {@code .}，解析失败回退到默认 {@code ./data}
     */
    public static Path resolveDataDir(String datasourceUrl) {
        if (datasourceUrl != null) {
            int idx = datasourceUrl.indexOf(H2_FILE_PREFIX);
            if (idx >= 0) {
                String rest = datasourceUrl.substring(idx + H2_FILE_PREFIX.length());
                int semicolon = rest.indexOf(';');
                if (semicolon >= 0) {
                    rest = rest.substring(0, semicolon);
                }
                rest = rest.trim();
                if (!rest.isEmpty()) {
                    Path dbPath = Paths.get(rest);
                    Path parent = dbPath.getParent();
                    return parent != null ? parent : Paths.get(".");
                }
            }
        }
        return Paths.get(DEFAULT_DATA_DIR);
    }

    /**
     * 从 JDBC URL 解析出 H2 数据库文件本体路径（{@code <basePath>.mv.db}）。
     * 供 {@link SchemaInitModeEnvironmentPostProcessor} 校验本体是否存在；非 file 模式时返回 null。
     */
    public static Path resolveH2DbFile(String datasourceUrl) {
        if (datasourceUrl == null) {
            return null;
        }
        int idx = datasourceUrl.indexOf(H2_FILE_PREFIX);
        if (idx < 0) {
            return null;
        }
        String rest = datasourceUrl.substring(idx + H2_FILE_PREFIX.length());
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) {
            rest = rest.substring(0, semicolon);
        }
        rest = rest.trim();
        if (rest.isEmpty()) {
            return null;
        }
        return Paths.get(rest + H2_DB_SUFFIX);
    }

    /** 当前 schema 版本对应的 marker 文件名。 */
    public static String markerFileName() {
        return markerFileName(SCHEMA_VERSION);
    }

    public static String markerFileName(int version) {
        return ".schema-init-v" + version + ".done";
    }

    /** 解析 marker 文件的完整路径。 */
    public static Path markerPath(String datasourceUrl) {
        return resolveDataDir(datasourceUrl).resolve(markerFileName());
    }
}
