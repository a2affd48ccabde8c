/*
 * Checks that a JDBC driver's files are what is expected, then proves in a separate JVM that the
 * driver class loads and accepts a sample URL. Each public entry point first validates its inputs.
 * It then checks every file: against a lock's size and SHA-256, against resolver-reported values,
 * or as a single uploaded JAR. Each JAR is walked under entry-count and uncompressed-size limits
 * while its java.sql.Driver service providers are collected. verifyDriverClass then stages
 * ForkedDriverVerifier into a temp directory, writes a Base64 request, runs a child java process
 * with filtered arguments under a timeout, kills the whole process tree, and turns the exit code
 * plus a nonce-bearing completion marker into success or DriverVerificationException. A daemon
 * thread keeps only the last 8 KiB of child output for error messages.
 */
package com.elravik.driver.validation;

import com.elravik.driver.registry.ArtifactSet;
import com.elravik.driver.registry.Gavec;
import com.elravik.driver.registry.LockedArtifact;
import com.elravik.driver.resolver.MavenDriverResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Holds only the three final limits; all per-call state, including the temp directory and the
 * child process, lives in locals of each call.
 */
@Component
public class DriverArtifactVerifier {
    /**
     * JAR entry whose non-comment lines name java.sql.Driver implementations; its content is
     * parsed while the JAR is walked.
     */
    private static final String DRIVER_SERVICE = "META-INF/services/java.sql.Driver";
    /**
     * Shared by the Spring default in the main constructor and by the two-argument constructor.
     */
    private static final int DEFAULT_FORK_TIMEOUT_SECONDS = 120;
    /**
     * 8 * 1024 = 8192 bytes; sizes the output ring buffer and caps how much readOutputTail reads
     * back.
     */
    private static final int MAX_OUTPUT_TAIL_BYTES = 8 * 1024;
    /**
     * Each of the at most two joins on the output collector waits this long, so collection ends
     * within about 2 s after the process tree is gone.
     */
    private static final long OUTPUT_COLLECTOR_JOIN_MILLIS = 1000;
    /**
     * Poll step for waitForFork and the sleep between kill passes in terminateProcessTree.
     */
    private static final long PROCESS_DESCENDANT_POLL_MILLIS = 10;
    /**
     * Upper bound on the kill loop; after it, one last forced destroy is issued and the method
     * returns regardless.
     */
    private static final long PROCESS_TREE_TERMINATION_MILLIS = 3000;
    /**
     * A host -D property reaches the child only if its lowercased name starts with one of these
     * prefixes.
     */
    private static final List<String> FORK_DRIVER_PROPERTY_PREFIXES = List.of(
            "clickhouse.",
            "com.clickhouse.",
            "com.facebook.presto.",
            "com.ibm.db2.",
            "com.kingbase.",
            "com.microsoft.sqlserver.",
            "com.mysql.",
            "com.oracle.",
            "com.taosdata.",
            "dm.jdbc.",
            "gbase.",
            "io.trino.",
            "kingbase.",
            "oracle.jdbc.",
            "org.mariadb.",
            "org.postgresql.",
            "org.sqlite.",
            "oscar.",
            "presto.",
            "trino.");
    /**
     * Deny list checked before the prefix allow list: a lowercased name containing any of these
     * parts is dropped even with an allowed prefix, e.g. a listed prefix followed by "debug.level"
     * contains "debug".
     */
    private static final List<String> FORBIDDEN_PROPERTY_NAME_PARTS = List.of(
            "password", "passwd", "secret", "token", "credential", "apikey", "api.key", "accesskey",
            "access.key", "privatekey", "private.key", "agent", "debug", "classpath", "class.path");

    /**
     * Counts every entry, directories included; at least 1.
     */
    private final int maxEntriesPerJar;
    /**
     * Sum of decompressed bytes over all entries of one JAR; at least 1.
     */
    private final long maxUncompressedBytesPerJar;
    /**
     * Whole-seconds budget for the child JVM to exit; at least 1.
     */
    private final int forkTimeoutSeconds;

