/*
 * Installs JDBC driver libraries and builds isolated class loaders for them. Maven libraries are
 * resolved into a per-driver staging directory and verified, then moved into a uniquely named
 * terminal directory. Uploaded or local JARs are checked and recorded directly. Every file publish
 * and row write runs inside lifecycleCoordinator for the driver key, and installs also run inside
 * a TransactionTemplate transaction. Synchronizations registered on that transaction delete
 * created files and restore the in-memory library on rollback, and delete the replaced
 * generation's unreferenced files after commit. Deletions only touch regular files under the
 * configured drivers root.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.driver.DriverKeyPolicy;
import com.elravik.driver.registry.ArtifactSet;
import com.elravik.driver.registry.DriverRegistryService;
import com.elravik.driver.registry.LockedArtifact;
import com.elravik.driver.resolver.DriverTelemetrySanitizer;
import com.elravik.driver.resolver.MavenDriverResolver;
import com.elravik.driver.validation.DriverArtifactVerifier;
import com.elravik.dto.DriverDownloadTelemetry;
import com.elravik.entity.DriverDescriptor;
import com.elravik.entity.DriverLibrary;
import com.elravik.mapper.DriverDescriptorMapper;
import com.elravik.mapper.DriverLibraryMapper;
import com.elravik.service.DriverDownloadTaskProgressListener;
import com.elravik.service.DriverRuntimeService;
import com.elravik.vo.DriverFileInfoVO;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 驱动库安装、下载、扫描、ClassLoader 构建服务。
 *
 * <p>负责驱动库从 Maven 解析、远端下载、本地 JAR 校验、ClassLoader 构建到文件清理的完整流程。
 */
@Service
public class DriverRuntimeServiceImpl implements DriverRuntimeService {

    private static final Logger log = LoggerFactory.getLogger(DriverRuntimeServiceImpl.class);
    /**
     * Type token used by readFiles to parse the JSON held in DriverLibrary.files back into file
     * entries.
     */
    private static final TypeReference<List<DriverFileInfoVO>> FILE_LIST =
            new TypeReference<List<DriverFileInfoVO>>() {};
    /**
     * Matches each run of characters other than letters, digits, dot, underscore and hyphen;
     * safeFilename turns each run into one hyphen, so "my driver(1).jar" becomes
     * "my-driver-1-.jar".
     */
    private static final java.util.regex.Pattern SAFE_FILE = java.util.regex.Pattern.compile("[^a-zA-Z0-9._-]+");

    private final DriverDescriptorMapper descriptorMapper;
    private final DriverLibraryMapper libraryMapper;
    private final ObjectMapper objectMapper;
    private final DriverRegistryService driverRegistryService;
    private final MavenDriverResolver mavenDriverResolver;
    private final DriverArtifactVerifier driverArtifactVerifier;
    /**
     * Every change to a driver's files or rows in this class runs through its execute with the
     * descriptor's driver key.
     */
    private final DriverLifecycleCoordinator lifecycleCoordinator;
    /**
     * getDriverClassLoader asks it for a loader by resolved driver key, passing buildClassLoader
     * as the factory.
     */
    private final DriverClassLoaderRegistry classLoaderRegistry;
    /**
     * Built in the constructor from the injected transaction manager so commitInstall can open a
     * transaction programmatically and register synchronizations on it.
     */
    private final org.springframework.transaction.support.TransactionTemplate transactionTemplate;

    /**
     * Root for all driver files; rootDir normalizes it to an absolute path, and every delete and
     * every tracked path must lie under it.
     */
    @Value("${app.drivers.dir:./drivers}")
    private String driversDir;

    public DriverRuntimeServiceImpl(DriverDescriptorMapper descriptorMapper,
                                    DriverLibraryMapper libraryMapper,
                                    ObjectMapper objectMapper,
                                    DriverRegistryService driverRegistryService,
                                    MavenDriverResolver mavenDriverResolver,
                                    DriverArtifactVerifier driverArtifactVerifier,
                                    DriverLifecycleCoordinator lifecycleCoordinator,
                                    DriverClassLoaderRegistry classLoaderRegistry,
                                    org.springframework.transaction.PlatformTransactionManager transactionManager) {
        this.descriptorMapper = descriptorMapper;
        this.libraryMapper = libraryMapper;
        this.objectMapper = objectMapper;
        this.driverRegistryService = driverRegistryService;
        this.mavenDriverResolver = mavenDriverResolver;
        this.driverArtifactVerifier = driverArtifactVerifier;
        this.lifecycleCoordinator = lifecycleCoordinator;
        this.classLoaderRegistry = classLoaderRegistry;
        // A plain TransactionTemplate uses the default propagation, so commitInstall joins a
        // caller's transaction when one is active and otherwise starts its own.
        this.transactionTemplate = new org.springframework.transaction.support.TransactionTemplate(transactionManager);
    }

    @Override
    public DriverLibrary installLibrary(DriverDescriptor descriptor, DriverLibrary library) {
        if (library == null) {
            throw new BusinessException("驱动库不存在");
        }
        // The early return needs both the installed status and a usable location: an existing .jar
        // found by jarPaths, or a path starting with "classpath:".
        if ("installed".equals(library.getStatus()) && hasUsablePath(library)) {
            return library;
        }
        // Snapshot of the fields an install overwrites, so a failure can put the caller's object
        // back as it was.
        LibraryState before = LibraryState.capture(library);
        // Files the library referenced before this call; newLibraryPaths treats every other path
        // as created by this install and therefore safe to remove on failure.
        List<Path> existingPaths = libraryPaths(library);
        // Becomes true once a rollback synchronization owns deletion of the new files and
        // restoration of the fields; the catch block then removes only the staging directory so
        // the two never both run.
        AtomicBoolean completionAware = new AtomicBoolean();
        PreparedMavenLibrary prepared = null;
        try {
            // A library without coordinates whose type is not "jar" still goes here, and
            // requireMavenCoordinates rejects it; for example type "maven" with blank coordinates
            // fails before anything is downloaded.
            if (hasMavenCoords(library) || !"jar".equalsIgnoreCase(library.getType())) {
                // No listener, so no stages, telemetry or cancellation checks; the byte counter is
                // created only to satisfy the signature.
                prepared = prepareMavenLibrary(descriptor, library, null, new AtomicLong());
            }
            return commitInstall(
                    descriptor, library, prepared, before, existingPaths, completionAware);
        } catch (RuntimeException | Error error) {
            if (completionAware.get()) {
                cleanupStaging(prepared);
            } else {
                // Without a registered synchronization this block is the only cleanup: it removes
                // the prepared directories, any files the library now points to that it did not
                // before, and restores the snapshot.
                cleanupPrepared(prepared);
                cleanupNewLibraryFiles(existingPaths, library);
                before.restore(library);
            }
            throw error;
        }
    }

