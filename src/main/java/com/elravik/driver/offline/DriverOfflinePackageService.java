/*
 * Imports an offline driver package for one library of a driver. It resolves the library's curated
 * artifact set and matches the uploaded jar, or the zip entries, against the locked artifacts by
 * SHA-256 and size. Every match is copied into the resolver's local repository layout. It then
 * hands off to DriverRuntimeService.installLibrary and returns the installed library as a view
 * object. The temporary work directory holding the upload and extracted entries exists only for
 * the copy phase.
 */
package com.elravik.driver.offline;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.common.BusinessException;
import com.elravik.driver.registry.ArtifactSet;
import com.elravik.driver.registry.DriverRegistryService;
import com.elravik.driver.registry.Gavec;
import com.elravik.driver.registry.LockedArtifact;
import com.elravik.entity.DriverDescriptor;
import com.elravik.entity.DriverLibrary;
import com.elravik.mapper.DriverDescriptorMapper;
import com.elravik.mapper.DriverLibraryMapper;
import com.elravik.service.DriverRuntimeService;
import com.elravik.vo.DriverLibraryVO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 离线驱动包导入：用于无法访问 Maven 仓库的环境。
 *
 * <p>离线包是一个 zip（内含审核 artifactSet 的全部文件，目录结构不限），artifactSet 只有一个文件时也可直接上传该 jar。
 * 每个文件按 registry 锁定的大小和 sha256 匹配；全部匹配后写入驱动解析器的私有本地仓库
 * {@code <app.drivers.dir>/repository-v1}，再走驱动运行时的安装流程（本地解析、子 JVM 校验、发布、标记已安装）。</p>
 */
@Service
@RequiredArgsConstructor
public class DriverOfflinePackageService {

    private final DriverDescriptorMapper descriptorMapper;
    private final DriverLibraryMapper libraryMapper;
    private final DriverRegistryService driverRegistryService;
    private final DriverRuntimeService driverRuntimeService;

    @Value("${app.drivers.dir:./drivers}")
    private String driversDir;

    /**
     * libraryIndex is a zero-based position in the driver's libraries ordered by sortOrder then
     * id, not a library id. A missing driver, an index outside that list or a library absent from
     * the curated registry ends in BusinessException before any file is written.
     */
    public DriverLibraryVO importPackage(String driverKey, int libraryIndex, MultipartFile file) {
        if (file == null || file.isEmpty()) {
            throw new BusinessException("离线包文件为空");
        }
        DriverDescriptor descriptor = descriptorMapper.selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                .eq(DriverDescriptor::getDriverKey, driverKey)
                .last("LIMIT 1"));
        if (descriptor == null) {
            throw new BusinessException("驱动不存在: " + driverKey);
        }
        List<DriverLibrary> libraries = libraryMapper.selectList(new LambdaQueryWrapper<DriverLibrary>()
                .eq(DriverLibrary::getDriverId, descriptor.getId())
                .orderByAsc(DriverLibrary::getSortOrder)
                .orderByAsc(DriverLibrary::getId));
        if (libraryIndex < 0 || libraryIndex >= libraries.size()) {
            throw new BusinessException("驱动库不存在");
        }
        DriverLibrary library = libraries.get(libraryIndex);
        String coords = library.getMavenCoords() == null ? "" : library.getMavenCoords().trim();
        ArtifactSet set = driverRegistryService.findCurated(descriptor.getDriverKey(), coords)
                .orElseThrow(() -> new BusinessException("驱动库不在审核 registry 中，无法导入离线包"))
                .artifactSet();