    /**
     * Property defaults are 10000 entries, 536870912 bytes (512 MiB) and 120 s.
     */
    @Autowired
    public DriverArtifactVerifier(
            @Value("${app.drivers.validation.max-entries-per-jar:10000}") int maxEntriesPerJar,
            @Value("${app.drivers.validation.max-uncompressed-bytes-per-jar:536870912}") long maxUncompressedBytesPerJar,
            @Value("${app.drivers.validation.fork-timeout-seconds:" + DEFAULT_FORK_TIMEOUT_SECONDS + "}")
            int forkTimeoutSeconds) {
        // Zero or negative limits would make every JAR or every fork fail, so they are rejected at
        // construction.
        if (maxEntriesPerJar < 1 || maxUncompressedBytesPerJar < 1 || forkTimeoutSeconds < 1) {
            throw new IllegalArgumentException("非法驱动 JAR 校验限制");
        }
        this.maxEntriesPerJar = maxEntriesPerJar;
        this.maxUncompressedBytesPerJar = maxUncompressedBytesPerJar;
        this.forkTimeoutSeconds = forkTimeoutSeconds;
    }

    /**
     * For use outside Spring; keeps the 120 s fork timeout.
     */
    public DriverArtifactVerifier(int maxEntriesPerJar, long maxUncompressedBytesPerJar) {
        this(maxEntriesPerJar, maxUncompressedBytesPerJar, DEFAULT_FORK_TIMEOUT_SECONDS);
    }

    /** 按锁校验 registry closure 的 size 与 SHA-256，并在 fork JVM 中校验驱动类与 sample URL。 */
    public VerificationResult verify(
            ArtifactSet lockedSet, List<MavenDriverResolver.ResolvedArtifact> resolvedArtifacts,
            Path rootArtifact, String driverClass, String sampleUrl) {
        // Done before any file I/O so bad arguments fail without touching disk.
        validateDriverInputs(driverClass, sampleUrl);
        // Keyed by normalized coordinate; if two locked items share a key, the later one replaces
        // the earlier and the expected count shrinks by one.
        Map<String, LockedArtifact> expected = new HashMap<>();
        lockedSet.artifacts().forEach(item -> expected.put(item.gavec().normalizedKey(), item));
        // Cheap count check first; a null list fails here too.
        if (resolvedArtifacts == null || resolvedArtifacts.size() != expected.size()) {
            throw new DriverVerificationException("驱动文件 closure 数量与锁不一致");
        }
        List<VerifiedFile> files = new ArrayList<>();
        List<Path> jars = new ArrayList<>();
        Set<String> actual = new HashSet<>();
        Set<String> rootServiceProviders = new HashSet<>();
        // Normalized the same way as each resolved path so the equals checks below compare like
        // with like. If no resolved file equals it, no root providers are gathered and the service
        // check is skipped.
        Path normalizedRoot = rootArtifact.toAbsolutePath().normalize();
        for (MavenDriverResolver.ResolvedArtifact resolved : resolvedArtifacts) {
            LockedArtifact lock = expected.get(resolved.gavec().normalizedKey());
            // One condition rejects both a key absent from the lock and a key seen earlier in this
            // list.
            if (lock == null || !actual.add(resolved.gavec().normalizedKey())) {
                throw new DriverVerificationException("存在未锁定或重复驱动文件: " + resolved.gavec().canonical());
            }
            Path file = resolved.path().toAbsolutePath().normalize();
            // Size and hash are checked before the JAR walk, so a mismatched file is never opened
            // as a zip.
            verifyHashAndSize(file, lock);
            // Only artifacts with extension "jar" (any case) are walked and put on the fork
            // classpath; other locked files are only size/hash checked.
            if ("jar".equalsIgnoreCase(resolved.gavec().extension())) {
                Set<String> services = traverseJar(file);
                jars.add(file);
                if (file.equals(normalizedRoot)) {
                    rootServiceProviders.addAll(services);
                }
            }
            files.add(new VerifiedFile(resolved.gavec(), file, lock.size(), lock.sha256()));
        }
        // With equal counts, unique keys and every key found in the lock, the sets must coincide;
        // this asserts that invariant explicitly.
        if (!actual.equals(expected.keySet())) {
            throw new DriverVerificationException("驱动文件 closure 与锁不一致");
        }
        // The service file is optional. When present it must list driverClass, e.g. lines "a.B"
        // and "c.D" with driverClass "c.D" pass, while driverClass "x.Y" fails.
        if (!rootServiceProviders.isEmpty() && !rootServiceProviders.contains(driverClass)) {
            throw new DriverVerificationException("java.sql.Driver service entry 与 registry driverClass 不一致");
        }
        // JARs go to the fork in resolved-list order, which is the order written to the request
        // file.
        verifyDriverClass(jars, driverClass, sampleUrl);
        // List.copyOf gives callers an unmodifiable list.
        return new VerificationResult(driverClass, sampleUrl, List.copyOf(files));
    }