    @Override
    public DriverLibrary installLibraryForTask(DriverDescriptor descriptor,
                                               DriverLibrary library,
                                               DriverDownloadTaskProgressListener listener) {
        if (library == null) {
            throw new BusinessException("驱动库不存在");
        }
        // The listener is mandatory because stages and cancellation checks below call it
        // unconditionally.
        if (listener == null) {
            throw new IllegalArgumentException("Driver download task listener is required");
        }
        LibraryState before = LibraryState.capture(library);
        List<Path> existingPaths = libraryPaths(library);
        AtomicBoolean completionAware = new AtomicBoolean();
        PreparedMavenLibrary prepared = null;
        try {
            AtomicLong downloadedBytes = new AtomicLong();
            listener.onStage("RESOLVING", "正在解析驱动和 Maven 依赖", true, 0L, null);
            checkTaskCanceled(listener);

            // Unlike installLibrary, an already installed library is not returned early: it still
            // passes through commitInstall, which recomputes file info for JAR libraries and
            // rewrites the row.
            if ("installed".equals(library.getStatus()) && hasUsablePath(library)) {
                listener.onStage("VERIFYING", "驱动文件已存在，正在校验可用性", true, 0L, null);
            } else if (!hasMavenCoords(library) && "jar".equalsIgnoreCase(library.getType())) {
                listener.onStage("VERIFYING", "正在校验本地 JAR 文件", true, 0L, null);
            } else {
                prepared = prepareMavenLibrary(descriptor, library, listener, downloadedBytes);
            }

            // Last cancellation point; commitInstall checks nothing, so once registration starts
            // the task runs to completion or failure.
            checkTaskCanceled(listener);
            // Carries the resolver's transferred byte count, or 0 when nothing was resolved in
            // this call.
            listener.onStage("REGISTERING", "正在注册驱动并刷新运行时", false, downloadedBytes.get(), null);
            return commitInstall(descriptor, library, prepared, before, existingPaths, completionAware);
        } catch (RuntimeException | Error error) {
            if (completionAware.get()) {
                cleanupStaging(prepared);
            } else {
                cleanupPrepared(prepared);
                cleanupNewLibraryFiles(existingPaths, library);
                before.restore(library);
            }
            throw error;
        }
    }

    private DriverLibrary commitInstall(DriverDescriptor descriptor,
                                        DriverLibrary library,
                                        PreparedMavenLibrary prepared,
                                        LibraryState before,
                                        List<Path> existingPaths,
                                        AtomicBoolean completionAware) {
        return transactionTemplate.execute(status -> {
            DriverLibrary installed = lifecycleCoordinator.execute(descriptor.getDriverKey(), () -> {
                if (prepared != null) {
                    publishMavenLibrary(library, prepared);
                    // The type is forced to "maven" whenever files came from the resolver,
                    // including libraries whose type was something else.
                    library.setType("maven");
                } else if ("jar".equalsIgnoreCase(library.getType())) {
                    installJarLibrary(descriptor, library);
                }
                library.setStatus("installed");
                // Registered after the files are published and fields changed, so it captures
                // exactly the new paths; the boolean tells the callers' catch blocks whether
                // cleanup is now owned by the transaction.
                completionAware.set(registerInstallRollbackCleanup(before, existingPaths, library));
                // Any row count other than one means the row no longer matches, and the exception
                // rolls the transaction back.
                if (libraryMapper.updateById(library) != 1) {
                    throw new BusinessException("驱动库状态已变化，请刷新后重试");
                }
                return library;
            });
            // retiredLibrary rebuilds the old state without an id, so remainingLibraryPaths keeps
            // every row's paths, including the just-updated one; after commit only old files no
            // row still references are deleted.
            if (!existingPaths.isEmpty()) {
                deleteLibraryFilesAfterCommit(before.retiredLibrary());
            }
            return installed;
        });
    }

    @Override
    public DriverLibrary storeUploadedJar(DriverDescriptor descriptor, MultipartFile file, int sortOrder) {
        if (file == null || file.isEmpty()) {
            throw new BusinessException("上传文件为空");
        }
        // A missing original name falls back to "driver.jar"; the extension check ignores case, so
        // "X.JAR" is accepted.
        String original = file.getOriginalFilename() == null ? "driver.jar" : file.getOriginalFilename();
        if (!original.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new BusinessException("只支持上传 .jar 文件");
        }
        Path staging = null;
        Path target = null;
        AtomicBoolean completionAware = new AtomicBoolean();
        try {
            // The random prefix keeps repeated uploads of the same file apart, and safeFilename
            // drops any directory part of the client-supplied name.
            String filename = UUID.randomUUID() + "-" + safeFilename(original);
            Path stagingDir = driverDir(descriptor.getDriverKey()).resolve(".staging").resolve("uploads");
            Path targetDir = driverDir(descriptor.getDriverKey()).resolve("uploads");
            Files.createDirectories(stagingDir);
            staging = stagingDir.resolve(filename);
            target = targetDir.resolve(filename);
            try (InputStream in = file.getInputStream()) {
                Files.copy(in, staging, StandardCopyOption.REPLACE_EXISTING);
            }
            // Effectively final copies so the lambda passed to lifecycleCoordinator can use them.
            Path stagedPath = staging;
            Path targetPath = target;
            // File info is read from the staged copy before verification and read again after the
            // move, because the recorded path changes from staging to target.
            DriverFileInfoVO stagedInfo = fileInfo(stagedPath);
            // Verification runs before the target file or any row exists, so a rejected JAR leaves
            // only the staging file, which the catch blocks delete.
            driverArtifactVerifier.verifyUploadedJar(stagedPath, descriptor.getDriverClass(), descriptor.getSampleUrl());
            DriverLibrary library = new DriverLibrary();
            library.setDriverId(descriptor.getId());
            library.setName(original);
            library.setType("jar");
            library.setVersion("");
            library.setSize(stagedInfo.getSize());
            library.setStatus("installed");
            // The target path is recorded before the file is actually moved there inside the
            // coordinator.
            library.setPath(target.toAbsolutePath().toString());
            library.setMavenCoords("");
            library.setFiles(writeFiles(List.of(stagedInfo)));
            library.setSortOrder(sortOrder);
            return lifecycleCoordinator.execute(descriptor.getDriverKey(), () -> {
                try {
                    Files.createDirectories(targetPath.getParent());
                } catch (Exception e) {
                    throw new BusinessException("创建上传驱动目录失败: " + rootMessage(e), e);
                }
                moveFile(stagedPath, targetPath);
                // A rollback synchronization exists only when the caller has an active
                // transaction; otherwise the catch blocks delete the target themselves on failure.
                completionAware.set(registerCreatedFilesRollbackCleanup(List.of(targetPath)));
                DriverFileInfoVO installedInfo = fileInfo(targetPath);
                library.setSize(installedInfo.getSize());
                library.setFiles(writeFiles(List.of(installedInfo)));
                if (libraryMapper.insert(library) != 1) {
                    throw new BusinessException("驱动库保存失败，请刷新后重试");
                }
                return library;
            });
        } catch (BusinessException e) {
            deleteFileQuietly(staging);
            if (!completionAware.get()) {
                deleteFileQuietly(target);
            }
            throw e;
        } catch (Exception e) {
            deleteFileQuietly(staging);
            if (!completionAware.get()) {
                deleteFileQuietly(target);
            }
            throw new BusinessException("上传 JAR 失败: " + rootMessage(e), e);
        }
    }

