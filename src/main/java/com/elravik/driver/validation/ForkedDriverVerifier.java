/*
 * Child-JVM entry point that reads a request file and loads the named class from the listed jars.
 * It checks that the class is a java.sql.Driver that accepts the sample URL and reports the
 * outcome through its exit code. It writes the nonce to the marker path only on success.
 */
package com.elravik.driver.validation;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

/**
 * 在子 JVM 中加载并实例化驱动类（由 {@link DriverArtifactVerifier} 复制并启动）。
 *
 * <p>只依赖 JDK，且不得包含内部类或匿名类：校验器只复制本类的 class 文件。</p>
 *
 * <p>请求文件每行一个 Base64(UTF-8) 值：driverClass、sampleUrl、完成标记路径、nonce，其后每行一个 JAR 路径。</p>
 *
 * <p>退出码：0 成功（已写完成标记）；2 请求无效；3 类未实现 java.sql.Driver；4 不接受 sample URL；
 * 5 类或依赖缺失；6 加载或实例化失败。</p>
 */
public final class ForkedDriverVerifier {

    private ForkedDriverVerifier() {
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    private static int run(String[] args) {
        List<String> lines;
        try {
            if (args.length != 1) {
                System.err.println("usage: ForkedDriverVerifier <requestFile>");
                return 2;
            }
            lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("cannot read request: " + e);
            return 2;
        }
        // Four header lines plus at least one jar path are required; every line after the fourth
        // is treated as a jar path.
        if (lines.size() < 5) {
            System.err.println("request has too few lines");
            return 2;
        }
        String driverClass = decode(lines.get(0));
        String sampleUrl = decode(lines.get(1));
        Path marker = Paths.get(decode(lines.get(2)));
        String nonce = decode(lines.get(3));
        URL[] urls = new URL[lines.size() - 4];
        try {
            for (int i = 4; i < lines.size(); i++) {
                urls[i - 4] = Paths.get(decode(lines.get(i))).toUri().toURL();
            }
        } catch (Exception e) {
            System.err.println("invalid jar path: " + e);
            return 2;
        }
        // With the platform class loader as parent, classes resolve only from JDK platform modules
        // and the listed jars, not from the child JVM's own class path.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            // Passing true runs the class's static initializer here, so failures in it are
            // classified by the catches below.
            Class<?> type = Class.forName(driverClass, true, loader);
            if (!java.sql.Driver.class.isAssignableFrom(type)) {
                System.err.println("not a java.sql.Driver: " + driverClass);
                return 3;
            }
            java.sql.Driver driver = (java.sql.Driver) type.getDeclaredConstructor().newInstance();
            if (!driver.acceptsURL(sampleUrl)) {
                System.err.println("sample URL not accepted: " + sampleUrl);
                return 4;
            }
            // Reached only after both checks pass. The nonce is written rather than an empty file,
            // so the marker's content ties it to this request.
            Files.writeString(marker, nonce, StandardCharsets.UTF_8);
            return 0;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            System.err.println("class or dependency missing: " + e);
            return 5;
        } catch (Throwable e) {
            System.err.println("driver load failed: " + e);
            return 6;
        }
    }

    private static String decode(String value) {
        return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
    }
}