        Path work = null;
        try {
            work = Files.createTempDirectory("driver-offline-");
            Path upload = work.resolve("package");
            try (InputStream in = file.getInputStream()) {
                Files.copy(in, upload, StandardCopyOption.REPLACE_EXISTING);
            }
            Map<String, Path> matched = collect(set, upload, work);
            // Every locked artifact must be matched before anything is copied, so an incomplete
            // package leaves the repository untouched.
            for (LockedArtifact artifact : set.artifacts()) {
                if (!matched.containsKey(artifact.sha256())) {
                    throw new BusinessException("离线包缺少或不匹配驱动文件: " + fileName(artifact.gavec()));
                }
            }
            Path repository = Path.of(driversDir).toAbsolutePath().normalize().resolve("repository-v1");
            for (LockedArtifact artifact : set.artifacts()) {
                Gavec gavec = artifact.gavec();
                // Uses the Maven repository layout, with group dots turned into directories. For
                // example, org.example:drv:1.2 lands at
                // repository-v1/org/example/drv/1.2/drv-1.2.jar.
                Path target = repository.resolve(gavec.groupId().replace('.', '/'))
                        .resolve(gavec.artifactId()).resolve(gavec.version()).resolve(fileName(gavec));
                Files.createDirectories(target.getParent());
                Files.copy(matched.get(artifact.sha256()), target, StandardCopyOption.REPLACE_EXISTING);
                // 去掉解析器的来源记录：未记录来源的本地文件对任何仓库都可用，安装时不再联网
                Files.deleteIfExists(target.getParent().resolve("_remote.repositories"));
            }
        } catch (IOException e) {
            throw new BusinessException("读取离线包失败: " + e.getMessage(), e);
        } finally {
            // Runs whichever way the try block ends, including the BusinessException for a missing
            // artifact, so the work directory is removed in every case.
            deleteQuietly(work);
        }

        // Runs after the temporary directory is deleted; by then the artifacts exist only as the
        // repository copies.
        DriverLibrary installed = driverRuntimeService.installLibrary(descriptor, library);
        DriverLibraryVO vo = new DriverLibraryVO();
        vo.setId(installed.getId());
        vo.setName(installed.getName());
        vo.setType(installed.getType());
        vo.setVersion(installed.getVersion());
        vo.setSize(installed.getSize());
        vo.setStatus(installed.getStatus());
        vo.setPath(installed.getPath());
        vo.setMavenCoords(installed.getMavenCoords());
        vo.setFiles(driverRuntimeService.readFiles(installed));
        vo.setArtifactSetId(set.id());
        return vo;
    }

    /** 按 sha256 收集与锁定文件（大小和摘要都一致）匹配的文件：先按整个上传文件匹配，否则按 zip 条目匹配。 */
    private Map<String, Path> collect(ArtifactSet set, Path upload, Path work) throws IOException {
        // Keyed by digest, so if two locked artifacts shared a digest the later one would win.
        Map<String, LockedArtifact> bySha = new HashMap<>();
        set.artifacts().forEach(artifact -> bySha.put(artifact.sha256(), artifact));
        Map<String, Path> matched = new HashMap<>();
        // A whole-upload match covers the single-jar case and returns only that file. For a
        // multi-file artifact set, importPackage then reports the others missing.
        String whole = sha256(upload);
        LockedArtifact direct = bySha.get(whole);
        if (direct != null && direct.size() == Files.size(upload)) {
            matched.put(whole, upload);
            return matched;
        }
        int index = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(upload))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Entries are written under generated names entry-0, entry-1 and so on. Zip entry
                // paths therefore never decide where files land, and any directory layout inside
                // the zip works.
                Path extracted = work.resolve("entry-" + (index++));
                Files.copy(zip, extracted, StandardCopyOption.REPLACE_EXISTING);
                String sha = sha256(extracted);
                LockedArtifact artifact = bySha.get(sha);
                if (artifact != null && artifact.size() == Files.size(extracted)) {
                    matched.put(sha, extracted);
                } else {
                    // Non-matching entries are deleted at once, so the work directory keeps only
                    // candidates.
                    Files.delete(extracted);
                }
            }
        }
        // index counts only non-directory entries. Zero means the upload was neither a matching
        // file nor a zip holding any file.
        if (index == 0) {
            throw new BusinessException("离线包不是有效的 zip 或驱动 jar");
        }
        return matched;
    }

    /**
     * Builds artifactId-version[-classifier].extension. For example, drv, 1.2, a blank classifier
     * and jar give drv-1.2.jar, and classifier all gives drv-1.2-all.jar.
     */
    private static String fileName(Gavec gavec) {
        String classifier = gavec.classifier().isBlank() ? "" : "-" + gavec.classifier();
        return gavec.artifactId() + "-" + gavec.version() + classifier + "." + gavec.extension();
    }

    /**
     * Streams the whole file through the digest and returns lowercase hex. Registry digests are
     * matched by exact string equality, so they must use the same form.
     */
    private static String sha256(Path file) throws IOException {
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file),
                MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(java.io.OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteQuietly(Path dir) {
        if (dir == null) {
            return;
        }
        try (var walk = Files.walk(dir)) {
            // Reverse path order deletes children before their parent directories; individual
            // delete failures are ignored.
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // 临时目录清理失败不影响导入结果
        }
    }
}