    @Override
    public List<String> findDriverClasses(DriverDescriptor descriptor, List<DriverLibrary> libraries) {
        // An insertion-ordered map acts as an ordered set, keeping the configured driver class
        // first and dropping duplicates.
        LinkedHashMap<String, Boolean> classes = new LinkedHashMap<>();
        String driverClass = descriptor.getDriverClass();
        if (driverClass != null && !driverClass.isBlank()) {
            classes.put(driverClass, Boolean.TRUE);
        }
        // When the application's context loader already has the configured class, scanning is
        // skipped and only that name is returned; a blank class name returns false here, so
        // scanning proceeds.
        if (classAvailable(driverClass, Thread.currentThread().getContextClassLoader())) {
            return new ArrayList<>(classes.keySet());
        }

        URLClassLoader loader = buildClassLoader(descriptor.getDriverKey(), libraries);
        if (loader != null) {
            // This loader is used only for scanning and is closed so its JAR files are released;
            // it is never stored in classLoaderRegistry.
            try (URLClassLoader temporaryLoader = loader) {
                classes.putAll(scanDriverClasses(loader, libraries));
                if (classAvailable(driverClass, loader)) {
                    classes.put(driverClass, Boolean.TRUE);
                }
            } catch (Exception e) {
                // Only debug-logged; classes collected before the failure are still returned.
                log.debug("Failed to close temporary driver scanner for {}: {}", descriptor.getDriverKey(), e.getMessage());
            }
        }
        // Alternative names are added whether or not any loader can load them.
        fallbackClasses(driverClass).forEach(c -> classes.put(c, Boolean.TRUE));
        return classes.keySet().stream().filter(s -> s != null && !s.isBlank()).toList();
    }

    @Override
    public ClassLoader getDriverClassLoader(String dbType, String driverClass) {
        return getDriverClassLoader(null, dbType, driverClass);
    }