    /** 校验上传 JAR 的 service entry，并在 fork JVM 中校验驱动类与 sampleUrl。 */
    public void verifyUploadedJar(Path jar, String driverClass, String sampleUrl) {
        // No lock or hash exists for an upload; the JAR is checked for structure, service entry
        // and loadability only.
        validateDriverInputs(driverClass, sampleUrl);
        // Rejects null, then makes the path absolute and normalized for messages and the fork
        // request.
        Path normalizedJar = normalizeRoot(jar);
        verifyRegularFile(normalizedJar);
        Set<String> serviceProviders = traverseJar(normalizedJar);
        if (!serviceProviders.isEmpty() && !serviceProviders.contains(driverClass)) {
            throw new DriverVerificationException("java.sql.Driver service entry 与配置 driverClass 不一致");
        }
        verifyDriverClass(List.of(normalizedJar), driverClass, sampleUrl);
    }

    /**
     * 校验 Maven 自管理驱动 closure：逐文件计算 SHA-256 与 size，确认 root artifact 位于 closure 中，
     * 并检查 root JAR 的 java.sql.Driver service entry（存在时须含 driverClass）
     */
    public VerificationResult verifyRelease(
            List<MavenDriverResolver.ResolvedArtifact> resolvedArtifacts,
            Path rootArtifact, String driverClass, String sampleUrl) {
        // Same input rule as the other entry points, applied before any file access.
        validateDriverInputs(driverClass, sampleUrl);
        // Unlike verify, there is no lock count to compare, so only emptiness is rejected.
        if (resolvedArtifacts == null || resolvedArtifacts.isEmpty()) {
            throw new DriverVerificationException("驱动文件 closure 不能为空");
        }
        Path normalizedRoot = normalizeRoot(rootArtifact);
        List<VerifiedFile> files = new ArrayList<>();
        List<Path> jars = new ArrayList<>();
        Set<String> actual = new HashSet<>();
        Set<String> rootServiceProviders = new HashSet<>();
        boolean rootFound = false;
        for (MavenDriverResolver.ResolvedArtifact resolved : resolvedArtifacts) {
            // Null entries, null coordinates and repeated normalized keys all fail with one
            // message.
            if (resolved == null || resolved.gavec() == null || !actual.add(resolved.gavec().normalizedKey())) {
                throw new DriverVerificationException("存在无效或重复驱动文件");
            }
            Path file = resolved.path().toAbsolutePath().normalize();
            verifyRegularFile(file);
            // Size and digest are computed here and recorded in the result; the resolver's values
            // are only cross-checked.
            long size = fileSize(file);
            String digest = fileSha256(file);
            // A resolver size of 0 or below means unknown and skips the comparison.
            if (resolved.size() > 0 && resolved.size() != size) {
                throw new DriverVerificationException("驱动文件 size 与解析结果不一致: " + resolved.gavec().canonical());
            }
            // Compared ignoring case, so an upper-case hex digest from the resolver matches the
            // lower-case one from sha256; verifyHashAndSize compares exactly instead.
            if (resolved.sha256() != null && !resolved.sha256().isBlank()
                    && !digest.equalsIgnoreCase(resolved.sha256())) {
                throw new DriverVerificationException("驱动文件 SHA-256 与解析结果不一致: " + resolved.gavec().canonical());
            }
            // The root must be one of the resolved paths after normalization; otherwise the check
            // after the loop fails.
            if (file.equals(normalizedRoot)) {
                rootFound = true;
            }
            if ("jar".equalsIgnoreCase(resolved.gavec().extension())) {
                Set<String> services = traverseJar(file);
                jars.add(file);
                if (file.equals(normalizedRoot)) {
                    rootServiceProviders.addAll(services);
                }
            }
            files.add(new VerifiedFile(resolved.gavec(), file, size, digest));
        }
        if (!rootFound) {
            throw new DriverVerificationException("驱动 root artifact 不在解析结果中");
        }
        if (!rootServiceProviders.isEmpty() && !rootServiceProviders.contains(driverClass)) {
            throw new DriverVerificationException("java.sql.Driver service entry 与配置 driverClass 不一致");
        }
        verifyDriverClass(jars, driverClass, sampleUrl);
        return new VerificationResult(driverClass, sampleUrl, List.copyOf(files));
    }

    /**
     * Blank strings count as missing, e.g. "  " is rejected like null.
     */
    private static void validateDriverInputs(String driverClass, String sampleUrl) {
        if (driverClass == null || driverClass.isBlank()) {
            throw new DriverVerificationException("driverClass 不能为空");
        }
        if (sampleUrl == null || sampleUrl.isBlank()) {
            throw new DriverVerificationException("驱动校验 sample URL 不能为空");
        }
    }