    @Override
    public ClassLoader getDriverClassLoader(String driverKey, String dbType, String driverClass) {
        // Because && binds tighter than ||, this returns null when driverKey is classpath-only, or
        // when driverKey is blank and dbType is classpath-only; null means the caller should use
        // the application classpath.
        if (DriverKeyPolicy.isApplicationClasspathOnly(driverKey)
                || (driverKey == null || driverKey.isBlank()) && DriverKeyPolicy.isApplicationClasspathOnly(dbType)) {
            return null;
        }
        DriverDescriptor descriptor = null;
        // Keys are normalized the same way as stored keys, so "MySQL_8" looks up "mysql-8"; only
        // descriptors with disabled = 0 are considered.
        String requestedKey = normalizeKey(driverKey);
        if (!requestedKey.isBlank()) {
            descriptor = descriptorMapper.selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                    .eq(DriverDescriptor::getDriverKey, requestedKey)
                    .eq(DriverDescriptor::getDisabled, 0)
                    .last("LIMIT 1"));
        }
        String key = normalizeKey(dbType);
        // With no match by key and a blank dbType, the lookup by driver class below is skipped
        // too, so that lookup only happens when dbType is non-blank.
        if (descriptor == null && key.isBlank()) {
            return null;
        }
        if (descriptor == null) {
            descriptor = descriptorMapper.selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                    .eq(DriverDescriptor::getDriverKey, key)
                    .eq(DriverDescriptor::getDisabled, 0)
                    .last("LIMIT 1"));
        }
        if (descriptor == null && driverClass != null && !driverClass.isBlank()) {
            descriptor = descriptorMapper.selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                    .eq(DriverDescriptor::getDriverClass, driverClass)
                    .eq(DriverDescriptor::getDisabled, 0)
                    .last("LIMIT 1"));
        }
        if (descriptor == null) {
            return null;
        }
        List<DriverLibrary> libraries = libraries(descriptor.getId());
        String resolvedDriverKey = descriptor.getDriverKey();
        // Caching by the resolved descriptor key means requests arriving by dbType or by driver
        // class share the same loader as direct key requests.
        ClassLoader loader = classLoaderRegistry.getOrCreate(
                resolvedDriverKey,
                () -> buildClassLoader(resolvedDriverKey, libraries));
        // A blank or unloadable driver class yields null even though the loader stays cached for
        // the key.
        return loader != null && classAvailable(driverClass, loader) ? loader : null;
    }

    @Override
    public void deleteLibraryFiles(DriverLibrary library) {
        // Paths of every other row, matched by id, are protected, so a JAR shared by two libraries
        // survives deletion of one of them; this reads the whole library table.
        Set<Path> referenced = remainingLibraryPaths(library);
        for (Path path : libraryPaths(library)) {
            if (!referenced.contains(path)) {
                deleteFileQuietly(path);
                // After each deleted file, now-empty directories are removed upward, stopping
                // below the drivers root.
                deleteEmptyParents(path.getParent(), rootDir());
            }
        }
    }

    @Override
    public void deleteLibraryFilesAfterCommit(DriverLibrary library) {
        // Outside a transaction the files go at once; inside one, deletion waits for afterCommit
        // so a rollback still finds the old files in place.
        if (!org.springframework.transaction.support.TransactionSynchronizationManager.isSynchronizationActive()) {
            deleteLibraryFiles(library);
            return;
        }
        org.springframework.transaction.support.TransactionSynchronizationManager
                .registerSynchronization(
                        new org.springframework.transaction.support.TransactionSynchronization() {
                            @Override
                            public void afterCommit() {
                                try {
                                    deleteLibraryFiles(library);
                                } catch (RuntimeException error) {
                                    log.warn("Failed to retire committed driver generation: {}",
                                            error.getMessage());
                                }
                            }
                        });
    }

    @Override
    public void invalidate(String driverKey) {
        // Runs an empty action under the coordinator for the key; any effect comes from the
        // coordinator's own handling of execute.
        lifecycleCoordinator.execute(driverKey, () -> { });
    }

    @Override
    public List<DriverFileInfoVO> readFiles(DriverLibrary library) {
        // Null, blank and unparsable JSON all yield an empty list, so callers then see only the
        // library's primary path.
        if (library == null || library.getFiles() == null || library.getFiles().isBlank()) {
            return List.of();
        }
        try {
            return objectMapper.readValue(library.getFiles(), FILE_LIST);
        } catch (Exception e) {
            return List.of();
        }
    }

    private void checkTaskCanceled(DriverDownloadTaskProgressListener listener) {
        // Thread interruption counts as cancellation too; CancellationException is caught
        // separately in the prepare methods so it is rethrown rather than wrapped.
        if (listener.isCancellationRequested()
                || Thread.currentThread().isInterrupted()) {
            throw new java.util.concurrent.CancellationException("驱动下载已取消");
        }
    }

    /**
     * Only re-reads an existing file at the recorded path and refreshes size and file info; it
     * does not move or copy anything.
     */
    private void installJarLibrary(DriverDescriptor descriptor, DriverLibrary library) {
        if (library.getPath() == null || library.getPath().isBlank()) {
            throw new BusinessException("JAR 库需要先上传文件");
        }
        Path jar = Path.of(library.getPath());
        if (!Files.isRegularFile(jar)) {
            throw new BusinessException("JAR 文件不存在: " + library.getPath());
        }
        DriverFileInfoVO info = fileInfo(jar);
        library.setSize(info.getSize());
        library.setFiles(writeFiles(List.of(info)));
    }

    private PreparedMavenLibrary prepareMavenLibrary(DriverDescriptor descriptor,
                                                     DriverLibrary library,
                                                     DriverDownloadTaskProgressListener listener,
                                                     AtomicLong downloadedBytes) {
        // Coordinates are trimmed before the lookup, and blank coordinates fail here with a
        // BusinessException.
        String coords = requireMavenCoordinates(library);
        Optional<DriverRegistryService.CuratedSelection> curated =
                driverRegistryService.findCurated(descriptor.getDriverKey(), coords);
        if (curated.isPresent()) {
            return prepareCuratedMavenLibrary(
                    descriptor, curated.get(), listener, downloadedBytes);
        }
        return prepareReleaseMavenLibrary(descriptor, coords, listener, downloadedBytes);
    }

    private String requireMavenCoordinates(DriverLibrary library) {
        String coords = library.getMavenCoords();
        if (coords == null || coords.isBlank()) {
            throw new BusinessException("Maven 坐标不能为空");
        }
        return coords.trim();
    }

    private PreparedMavenLibrary prepareCuratedMavenLibrary(
            DriverDescriptor descriptor,
            DriverRegistryService.CuratedSelection selection,
            DriverDownloadTaskProgressListener listener,
            AtomicLong downloadedBytes) {
        // Staging and terminal names both get a random suffix so repeated or concurrent installs
        // never collide; the terminal directory is only created when publishMavenLibrary moves
        // staging there.
        Path staging = driverDir(descriptor.getDriverKey()).resolve(".staging")
                .resolve(selection.artifactSet().id() + "-" + UUID.randomUUID());
        Path terminal = driverDir(descriptor.getDriverKey()).resolve("maven")
                .resolve(selection.artifactSet().id() + "-" + UUID.randomUUID());
        try {
            MavenDriverResolver.ResolutionResult resolved = mavenDriverResolver.resolve(
                    selection.artifactSet(), staging, listener);
            // A null transferred count leaves the counter at its previous value, 0 for a fresh
            // counter.
            if (resolved.transferredBytes() != null) {
                downloadedBytes.set(resolved.transferredBytes());
            }
            // The listener is null when called from installLibrary, so there are no telemetry
            // events or cancellation checks in that path.
            if (listener != null) {
                checkTaskCanceled(listener);
                listener.onStage("VERIFYING", "正在校验驱动文件完整性", true, downloadedBytes.get(), null);
                listener.onTelemetry(verificationTelemetry(
                        selection.artifactSet(), resolved,
                        DriverDownloadTelemetry.VerificationStatus.IN_PROGRESS,
                        "正在校验驱动文件完整性"));
            }
            try {
                driverArtifactVerifier.verify(selection.artifactSet(), resolved.artifacts(),
                        resolved.rootArtifact(), selection.driver().driverClass(),
                        selection.driver().sampleUrl());
            } catch (Exception verificationError) {
                if (listener != null) {
                    listener.onTelemetry(verificationTelemetry(
                            selection.artifactSet(), resolved,
                            DriverDownloadTelemetry.VerificationStatus.FAILED,
                            DriverTelemetrySanitizer.safeMessage(rootMessage(verificationError))));
                }
                throw verificationError;
            }
            if (listener != null) {
                listener.onTelemetry(verificationTelemetry(
                        selection.artifactSet(), resolved,
                        DriverDownloadTelemetry.VerificationStatus.PASSED,
                        "驱动文件校验通过"));
                checkTaskCanceled(listener);
            }
            return new PreparedMavenLibrary(staging, terminal, resolved);
        } catch (java.util.concurrent.CancellationException e) {
            deleteDirectory(staging);
            throw e;
        } catch (BusinessException e) {
            deleteDirectory(staging);
            throw e;
        } catch (Exception e) {
            deleteDirectory(staging);
            throw new BusinessException("下载 Maven 驱动失败: "
                    + DriverTelemetrySanitizer.safeMessage(rootMessage(e)), e);
        }
    }

    /**
     * Same flow as the curated variant, but verifyRelease checks against the descriptor's driver
     * class and sample URL, and telemetry carries no expected sizes or hashes.
     */
    private PreparedMavenLibrary prepareReleaseMavenLibrary(
            DriverDescriptor descriptor, String coordinates,
            DriverDownloadTaskProgressListener listener, AtomicLong downloadedBytes) {
        Path staging = driverDir(descriptor.getDriverKey()).resolve(".staging")
                .resolve("release-" + UUID.randomUUID());
        Path terminal = driverDir(descriptor.getDriverKey()).resolve("maven")
                .resolve("release-" + UUID.randomUUID());
        try {
            MavenDriverResolver.ResolutionResult resolved = mavenDriverResolver.resolveRelease(
                    coordinates, staging, listener);
            if (resolved.transferredBytes() != null) {
                downloadedBytes.set(resolved.transferredBytes());
            }
            if (listener != null) {
                checkTaskCanceled(listener);
                listener.onStage("VERIFYING", "正在校验驱动文件和依赖", true, downloadedBytes.get(), null);
                listener.onTelemetry(releaseVerificationTelemetry(
                        resolved, DriverDownloadTelemetry.VerificationStatus.IN_PROGRESS,
                        "正在校验驱动文件和依赖"));
            }
            try {
                driverArtifactVerifier.verifyRelease(resolved.artifacts(), resolved.rootArtifact(),
                        descriptor.getDriverClass(), descriptor.getSampleUrl());
            } catch (Exception verificationError) {
                if (listener != null) {
                    listener.onTelemetry(releaseVerificationTelemetry(
                            resolved, DriverDownloadTelemetry.VerificationStatus.FAILED,
                            DriverTelemetrySanitizer.safeMessage(rootMessage(verificationError))));
                }
                throw verificationError;
            }
            if (listener != null) {
                listener.onTelemetry(releaseVerificationTelemetry(
                        resolved, DriverDownloadTelemetry.VerificationStatus.PASSED,
                        "驱动文件校验通过"));
                checkTaskCanceled(listener);
            }
            return new PreparedMavenLibrary(staging, terminal, resolved);
        } catch (java.util.concurrent.CancellationException e) {
            deleteDirectory(staging);
            throw e;
        } catch (BusinessException e) {
            deleteDirectory(staging);
            throw e;
        } catch (Exception e) {
            deleteDirectory(staging);
            throw new BusinessException("下载 Maven 驱动失败: "
                    + DriverTelemetrySanitizer.safeMessage(rootMessage(e)), e);
        }
    }

    /**
     * Runs inside the coordinator and transaction: it creates the "maven" directory, moves staging
     * to terminal, then rewrites the library's path, size and files to the terminal locations; any
     * failure removes both directories.
     */
    private void publishMavenLibrary(DriverLibrary library, PreparedMavenLibrary prepared) {
        try {
            Files.createDirectories(prepared.terminal().getParent());
            publishDirectory(prepared.staging(), prepared.terminal());
            assignInstalledFiles(library, prepared.staging(), prepared.terminal(), prepared.resolved());
        } catch (Exception e) {
            cleanupPrepared(prepared);
            throw new BusinessException("发布 Maven 驱动失败: "
                    + DriverTelemetrySanitizer.safeMessage(rootMessage(e)), e);
        }
    }

    /**
     * Tries a move first; if it fails, copies and then deletes the source; if the copy also fails,
     * the partial target is removed and the move error is attached to the copy error as
     * suppressed.
     */
    private void publishDirectory(Path source, Path target) throws Exception {
        try {
            moveDirectory(source, target);
        } catch (Exception moveError) {
            log.warn("Atomic driver directory publish failed; falling back to verified copy: {}",
                    DriverTelemetrySanitizer.safeMessage(rootMessage(moveError)));
            try {
                copyDirectory(source, target);
                deleteDirectory(source);
            } catch (Exception copyError) {
                deleteDirectory(target);
                copyError.addSuppressed(moveError);
                throw copyError;
            }
        }
    }

    private void copyDirectory(Path source, Path target) throws Exception {
        // Refusing an existing target keeps a partly moved terminal from being merged with a copy.
        if (Files.exists(target)) {
            throw new java.nio.file.FileAlreadyExistsException(target.toString());
        }
        try (var walk = Files.walk(source)) {
            for (Path current : walk.toList()) {
                // Each walked entry keeps its position relative to the source, e.g.
                // staging/a/b.jar becomes terminal/a/b.jar.
                Path destination = target.resolve(source.relativize(current));
                if (Files.isDirectory(current)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(current, destination, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /**
     * Removes both staging and terminal; cleanupStaging alone is used when a rollback hook already
     * owns the terminal files.
     */
    private void cleanupPrepared(PreparedMavenLibrary prepared) {
        if (prepared == null) {
            return;
        }
        cleanupStaging(prepared);
        deleteDirectory(prepared.terminal());
    }

    private void cleanupStaging(PreparedMavenLibrary prepared) {
        if (prepared != null) {
            deleteDirectory(prepared.staging());
        }
    }

    private void assignInstalledFiles(DriverLibrary library, Path staging, Path terminal,
                                      MavenDriverResolver.ResolutionResult resolved) {
        // Resolved paths are mapped from staging to terminal by relative position, e.g.
        // .staging/x-1/org/d.jar becomes maven/x-2/org/d.jar, so resolver output must lie under
        // staging.
        Path root = terminal.resolve(staging.relativize(resolved.rootArtifact()));
        List<Path> installedFiles = resolved.artifacts().stream()
                .map(item -> terminal.resolve(staging.relativize(item.path())))
                .toList();
        List<DriverFileInfoVO> files = installedFiles.stream().map(this::fileInfo).toList();
        library.setPath(root.toAbsolutePath().normalize().toString());
        // The library's size is the sum of all installed file sizes, formatted by formatSize.
        library.setSize(formatSize(installedFiles.stream().mapToLong(this::fileSize).sum()));
        library.setFiles(writeFiles(files));
    }

    private DriverDownloadTelemetry releaseVerificationTelemetry(
            MavenDriverResolver.ResolutionResult resolved,
            DriverDownloadTelemetry.VerificationStatus status, String message) {
        // The two nulls are the expected byte total and expected hashes, which release resolution
        // does not have.
        return new DriverDownloadTelemetry(null, null, resolved.transferredBytes(),
                repositoryAttempts(resolved), actualSource(resolved), actualSha256(resolved),
                status, DriverTelemetrySanitizer.safeMessage(message));
    }

    private DriverDownloadTelemetry verificationTelemetry(
            ArtifactSet lockedSet, MavenDriverResolver.ResolutionResult resolved,
            DriverDownloadTelemetry.VerificationStatus status, String message) {
        long expectedBytes = 0L;
        Map<String, String> expectedSha256 = new LinkedHashMap<>();
        for (LockedArtifact artifact : lockedSet.artifacts()) {
            // addExact throws ArithmeticException if the locked sizes overflow a long instead of
            // wrapping to a wrong total.
            expectedBytes = Math.addExact(expectedBytes, artifact.size());
            expectedSha256.put(artifact.gavec().canonical(), artifact.sha256());
        }
        return new DriverDownloadTelemetry(expectedBytes, expectedSha256, resolved.transferredBytes(),
                repositoryAttempts(resolved), actualSource(resolved), actualSha256(resolved),
                status, DriverTelemetrySanitizer.safeMessage(message));
    }

    private Map<String, String> actualSha256(MavenDriverResolver.ResolutionResult resolved) {
        Map<String, String> hashes = new LinkedHashMap<>();
        // Keyed by canonical coordinates, so a later artifact with the same key overwrites an
        // earlier one.
        resolved.artifacts().forEach(artifact -> hashes.put(
                artifact.gavec().canonical(), artifact.sha256()));
        return hashes;
    }

    private String actualSource(MavenDriverResolver.ResolutionResult resolved) {
        // Reports the source of the artifact whose path equals the root artifact, or null when
        // none matches.
        return resolved.artifacts().stream()
                .filter(artifact -> artifact.path().equals(resolved.rootArtifact()))
                .map(MavenDriverResolver.ResolvedArtifact::source)
                .map(this::safeTelemetrySource)
                .findFirst()
                .orElse(null);
    }

    private List<DriverDownloadTelemetry.RepositoryAttempt> repositoryAttempts(
            MavenDriverResolver.ResolutionResult resolved) {
        return resolved.attempts().stream()
                .map(attempt -> new DriverDownloadTelemetry.RepositoryAttempt(
                        attempt.repositoryId(),
                        safeTelemetrySource(attempt.source()),
                        attempt.category(), attempt.bytes(), attempt.success(),
                        DriverTelemetrySanitizer.safeMessage(attempt.message())))
                .toList();
    }

    /**
     * Keeps local detail out of telemetry: URLs are reduced by safeOrigin, absolute paths become
     * "local-cache", unparsable paths and other values containing slashes become "unknown", and
     * bare names such as a repository id pass through.
     */
    private String safeTelemetrySource(String source) {
        if (source == null || source.isBlank()) {
            return source;
        }
        if (source.startsWith("https://") || source.startsWith("http://")
                || source.startsWith("file:")) {
            return DriverTelemetrySanitizer.safeOrigin(source);
        }
        try {
            if (Path.of(source).isAbsolute()) {
                return "local-cache";
            }
        } catch (RuntimeException ignored) {
            return "unknown";
        }
        return source.contains("/") || source.contains("\\") ? "unknown" : source;
    }

    /**
     * Carries the staging directory, the not-yet-created terminal directory and the resolution
     * result from prepare to publish and cleanup.
     */
    private record PreparedMavenLibrary(
            Path staging, Path terminal, MavenDriverResolver.ResolutionResult resolved) {
    }

    /**
     * Registers a rollback hook only for paths the install added; returning false when there is no
     * synchronization or nothing new tells the caller it must clean up itself.
     */
    private boolean registerInstallRollbackCleanup(
            LibraryState before, List<Path> existingPaths, DriverLibrary current) {
        if (!org.springframework.transaction.support.TransactionSynchronizationManager
                .isSynchronizationActive()) {
            return false;
        }
        List<Path> createdPaths = newLibraryPaths(existingPaths, current);
        if (createdPaths.isEmpty()) {
            return false;
        }
        org.springframework.transaction.support.TransactionSynchronizationManager
                .registerSynchronization(new org.springframework.transaction.support
                        .TransactionSynchronization() {
                    @Override
                    public int getOrder() {
                        // Synchronizations are sorted by ascending order, so this runs before ones
                        // left at the lowest precedence.
                        return org.springframework.core.Ordered.LOWEST_PRECEDENCE - 100;
                    }

                    @Override
                    public void afterCompletion(int status) {
                        if (status ==
                                org.springframework.transaction.support.TransactionSynchronization
                                        .STATUS_ROLLED_BACK) {
                            deleteCreatedFiles(createdPaths);
                            // Restores the caller's object in place, so after a rollback it again
                            // shows the pre-install type, status and paths.
                            before.restore(current);
                        }
                    }
                });
        return true;
    }

    private boolean registerCreatedFilesRollbackCleanup(List<Path> createdPaths) {
        if (!org.springframework.transaction.support.TransactionSynchronizationManager
                .isSynchronizationActive()) {
            return false;
        }
        // Paths are normalized and filtered to the drivers root, dropping nulls and duplicates
        // before registration.
        List<Path> safeCreatedPaths = createdPaths.stream()
                .map(path -> normalizedFilePath(path == null ? null : path.toString()))
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (safeCreatedPaths.isEmpty()) {
            return false;
        }
        org.springframework.transaction.support.TransactionSynchronizationManager
                .registerSynchronization(new org.springframework.transaction.support
                        .TransactionSynchronization() {
                    @Override
                    public int getOrder() {
                        return org.springframework.core.Ordered.LOWEST_PRECEDENCE - 100;
                    }

                    @Override
                    public void afterCompletion(int status) {
                        if (status ==
                                org.springframework.transaction.support.TransactionSynchronization
                                        .STATUS_ROLLED_BACK) {
                            deleteCreatedFiles(safeCreatedPaths);
                        }
                    }
                });
        return true;
    }

    private void cleanupNewLibraryFiles(List<Path> existingPaths, DriverLibrary current) {
        deleteCreatedFiles(newLibraryPaths(existingPaths, current));
    }

    private List<Path> newLibraryPaths(List<Path> existingPaths, DriverLibrary current) {
        // Paths are compared after the same normalization libraryPaths applies, so the difference
        // is exact rather than textual.
        Set<Path> preserved = existingPaths == null ? Set.of() : Set.copyOf(existingPaths);
        return libraryPaths(current).stream()
                .filter(candidate -> !preserved.contains(candidate))
                .toList();
    }

    private void deleteCreatedFiles(List<Path> paths) {
        for (Path candidate : paths) {
            deleteFileQuietly(candidate);
            deleteEmptyParents(candidate.getParent(), rootDir());
        }
    }

    /**
     * Collects the primary path and each recorded file path, normalized and deduplicated in order;
     * classpath entries and anything outside the drivers root are dropped, so this class never
     * deletes them.
     */
    private List<Path> libraryPaths(DriverLibrary library) {
        LinkedHashMap<Path, Boolean> paths = new LinkedHashMap<>();
        Path primary = normalizedFilePath(library == null ? null : library.getPath());
        if (primary != null) {
            paths.put(primary, Boolean.TRUE);
        }
        for (DriverFileInfoVO file : readFiles(library)) {
            Path path = normalizedFilePath(file.getPath());
            if (path != null) {
                paths.put(path, Boolean.TRUE);
            }
        }
        return List.copyOf(paths.keySet());
    }

    private Set<Path> remainingLibraryPaths(DriverLibrary removed) {
        Set<Path> referenced = new HashSet<>();
        List<DriverLibrary> libraries = libraryMapper.selectList(new LambdaQueryWrapper<>());
        if (libraries == null) {
            return referenced;
        }
        for (DriverLibrary library : libraries) {
            if (sameLibrary(removed, library)) {
                continue;
            }
            referenced.addAll(libraryPaths(library));
        }
        return referenced;
    }

    private boolean sameLibrary(DriverLibrary left, DriverLibrary right) {
        // A left side without an id matches nothing, so for retiredLibrary every row's paths count
        // as referenced.
        if (left == null || right == null || left.getId() == null) {
            return false;
        }
        return left.getId().equals(right.getId());
    }

    /**
     * Returns null for blank values, "classpath:" entries, unparsable paths and anything outside
     * the root; with root /app/drivers, "/app/drivers/../x.jar" normalizes to /app/x.jar and is
     * rejected.
     */
    private Path normalizedFilePath(String value) {
        if (value == null || value.isBlank() || value.startsWith("classpath:")) {
            return null;
        }
        try {
            Path path = Path.of(value).toAbsolutePath().normalize();
            return path.startsWith(rootDir()) ? path : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void deleteFileQuietly(Path file) {
        if (file == null) {
            return;
        }
        try {
            Path normalized = file.toAbsolutePath().normalize();
            // Only regular files under the root are deleted; directories and outside paths are
            // skipped, and failures are only logged.
            if (normalized.startsWith(rootDir()) && Files.isRegularFile(normalized)) {
                Files.deleteIfExists(normalized);
            }
        } catch (Exception e) {
            log.warn("Failed to compensate driver file {}: {}", file, e.getMessage());
        }
    }

    private void deleteEmptyParents(Path directory, Path stopExclusive) {
        // A null stop means the drivers root; the loop also never climbs above the root.
        Path stop = stopExclusive == null ? rootDir() : stopExclusive.toAbsolutePath().normalize();
        Path current = directory;
        // Stops at the first non-empty directory, at the stop directory, or at any listing or
        // delete error.
        while (current != null && current.startsWith(rootDir()) && !current.equals(stop)) {
            try (var entries = Files.list(current)) {
                if (entries.findAny().isPresent()) {
                    return;
                }
            } catch (Exception ignored) {
                return;
            }
            try {
                Files.deleteIfExists(current);
            } catch (Exception ignored) {
                return;
            }
            current = current.getParent();
        }
    }

    private void moveDirectory(Path source, Path target) throws Exception {
        try {
            // ATOMIC_MOVE is tried first; the plain move fallback can fail for a non-empty
            // directory on another file store, which publishDirectory then handles by copying.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            Files.move(source, target);
        }
    }

    private void moveFile(Path source, Path target) {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            try {
                Files.move(source, target);
            } catch (Exception moveError) {
                // Both fallback and direct move failures become BusinessException with the root
                // cause message.
                throw new BusinessException("发布上传驱动失败: " + rootMessage(moveError), moveError);
            }
        } catch (Exception e) {
            throw new BusinessException("发布上传驱动失败: " + rootMessage(e), e);
        }
    }

    private void deleteDirectory(Path directory) {
        if (!Files.exists(directory)) {
            return;
        }
        try (var walk = Files.walk(directory)) {
            // Reverse path order deletes children before their parents; individual errors are
            // ignored, so leftovers are possible.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    private Map<String, Boolean> scanDriverClasses(ClassLoader loader, List<DriverLibrary> libraries) {
        LinkedHashMap<String, Boolean> classes = new LinkedHashMap<>();
        try {
            // ServiceLoader instantiates each provider, running its static initializers; Throwable
            // is caught because a broken provider can throw errors rather than exceptions.
            java.util.ServiceLoader.load(Driver.class, loader)
                    .forEach(driver -> classes.put(driver.getClass().getName(), Boolean.TRUE));
        } catch (Throwable e) {
            log.debug("ServiceLoader driver scan failed: {}", e.getMessage());
        }
        // The raw service-file scan also adds names whose classes could not be loaded above.
        for (Path jar : jarPaths(libraries)) {
            scanServiceFile(jar, classes);
        }
        return classes;
    }

    private void scanServiceFile(Path jar, Map<String, Boolean> classes) {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            var entry = jarFile.getJarEntry("META-INF/services/java.sql.Driver");
            if (entry == null) {
                return;
            }
            try (InputStream in = jarFile.getInputStream(entry)) {
                String text = new String(in.readAllBytes());
                // Each line is cut at the first #, trimmed, and kept only if non-blank; the bytes
                // are decoded with the platform default charset.
                for (String line : text.split("\\R")) {
                    String value = line.split("#", 2)[0].trim();
                    if (!value.isBlank()) {
                        classes.put(value, Boolean.TRUE);
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to scan driver service file {}: {}", jar, e.getMessage());
        }
    }

    /**
     * Returns null when the key is classpath-only, when no installed JAR exists, or when a URL
     * cannot be built.
     */
    private URLClassLoader buildClassLoader(String driverKey, List<DriverLibrary> libraries) {
        if (DriverKeyPolicy.isApplicationClasspathOnly(driverKey)) {
            return null;
        }
        try {
            List<URL> urls = new ArrayList<>();
            for (Path path : jarPaths(libraries)) {
                urls.add(path.toUri().toURL());
            }
            if (urls.isEmpty()) {
                return null;
            }
            // The platform loader as parent keeps driver classes from resolving against copies on
            // the application classpath.
            return new URLClassLoader(
                    urls.toArray(URL[]::new),
                    ClassLoader.getPlatformClassLoader());
        } catch (Exception e) {
            log.warn("Failed to build driver ClassLoader for {}: {}", driverKey, e.getMessage());
            return null;
        }
    }

    private List<Path> jarPaths(List<DriverLibrary> libraries) {
        List<Path> paths = new ArrayList<>();
        for (DriverLibrary library : libraries) {
            // Only installed libraries contribute; for each, the primary path and every file entry
            // typed "jar" are considered.
            if (!"installed".equals(library.getStatus())) {
                continue;
            }
            addJarPath(paths, library.getPath());
            for (DriverFileInfoVO file : readFiles(library)) {
                if ("jar".equalsIgnoreCase(file.getType())) {
                    addJarPath(paths, file.getPath());
                }
            }
        }
        // Duplicates are removed while keeping first-seen order, so the loader's search order
        // follows library order.
        return paths.stream().distinct().toList();
    }

    private void addJarPath(List<Path> paths, String value) {
        // Unlike normalizedFilePath this checks no root, so existing JARs outside the drivers
        // directory are loaded too.
        if (value == null || value.isBlank() || value.startsWith("classpath:")) {
            return;
        }
        Path path = Path.of(value);
        // A path must exist as a regular file with a .jar name, ignoring case.
        if (Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
            paths.add(path.toAbsolutePath().normalize());
        }
    }

    private List<DriverLibrary> libraries(Long driverId) {
        // Ordering by sortOrder then id fixes the JAR order in the class loader.
        return libraryMapper.selectList(new LambdaQueryWrapper<DriverLibrary>()
                .eq(DriverLibrary::getDriverId, driverId)
                .orderByAsc(DriverLibrary::getSortOrder)
                .orderByAsc(DriverLibrary::getId));
    }

    private boolean hasUsablePath(DriverLibrary library) {
        // A "classpath:" path counts as usable without checking that the resource exists.
        return !jarPaths(List.of(library)).isEmpty() || library.getPath() != null && library.getPath().startsWith("classpath:");
    }

    private boolean hasMavenCoords(DriverLibrary library) {
        return library != null && library.getMavenCoords() != null && !library.getMavenCoords().isBlank();
    }

    private boolean classAvailable(String className, ClassLoader loader) {
        if (className == null || className.isBlank()) {
            return false;
        }
        try {
            // Initializes the class, running its static code; a null loader means this class's own
            // loader, and any Throwable, linkage errors included, means unavailable.
            Class.forName(className, true, loader == null ? DriverRuntimeServiceImpl.class.getClassLoader() : loader);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private List<String> fallbackClasses(String driverClass) {
        // Adds one alternative class name for each of three specific driver classes; any other
        // value, including null, adds nothing.
        return switch (driverClass == null ? "" : driverClass) {
            case "com.mysql.cj.jdbc.Driver" -> List.of("com.mysql.jdbc.Driver");
            case "oracle.jdbc.OracleDriver" -> List.of("oracle.jdbc.driver.OracleDriver");
            case "com.clickhouse.jdbc.ClickHouseDriver" -> List.of("ru.yandex.clickhouse.ClickHouseDriver");
            default -> List.of();
        };
    }

    private DriverFileInfoVO fileInfo(Path file) {
        DriverFileInfoVO info = new DriverFileInfoVO();
        info.setName(file.getFileName().toString());
        info.setPath(file.toAbsolutePath().normalize().toString());
        // Sizes that cannot be read come back as 0, which formatSize renders as a blank size.
        info.setSize(formatSize(fileSize(file)));
        info.setSha256(sha256(file));
        // The type is decided only by the file name's extension, so jarPaths later picks up
        // entries typed "jar".
        info.setType(file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar") ? "jar" : "other");
        return info;
    }

    private long fileSize(Path file) {
        try {
            return Files.size(file);
        } catch (Exception e) {
            return 0L;
        }
    }

    private String sha256(Path file) {
        // Streams the file in 8 KB chunks and emits the digest as lowercase hex; any read error
        // returns an empty string instead of throwing.
        try (InputStream in = Files.newInputStream(file)) {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) >= 0) {
                digest.update(buf, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private String writeFiles(List<DriverFileInfoVO> files) {
        try {
            return objectMapper.writeValueAsString(files);
        } catch (Exception e) {
            throw new BusinessException("驱动文件信息序列化失败: " + e.getMessage());
        }
    }

    private Path rootDir() {
        return Path.of(driversDir).toAbsolutePath().normalize();
    }

    private Path driverDir(String driverKey) {
        // The key is normalized first, so "My_DB" maps to <root>/my-db.
        return rootDir().resolve(normalizeKey(driverKey));
    }

    private String safeFilename(String name) {
        return SAFE_FILE.matcher(Path.of(name).getFileName().toString()).replaceAll("-");
    }

    private String normalizeKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    private void deleteIfUnderRoot(Path root, String value) {
        if (value == null || value.isBlank() || value.startsWith("classpath:")) {
            return;
        }
        try {
            Path path = Path.of(value).toAbsolutePath().normalize();
            if (path.startsWith(root) && Files.isRegularFile(path)) {
                Files.deleteIfExists(path);
            }
        } catch (Exception e) {
            log.warn("Failed to delete driver file {}: {}", value, e.getMessage());
        }
    }

    /**
     * Non-positive values give a blank string; e.g. 512 gives "512 B", 1536 gives "1.5 KB", and
     * 5242880 gives "5.0 MB", with one decimal in the root locale.
     */
    private String formatSize(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.ROOT, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        return String.format(Locale.ROOT, "%.1f MB", mb);
    }

    /**
     * Snapshot of the five fields an install may change; restore writes them back onto the same
     * object, while retiredLibrary builds a detached copy without an id for after-commit deletion.
     */
    private record LibraryState(String type, String size, String status,
        String path, String files) {
        private static LibraryState capture(DriverLibrary library) {
            return new LibraryState(library.getType(), library.getSize(),
                library.getStatus(), library.getPath(), library.getFiles());
        }

        private void restore(DriverLibrary library) {
            library.setType(type);
            library.setSize(size);
            library.setStatus(status);
            library.setPath(path);
            library.setFiles(files);
        }

        private DriverLibrary retiredLibrary() {
            DriverLibrary library = new DriverLibrary();
            library.setType(type);
            library.setSize(size);
            library.setStatus(status);
            library.setPath(path);
            library.setFiles(files);
            return library;
        }
    }

    private String rootMessage(Throwable e) {
        Throwable root = e;
        // Follows the cause chain to the deepest throwable, guarding only against a cause that is
        // the throwable itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Uses the deepest message when present, otherwise falls back to the outermost message.
        return root.getMessage() == null ? e.getMessage() : root.getMessage();
    }
}