    /**
     * Null is rejected here because toAbsolutePath on null would throw an unwrapped
     * NullPointerException.
     */
    private static Path normalizeRoot(Path rootArtifact) {
        if (rootArtifact == null) {
            throw new DriverVerificationException("驱动 root artifact 不能为空");
        }
        return rootArtifact.toAbsolutePath().normalize();
    }

    /**
     * Missing, non-regular or zero-length files are rejected; I/O errors become
     * DriverVerificationException with only the file name in the message.
     */
    private static void verifyRegularFile(Path file) {
        try {
            if (!Files.isRegularFile(file) || Files.size(file) == 0) {
                throw new DriverVerificationException("驱动文件为空或不存在: " + file.getFileName());
            }
        } catch (IOException e) {
            throw new DriverVerificationException("无法读取驱动文件: " + file.getFileName(), e);
        }
    }

    /**
     * Wraps Files.size so callers see only DriverVerificationException.
     */
    private static long fileSize(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            throw new DriverVerificationException("无法读取驱动文件 size: " + file.getFileName(), e);
        }
    }

    /**
     * Wraps sha256 so callers see only DriverVerificationException.
     */
    private static String fileSha256(Path file) {
        try {
            return sha256(file);
        } catch (IOException e) {
            throw new DriverVerificationException("无法计算驱动文件 SHA-256: " + file.getFileName(), e);
        }
    }

    /**
     * The lock's sha256 must be lower-case hex, because sha256 returns lower case and equals is
     * case-sensitive.
     */
    private void verifyHashAndSize(Path file, LockedArtifact lock) {
        try {
            if (!Files.isRegularFile(file) || Files.size(file) == 0) {
                throw new DriverVerificationException("驱动文件为空或不存在: " + file.getFileName());
            }
            long size = Files.size(file);
            if (size != lock.size()) {
                throw new DriverVerificationException("驱动文件 size 校验失败: " + lock.gavec().canonical());
            }
            String digest = sha256(file);
            if (!digest.equals(lock.sha256())) {
                throw new DriverVerificationException("驱动文件 SHA-256 校验失败: " + lock.gavec().canonical());
            }
        } catch (IOException e) {
            throw new DriverVerificationException("无法读取驱动文件: " + file.getFileName(), e);
        }
    }

    /**
     * Opens with verification enabled, so a signed JAR's entries are checked against their
     * signatures as they are read; a mismatch throws during reading and is reported as a corrupt
     * JAR below.
     */
    private Set<String> traverseJar(Path jar) {
        Set<String> serviceProviders = new HashSet<>();
        int entries = 0;
        long totalBytes = 0;
        try (JarFile jarFile = new JarFile(jar.toFile(), true)) {
            Enumeration<JarEntry> enumeration = jarFile.entries();
            while (enumeration.hasMoreElements()) {
                JarEntry entry = enumeration.nextElement();
                // Counted before the directory skip, so directory entries count toward
                // maxEntriesPerJar.
                entries++;
                if (entries > maxEntriesPerJar) {
                    throw new DriverVerificationException("JAR entry 数量超过限制: " + jar.getFileName());
                }
                // Applied to every entry, directories too.
                validateEntryName(entry.getName(), jar);
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the service file's bytes are kept; all other entries are read and
                // discarded, which forces full decompression and lets totalBytes be counted.
                ByteArrayOutputStream serviceContent = DRIVER_SERVICE.equals(entry.getName()) ? new ByteArrayOutputStream() : null;
                try (var input = jarFile.getInputStream(entry)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Reads until -1; zero-length reads add nothing and are skipped.
                    while ((read = input.read(buffer)) >= 0) {
                        if (read == 0) {
                            continue;
                        }
                        // Accumulates across all entries of this JAR, so many small entries hit
                        // the same limit as one large one.
                        totalBytes += read;
                        if (totalBytes > maxUncompressedBytesPerJar) {
                            throw new DriverVerificationException("JAR 总解压大小超过限制: " + jar.getFileName());
                        }
                        // The captured service content has no separate cap; it is bounded by the
                        // per-JAR total above.
                        if (serviceContent != null) {
                            serviceContent.write(buffer, 0, read);
                        }
                    }
                }
                if (serviceContent != null) {
                    parseServiceProviders(serviceContent.toString(java.nio.charset.StandardCharsets.UTF_8), serviceProviders);
                }
            }
            // entries includes directories, so a JAR containing only directory entries passes this
            // check.
            if (entries == 0) {
                throw new DriverVerificationException("JAR 为空: " + jar.getFileName());
            }
            return serviceProviders;
        } catch (DriverVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new DriverVerificationException("JAR 损坏或无法完整遍历: " + jar.getFileName(), e);
        }
    }

    /**
     * Backslashes become slashes first, so Windows-style names are checked too. "/x" and "C:/x"
     * count as absolute; any ".." segment, e.g. "a/../../b", is traversal, while "a..b" is
     * allowed.
     */
    private static void validateEntryName(String name, Path jar) {
        String normalized = name.replace('\\', '/');
        if (normalized.startsWith("/") || normalized.matches("^[A-Za-z]:/.*")) {
            throw new DriverVerificationException("JAR 包含绝对路径 entry: " + jar.getFileName());
        }
        for (String segment : normalized.split("/")) {
            if ("..".equals(segment)) {
                throw new DriverVerificationException("JAR 包含路径穿越 entry: " + jar.getFileName());
            }
        }
    }

    /**
     * Splits on any line break (\R), drops text after the first '#', trims, and skips blank
     * results, e.g. "  com.x.D # main" adds "com.x.D".
     */
    private static void parseServiceProviders(String text, Set<String> providers) {
        for (String line : text.split("\\R")) {
            String value = line.split("#", 2)[0].trim();
            if (!value.isBlank()) {
                providers.add(value);
            }
        }
    }

    private void verifyDriverClass(List<Path> jars, String driverClass, String sampleUrl) {
        // Declared before try so finally can clean up whatever was created before a failure.
        Path workDir = null;
        Process process = null;
        Thread outputCollector = null;
        boolean outputCollectorHandled = false;
        Map<Long, ProcessHandle> knownDescendants = new HashMap<>();
        try {
            workDir = Files.createTempDirectory("driver-verify-");
            // The child's -cp is only this staged class directory, so it does not inherit the host
            // classpath; JAR paths travel in the request file instead.
            stageForkedVerifier(workDir);
            Path requestFile = workDir.resolve("request.txt");
            Path outputFile = workDir.resolve("output.log");
            // Random marker name plus a separate random nonce: success needs a marker file whose
            // whole content equals the nonce.
            Path completionMarker = workDir.resolve("completion-" + UUID.randomUUID() + ".marker");
            String nonce = UUID.randomUUID() + "-" + UUID.randomUUID();
            writeForkRequest(requestFile, driverClass, sampleUrl, completionMarker, nonce, jars);
            List<String> command = new ArrayList<>();
            command.add(javaExecutable());
            // Only filtered host options are passed on; see forkJvmArguments.
            command.addAll(forkJvmArguments());
            command.add("-cp");
            command.add(workDir.resolve("classes").toString());
            command.add(ForkedDriverVerifier.class.getName());
            command.add(requestFile.toString());
            // stderr is merged into stdout so one collector drains both streams; an undrained pipe
            // could block the child.
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            // Started right after launch so output is consumed while the child runs.
            outputCollector = startBoundedOutputCollector(process, outputFile);
            // On timeout this throws and the finally block kills the tree.
            if (!waitForFork(process, knownDescendants)) {
                throw new DriverVerificationException("驱动类加载校验超时: " + driverClass);
            }
            // Also run after a normal exit, so descendants the child started are killed before the
            // result is read.
            terminateProcessTree(process, knownDescendants);
            // The collector writes output.log only when it finishes, so it must end before
            // readOutputTail.
            finishOutputCollector(process, outputCollector);
            // Stops finally from joining the collector a second time.
            outputCollectorHandled = true;
            int exitCode = process.exitValue();
            String outputTail = readOutputTail(outputFile);
            if (exitCode != 0) {
                // Exit codes 3 and 4 get fixed messages; 5 and any other non-zero code also carry
                // the output tail.
                throw switch (exitCode) {
                    case 3 -> new DriverVerificationException("registry driverClass 未实现 java.sql.Driver: " + driverClass);
                    case 4 -> new DriverVerificationException("驱动不接受 registry sample URL: " + driverClass);
                    case 5 -> new DriverVerificationException("驱动类或必要依赖缺失: " + driverClass + outputSuffix(outputTail));
                    default -> new DriverVerificationException("驱动类无法加载或实例化: " + driverClass + outputSuffix(outputTail));
                };
            }
            // Exit code 0 alone is not accepted: a child that exits 0 without writing the exact
            // nonce fails here.
            if (!completionMarkerMatches(completionMarker, nonce)) {
                throw new DriverVerificationException("fork 校验未写入匹配完成标记: " + driverClass + outputSuffix(outputTail));
            }
        } catch (DriverVerificationException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag consumed by the caught exception before converting it.
            Thread.currentThread().interrupt();
            throw new DriverVerificationException("驱动类加载校验被中断: " + driverClass, e);
        } catch (Exception e) {
            throw new DriverVerificationException("驱动类无法加载或实例化: " + driverClass, e);
        } finally {
            terminateProcessTree(process, knownDescendants);
            if (!outputCollectorHandled) {
                finishOutputCollectorUninterruptibly(process, outputCollector);
            }
            deleteRecursively(workDir);
        }
    }

    /**
     * Polls in slices of at most 10 ms and records descendants on each pass; returns true once the
     * root has exited, false at the deadline.
     */
    private boolean waitForFork(Process process, Map<Long, ProcessHandle> knownDescendants) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(forkTimeoutSeconds);
        while (true) {
            // Recorded while the root is alive so handles are captured while still reachable
            // through it.
            recordDescendants(process.toHandle(), knownDescendants);
            if (!process.isAlive()) {
                return true;
            }
            long remainingNanos = deadline - System.nanoTime();
            if (remainingNanos <= 0) {
                return false;
            }
            // Math.max keeps each wait at least 1 ms, e.g. 400000 ns left gives toMillis 0, which
            // becomes 1.
            long waitMillis = Math.max(1, Math.min(
                    PROCESS_DESCENDANT_POLL_MILLIS, TimeUnit.NANOSECONDS.toMillis(remainingNanos)));
            if (process.waitFor(waitMillis, TimeUnit.MILLISECONDS)) {
                return true;
            }
        }
    }

    /**
     * Copies the class bytes, found through this class's own loader relative to its package, into
     * classes/<package path>/ForkedDriverVerifier.class inside the fresh directory.
     */
    private static void stageForkedVerifier(Path workDir) throws IOException {
        Path classFile = workDir.resolve("classes").resolve(
                ForkedDriverVerifier.class.getName().replace('.', '/') + ".class");
        Files.createDirectories(classFile.getParent());
        try (InputStream input = ForkedDriverVerifier.class.getResourceAsStream(
                "ForkedDriverVerifier.class")) {
            if (input == null) {
                throw new DriverVerificationException(
                        "无法定位 fork 校验入口类: " + ForkedDriverVerifier.class.getName());
            }
            // Files.copy fails if the target exists; the directory is newly created, so it does
            // not.
            Files.copy(input, classFile);
        }
    }

    /**
     * One line per value, each the Base64 of its UTF-8 bytes, in fixed order: driverClass,
     * sampleUrl, marker path, nonce, then one line per JAR. Base64 keeps newlines inside values
     * from breaking the line format, e.g. "abc" becomes "YWJj".
     */
    private static void writeForkRequest(
            Path requestFile, String driverClass, String sampleUrl, Path completionMarker,
            String nonce, List<Path> jars) throws IOException {
        Base64.Encoder encoder = Base64.getEncoder();
        try (var writer = Files.newBufferedWriter(requestFile, StandardCharsets.UTF_8)) {
            writeRequestValue(writer, encoder, driverClass);
            writeRequestValue(writer, encoder, sampleUrl);
            writeRequestValue(writer, encoder, completionMarker.toAbsolutePath().normalize().toString());
            writeRequestValue(writer, encoder, nonce);
            for (Path jar : jars) {
                writeRequestValue(writer, encoder, jar.toAbsolutePath().normalize().toString());
            }
        }
    }

    private static void writeRequestValue(
            java.io.BufferedWriter writer, Base64.Encoder encoder, String value) throws IOException {
        writer.write(encoder.encodeToString(value.getBytes(StandardCharsets.UTF_8)));
        writer.newLine();
    }

    /**
     * The child receives the host's library path and temp dir, plus only module-access options and
     * driver-prefixed -D properties from the host JVM's arguments; all other host flags are left
     * out.
     */
    private static List<String> forkJvmArguments() {
        List<String> arguments = new ArrayList<>();
        addSystemProperty(arguments, "java.library.path");
        addSystemProperty(arguments, "java.io.tmpdir");
        List<String> hostArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        // Index loop because a separate-value option consumes the following element as well.
        for (int i = 0; i < hostArguments.size(); i++) {
            String argument = hostArguments.get(i);
            if (isAllowedForkOptionWithInlineValue(argument)) {
                arguments.add(argument);
            } else if (isAllowedForkOptionWithSeparateValue(argument) && i + 1 < hostArguments.size()) {
                arguments.add(argument);
                arguments.add(hostArguments.get(++i));
            } else if (isAllowedDriverSystemProperty(argument)) {
                arguments.add(argument);
            }
        }
        return arguments;
    }

    /**
     * Null or blank properties are omitted rather than passed as empty values.
     */
    private static void addSystemProperty(List<String> arguments, String name) {
        String value = System.getProperty(name);
        if (value != null && !value.isBlank()) {
            arguments.add("-D" + name + "=" + value);
        }
    }

    private static boolean isAllowedForkOptionWithInlineValue(String argument) {
        return argument.startsWith("--add-opens=")
                || argument.startsWith("--add-exports=")
                || argument.startsWith("--add-modules=")
                || argument.startsWith("--enable-native-access=");
    }

    private static boolean isAllowedForkOptionWithSeparateValue(String argument) {
        return "--add-opens".equals(argument)
                || "--add-exports".equals(argument)
                || "--add-modules".equals(argument)
                || "--enable-native-access".equals(argument);
    }

    /**
     * "-D" alone is rejected; "-Dname" without '=' uses the rest as the name. The name is
     * lowercased, so both lists match case-insensitively.
     */
    private static boolean isAllowedDriverSystemProperty(String argument) {
        if (!argument.startsWith("-D") || argument.length() <= 2) {
            return false;
        }
        int separator = argument.indexOf('=', 2);
        String name = (separator < 0 ? argument.substring(2) : argument.substring(2, separator))
                .toLowerCase(Locale.ROOT);
        if (FORBIDDEN_PROPERTY_NAME_PARTS.stream().anyMatch(name::contains)) {
            return false;
        }
        return FORK_DRIVER_PROPERTY_PREFIXES.stream().anyMatch(name::startsWith);
    }

    /**
     * Exact string equality with no trimming; any read error counts as no match.
     */
    private static boolean completionMarkerMatches(Path completionMarker, String nonce) {
        try {
            return Files.isRegularFile(completionMarker)
                    && nonce.equals(Files.readString(completionMarker, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Daemon, so a collector stuck on a read cannot keep the JVM alive.
     */
    private static Thread startBoundedOutputCollector(Process process, Path outputFile) {
        Thread collector = new Thread(
                () -> collectOutputTail(process, outputFile), "driver-verifier-output");
        collector.setDaemon(true);
        collector.start();
        return collector;
    }

    /**
     * Ring buffer: next is the write index, total counts every byte read. For total 10000: length
     * 8192, start = 10000 % 8192 = 1808, first = 8192 - 1808 = 6384 bytes from 1808..8191, then
     * 1808 from 0..1807, giving oldest to newest. For total 100: start 0, one copy of 100 bytes.
     */
    private static void collectOutputTail(Process process, Path outputFile) {
        byte[] tail = new byte[MAX_OUTPUT_TAIL_BYTES];
        byte[] buffer = new byte[4096];
        long total = 0;
        int next = 0;
        try (InputStream input = process.getInputStream()) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                for (int i = 0; i < read; i++) {
                    tail[next] = buffer[i];
                    next = (next + 1) % tail.length;
                    total++;
                }
            }
        } catch (IOException ignored) {
        }
        int length = (int) Math.min(total, tail.length);
        byte[] ordered = new byte[length];
        int start = total > tail.length ? next : 0;
        int first = Math.min(length, tail.length - start);
        System.arraycopy(tail, start, ordered, 0, first);
        if (first < length) {
            System.arraycopy(tail, 0, ordered, first, length - first);
        }
        try {
            // Written once at the end; a write failure leaves no file and readOutputTail then
            // returns "".
            Files.write(outputFile, ordered);
        } catch (IOException ignored) {
        }
    }

    /**
     * Joins up to 1 s; if still alive, closing the process stream unblocks its read, then joins up
     * to 1 s more.
     */
    private static void finishOutputCollector(Process process, Thread collector)
            throws InterruptedException {
        if (collector == null) {
            return;
        }
        collector.join(OUTPUT_COLLECTOR_JOIN_MILLIS);
        if (collector.isAlive()) {
            closeProcessOutput(process);
            collector.join(OUTPUT_COLLECTOR_JOIN_MILLIS);
        }
    }

    /** 在已终止 fork 树之后完成输出回收；记录并保留中断，避免资源清理被二次中断打断。 */
    private static void finishOutputCollectorUninterruptibly(Process process, Thread collector) {
        if (collector == null) {
            return;
        }
        // Clears the flag first so join does not throw at once; the flag is restored in finally.
        boolean interrupted = Thread.interrupted();
        try {
            try {
                collector.join(OUTPUT_COLLECTOR_JOIN_MILLIS);
            } catch (InterruptedException e) {
                interrupted = true;
            }
            if (collector.isAlive()) {
                closeProcessOutput(process);
                try {
                    collector.join(OUTPUT_COLLECTOR_JOIN_MILLIS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Null when the process was never started.
     */
    private static void closeProcessOutput(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.getInputStream().close();
        } catch (IOException ignored) {
        }
    }

    /**
     * putIfAbsent keeps the first handle seen for each pid.
     */
    private static void recordDescendants(
            ProcessHandle root, Map<Long, ProcessHandle> knownDescendants) {
        if (root.isAlive()) {
            root.descendants().forEach(handle -> knownDescendants.putIfAbsent(handle.pid(), handle));
        }
    }

    /**
     * Repeats until all are dead or 3 s pass: record new descendants, force-kill live descendants,
     * then the root. An interrupt during the sleep is remembered and restored afterwards, so
     * cleanup is not cut short. A second call after the tree is dead returns on the first pass.
     */
    private static void terminateProcessTree(
            Process process, Map<Long, ProcessHandle> knownDescendants) {
        if (process == null) {
            return;
        }
        ProcessHandle root = process.toHandle();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(PROCESS_TREE_TERMINATION_MILLIS);
        boolean interrupted = Thread.interrupted();
        try {
            while (System.nanoTime() < deadline) {
                recordDescendants(root, knownDescendants);
                for (ProcessHandle descendant : knownDescendants.values()) {
                    if (descendant.isAlive()) {
                        descendant.destroyForcibly();
                    }
                }
                if (root.isAlive()) {
                    root.destroyForcibly();
                }
                boolean descendantAlive = knownDescendants.values().stream().anyMatch(ProcessHandle::isAlive);
                if (!root.isAlive() && !descendantAlive) {
                    return;
                }
                try {
                    Thread.sleep(PROCESS_DESCENDANT_POLL_MILLIS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            for (ProcessHandle descendant : knownDescendants.values()) {
                if (descendant.isAlive()) {
                    descendant.destroyForcibly();
                }
            }
            if (root.isAlive()) {
                root.destroyForcibly();
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Prefers java from java.home/bin; otherwise the bare name is left for the operating system's
     * PATH lookup.
     */
    private static String javaExecutable() {
        String binary = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "java.exe" : "java";
        Path candidate = java.nio.file.Path.of(System.getProperty("java.home", ""), "bin", binary);
        return Files.isRegularFile(candidate) ? candidate.toString() : binary;
    }

    /**
     * Reads at most the last 8192 bytes; a missing or unreadable file gives "". A multi-byte
     * character cut at the start decodes to a replacement character.
     */
    private static String readOutputTail(Path outputFile) {
        try (var channel = Files.newByteChannel(outputFile, StandardOpenOption.READ)) {
            long size = channel.size();
            int length = (int) Math.min(size, MAX_OUTPUT_TAIL_BYTES);
            channel.position(size - length);
            ByteBuffer buffer = ByteBuffer.allocate(length);
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
            }
            return new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Keeps the last 500 characters, so the most recent output survives in the message.
     */
    private static String outputSuffix(String outputTail) {
        if (outputTail == null || outputTail.isBlank()) {
            return "";
        }
        String tail = outputTail.length() > 500 ? outputTail.substring(outputTail.length() - 500) : outputTail;
        return "（fork 校验输出: " + tail + "）";
    }

    /**
     * Reverse path order deletes children before their parents; every error is ignored, so
     * deletion is best effort.
     */
    private static void deleteRecursively(Path dir) {
        if (dir == null) {
            return;
        }
        try (var walk = Files.walk(dir)) {
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Streams the file in 8 KiB chunks and returns 64 lower-case hex characters.
     */
    private static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (var input = Files.newInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (GeneralSecurityException e) {
            // Only reached if the platform lacks SHA-256, which every Java platform must provide.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Unchecked, so it passes through the public methods without throws clauses; catch blocks
     * above rethrow it unchanged to keep its message.
     */
    public static class DriverVerificationException extends RuntimeException {
        public DriverVerificationException(String message) { super(message); }
        public DriverVerificationException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * In verify, size and sha256 come from the lock after matching the file; in verifyRelease they
     * are the values computed from the file.
     */
    public record VerifiedFile(Gavec gavec, Path path, long size, String sha256) { }
    public record VerificationResult(String driverClass, String sampleUrl, List<VerifiedFile> files) { }
}
