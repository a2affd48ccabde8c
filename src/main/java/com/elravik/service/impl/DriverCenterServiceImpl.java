/*
 * Serves the driver catalogue from two MyBatis-Plus tables, descriptors keyed by a string driver
 * key and their ordered library rows, and turns them into view objects enriched with registry and
 * classpath data. Many entry points first call ensureSeedData, which compares the built-in row
 * count with the catalogue derived from DbTypeEnum. When that count is short, it runs
 * reconcileCatalog to insert missing built-ins, apply targeted column migrations and append
 * missing default libraries. update, disable, restore, resetToDefault and removeLibrary run their
 * writes as a callback through lifecycleCoordinator.execute for the driver key. Library edits go
 * through replaceLibraries, where list position becomes sort order.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.driver.DriverKeyPolicy;
import com.elravik.driver.registry.ArtifactSet;
import com.elravik.driver.registry.DriverRegistryService;
import com.elravik.driver.registry.Gavec;
import com.elravik.driver.registry.RegistryDriver;
import com.elravik.dto.DriverDTO;
import com.elravik.entity.DriverDescriptor;
import com.elravik.entity.DriverLibrary;
import com.elravik.enums.DbTypeEnum;
import com.elravik.mapper.DriverDescriptorMapper;
import com.elravik.mapper.DriverLibraryMapper;
import com.elravik.service.DriverCenterService;
import com.elravik.service.DriverRuntimeService;
import com.elravik.vo.DriverFileInfoVO;
import com.elravik.vo.DriverLibraryVO;
import com.elravik.vo.DriverVO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * 维护打开新连接所需的 JDBC 驱动元数据，
 * 包括默认 jar/maven 坐标说明、示例连接串、分类体系以及自定义驱动元数据。
 * 这里的安装状态只表达默认坐标/JDBC 类在业务元数据侧是否看起来可用，
 * 并不是持久化依赖或已创建 Connection 的健康探测结果。
 */
@Service
public class DriverCenterServiceImpl implements DriverCenterService {

    /**
     * Jackson type tokens that keep the generic element types when reading the JSON columns:
     * STRING_MAP for connection properties and driver parameters, FILE_LIST for a library's file
     * list.
     */
    private static final TypeReference<Map<String, String>> STRING_MAP = new TypeReference<>() {};
    private static final TypeReference<List<DriverFileInfoVO>> FILE_LIST = new TypeReference<>() {};
    /**
     * Matches any run of characters outside lowercase letters, digits and hyphen; slug replaces
     * each such run with a single hyphen.
     */
    private static final Pattern SAFE_KEY = Pattern.compile("[^a-z0-9-]+");
    /**
     * Pairs of a driver key with a LEGACY_ value and a current value. The migrate methods rewrite
     * a built-in row only when the row still holds the LEGACY_ value and the enum default holds
     * the current one, so a value the user typed is never replaced.
     */
    private static final String REDSHIFT_DRIVER_KEY = "redshift";
    private static final String LEGACY_REDSHIFT_DRIVER_CLASS = "com.amazon.redshift.jdbc.Driver";
    private static final String REDSHIFT_DRIVER_CLASS = "com.amazon.redshift.Driver";
    private static final String GBASE8S_DRIVER_KEY = "gbase8s";
    private static final String LEGACY_GBASE8S_DRIVER_CLASS = "com.gbasedbt.jdbc.IfxDriver";
    private static final String GBASE8S_DRIVER_CLASS = "com.gbasedbt.jdbc.Driver";
    private static final String BIGQUERY_DRIVER_KEY = "bigquery";
    private static final String LEGACY_BIGQUERY_DRIVER_CLASS = "com.simba.googlebigquery.jdbc.Driver";
    private static final String BIGQUERY_DRIVER_CLASS = "com.google.cloud.bigquery.jdbc.BigQueryDriver";
    private static final String LEGACY_BIGQUERY_SAMPLE_URL =
            "jdbc:bigquery://https://www.googleapis.com/bigquery/v2:443;ProjectId=${database}";
    /**
     * Used both to alias get("mongodb") to the mongodb-native key and to recognise the built-in
     * rows that list hides and reconcileCatalog deletes.
     */
    private static final String LEGACY_MONGODB_DRIVER_KEY = "mongodb";
    private static final String LEGACY_MONGODB_JDBC_DRIVER_CLASS = "com.mongodb.jdbc.MongoDriver";
    /**
     * transactionManager is null when the six-argument constructor is used; every other dependency
     * is used without null checks.
     */
    private final DriverDescriptorMapper descriptorMapper;
    private final DriverLibraryMapper libraryMapper;
    private final ObjectMapper objectMapper;
    private final DriverRuntimeService driverRuntimeService;
    private final DriverLifecycleCoordinator lifecycleCoordinator;
    private final DriverRegistryService driverRegistryService;
    private final PlatformTransactionManager transactionManager;

    /**
     * Builds the service without a transaction manager, so reconcileCatalog runs inside whatever
     * transaction its caller already has instead of going through a TransactionTemplate.
     */
    public DriverCenterServiceImpl(DriverDescriptorMapper descriptorMapper,
                                   DriverLibraryMapper libraryMapper,
                                   ObjectMapper objectMapper,
                                   DriverRuntimeService driverRuntimeService,
                                   DriverLifecycleCoordinator lifecycleCoordinator,
                                   DriverRegistryService driverRegistryService) {
        this(descriptorMapper, libraryMapper, objectMapper, driverRuntimeService,
                lifecycleCoordinator, driverRegistryService, null);
    }

    /**
     * The constructor Spring injects through; it differs from the six-argument form only by the
     * transaction manager kept for reconcileCatalog.
     */
    @Autowired
    public DriverCenterServiceImpl(DriverDescriptorMapper descriptorMapper,
                                   DriverLibraryMapper libraryMapper,
                                   ObjectMapper objectMapper,
                                   DriverRuntimeService driverRuntimeService,
                                   DriverLifecycleCoordinator lifecycleCoordinator,
                                   DriverRegistryService driverRegistryService,
                                   PlatformTransactionManager transactionManager) {
        this.descriptorMapper = descriptorMapper;
        this.libraryMapper = libraryMapper;
        this.objectMapper = objectMapper;
        this.driverRuntimeService = driverRuntimeService;
        this.lifecycleCoordinator = lifecycleCoordinator;
        this.driverRegistryService = driverRegistryService;
        this.transactionManager = transactionManager;
    }

    /**
     * Orders the catalogue with promoted rows first, then by category and name. The query excludes
     * disabled rows unless includeDisabled is true. The stream then drops keys DriverKeyPolicy
     * reserves for the application classpath, and built-in rows matched by
     * isLegacyMongoJdbcDescriptor, so those never reach the client even while the table still
     * holds them.
     */
    @Override
    public List<DriverVO> list(boolean includeDisabled) {
        ensureSeedData();
        LambdaQueryWrapper<DriverDescriptor> qw = new LambdaQueryWrapper<>();
        if (!includeDisabled) {
            qw.eq(DriverDescriptor::getDisabled, 0);
        }
        qw.orderByDesc(DriverDescriptor::getPromoted)
                .orderByAsc(DriverDescriptor::getCategory)
                .orderByAsc(DriverDescriptor::getName);
        return descriptorMapper.selectList(qw).stream()
                .filter(descriptor -> !DriverKeyPolicy.isApplicationClasspathOnly(descriptor.getDriverKey()))
                .filter(descriptor -> !isLegacyMongoJdbcDescriptor(descriptor))
                .map(this::toVO)
                .collect(Collectors.toList());
    }

    @Override
    public DriverVO get(String driverKey) {
        ensureSeedData();
        // A request for LEGACY_MONGODB_DRIVER_KEY in any letter case is served from the
        // mongodb-native descriptor; every other key is looked up unchanged.
        String canonicalKey = LEGACY_MONGODB_DRIVER_KEY.equalsIgnoreCase(driverKey)
                ? "mongodb-native"
                : driverKey;
        DriverDTO defaults = defaultDriver(canonicalKey);
        DbTypeEnum defaultType = dbTypeByKey(canonicalKey);
        // Reconciles just this one built-in before reading it, with the same insert and migrations
        // reconcileCatalog would apply. defaults is tested first, so defaultType is non-null when
        // isNative is called. Native types are reconciled only when the registry marks them
        // NATIVE, matching the filter in defaultDrivers.
        if (defaults != null && !DriverKeyPolicy.isApplicationClasspathOnly(canonicalKey)
                && (!defaultType.isNative() || isRegistryManagedNative(defaultType))) {
            reconcileBuiltinDriver(defaults);
        }
        // required still throws when no row exists, for example for an unknown custom key.
        return toVO(required(canonicalKey));
    }

    /**
     * Creates a custom driver. The id, or the name when the id is blank, is checked against the
     * classpath-only policy both raw and after uniqueKey turns it into a slug, so neither form can
     * claim a reserved key. applyDto fills every column with creating = true, after which custom
     * and disabled are forced to 1 and 0 whatever the DTO said. Libraries are saved only once
     * insert has given the descriptor its id.
     */
    @Override
    @Transactional
    public DriverVO create(DriverDTO dto) {
        ensureSeedData();
        String requestedKey = dto.getId() != null && !dto.getId().isBlank()
                ? dto.getId() : dto.getName();
        if (DriverKeyPolicy.isApplicationClasspathOnly(requestedKey)) {
            throw new BusinessException(400, "H2 由应用 classpath 提供，不在驱动中心管理");
        }
        String key = uniqueKey(dto.getId(), dto.getName());
        if (DriverKeyPolicy.isApplicationClasspathOnly(key)) {
            throw new BusinessException(400, "H2 由应用 classpath 提供，不在驱动中心管理");
        }
        DriverDescriptor descriptor = new DriverDescriptor();
        descriptor.setDriverKey(key);
        applyDto(descriptor, dto, true);
        descriptor.setCustom(1);
        descriptor.setDisabled(0);
        descriptorMapper.insert(descriptor);
        replaceLibraries(descriptor.getId(), dto.getLibraries());
        return toVO(required(key));
    }

    @Override
    @Transactional
    public DriverVO update(String driverKey, DriverDTO dto) {
        ensureSeedData();
        // The load, update and library replacement all run inside the callback given to
        // lifecycleCoordinator.execute for this key, and the re-read VO is what that call returns.
        // Fields left null in the DTO are reset by applyDto to their fallbacks, except custom and
        // disabled, which keep their stored values.
        return lifecycleCoordinator.execute(driverKey, () -> {
            DriverDescriptor descriptor = required(driverKey);
            applyDto(descriptor, dto, false);
            descriptorMapper.updateById(descriptor);
            replaceLibraries(descriptor.getId(), dto.getLibraries());
            return toVO(required(driverKey));
        });
    }

    /**
     * Duplicates a driver by building a DTO and passing it to create. With no id, the key is the
     * slug of the suffixed name. For a source named "Foo", "Foo (副本)" slugs to "foo", because the
     * space, parentheses and CJK characters collapse into a trailing hyphen that is then stripped.
     * If "foo" is taken the key becomes "foo-2", then "foo-3". Libraries are copied as definitions
     * without ids, so they become new rows with status missing and no files.
     */
    @Override
    @Transactional
    public DriverVO copy(String driverKey) {
        ensureSeedData();
        DriverVO source = toVO(required(driverKey));
        DriverDTO dto = new DriverDTO();
        dto.setName(source.getName() + " (副本)");
        dto.setDescription(source.getDescription());
        dto.setCategory(source.getCategory());
        dto.setDriverClass(source.getDriverClass());
        dto.setSampleUrl(source.getSampleUrl());
        dto.setDefaultPort(source.getDefaultPort());
        dto.setDefaultDatabase(source.getDefaultDatabase());
        dto.setDefaultUser(source.getDefaultUser());
        dto.setWebUrl(source.getWebUrl());
        dto.setIcon(source.getIcon());
        dto.setEmbedded(source.getEmbedded());
        dto.setPromoted(false);
        dto.setCustom(true);
        dto.setLibraries(copyLibraryDefinitions(source.getLibraries()));
        dto.setConnectionProperties(source.getConnectionProperties());
        dto.setProviderId(source.getProviderId());
        dto.setAnonymousAccess(source.getAnonymousAccess());
        dto.setAllowsEmptyPassword(source.getAllowsEmptyPassword());
        dto.setPropagateDriverProperties(source.getPropagateDriverProperties());
        dto.setThreadSafe(source.getThreadSafe());
        dto.setInstantiable(source.getInstantiable());
        dto.setDisabled(false);
        dto.setDriverParameters(source.getDriverParameters());
        return create(dto);
    }

    /**
     * Only the disabled flag changes, and the row and its libraries stay; restore clears the flag
     * the same way. Neither call runs ensureSeedData.
     */
    @Override
    @Transactional
    public void disable(String driverKey) {
        lifecycleCoordinator.execute(driverKey, () -> {
            DriverDescriptor descriptor = required(driverKey);
            descriptor.setDisabled(1);
            descriptorMapper.updateById(descriptor);
        });
    }

    @Override
    @Transactional
    public void restore(String driverKey) {
        lifecycleCoordinator.execute(driverKey, () -> {
            DriverDescriptor descriptor = required(driverKey);
            descriptor.setDisabled(0);
            descriptorMapper.updateById(descriptor);
        });
    }

    /**
     * Restores a built-in to its enum defaults, with the custom check and the default lookup done
     * before the coordinator is entered. Default library definitions carry no ids, so
     * replaceLibraries deletes every existing library row, passing each to
     * deleteLibraryFilesAfterCommit. It then inserts the defaults as fresh rows in their listed
     * order.
     */
    @Override
    @Transactional
    public DriverVO resetToDefault(String driverKey) {
        ensureSeedData();
        DriverDescriptor current = required(driverKey);
        if (truthy(current.getCustom())) {
            throw new BusinessException("自定义驱动没有内置默认值");
        }
        DriverDTO defaults = defaultDriver(current.getDriverKey());
        if (defaults == null) {
            throw new BusinessException("未找到内置默认值: " + driverKey);
        }
        return lifecycleCoordinator.execute(driverKey, () -> {
            applyDto(current, defaults, false);
            current.setCustom(0);
            current.setDisabled(0);
            descriptorMapper.updateById(current);
            replaceLibraries(current.getId(), defaults.getLibraries());
            return toVO(required(driverKey));
        });
    }

    /**
     * Picks the descriptor key a new connection should use, or null when none applies. A
     * classpath-only key, or a blank key with a classpath-only dbType, gives null. An explicit key
     * must name an enabled descriptor, otherwise the call fails. Without a key, dbType selects the
     * default key, and a recognised native type gives null. The driver class is searched only when
     * dbType is not recognised.
     */
    @Override
    public String resolveDriverKey(String requestedDriverKey, String dbType, String driverClass) {
        ensureSeedData();
        if (DriverKeyPolicy.isApplicationClasspathOnly(requestedDriverKey)
                || (
                (requestedDriverKey == null || requestedDriverKey.isBlank())
                        && DriverKeyPolicy.isApplicationClasspathOnly(dbType)
        )) {
            return null;
        }
        if (requestedDriverKey != null && !requestedDriverKey.isBlank()) {
            DriverDescriptor requested = activeByKey(requestedDriverKey);
            if (requested == null)
                throw new BusinessException("驱动不存在或已禁用: " + requestedDriverKey);
            return requested.getDriverKey();
        }
        DbTypeEnum resolvedType = null;
        String defaultKey = "";
        // If fromName fails, resolvedType stays null and defaultKey stays empty, so activeByKey
        // returns null and the lookup moves on to the driver class. A resolved SCYLLADB type uses
        // the CASSANDRA key, "cassandra".
        try {
            resolvedType = DbTypeEnum.fromName(dbType);
            if (resolvedType.isNative()) return null;
            defaultKey = resolvedType == DbTypeEnum.SCYLLADB
                    ? keyOf(DbTypeEnum.CASSANDRA) : keyOf(resolvedType);
        } catch (Exception ignored) {
            // 无法识别的类型名继续按驱动类查找。
        }
        DriverDescriptor byType = activeByKey(defaultKey);
        if (byType != null) return byType.getDriverKey();
        // A recognised type whose descriptor is missing or disabled skips this branch and fails
        // below. Among enabled rows with this class, built-ins (custom 0) sort ahead of custom
        // ones, then promoted rows, and LIMIT 1 keeps the first.
        if (resolvedType == null && driverClass != null && !driverClass.isBlank()) {
            DriverDescriptor byClass = descriptorMapper.selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                    .eq(DriverDescriptor::getDriverClass, driverClass)
                    .eq(DriverDescriptor::getDisabled, 0)
                    .orderByAsc(DriverDescriptor::getCustom)
                    .orderByDesc(DriverDescriptor::getPromoted)
                    .last("LIMIT 1"));
            if (byClass != null) return byClass.getDriverKey();
        }
        // The message shows the enum display name when the type was recognised, otherwise the raw
        // dbType text or an empty string.
        String label = resolvedType == null ? defaultString(dbType, "") : resolvedType.getDisplayName();
        throw new BusinessException("未找到可用默认驱动: " + label + "，请先在驱动中心启用或添加驱动");
    }

    /**
     * Hands the descriptor and its ordered library rows to the runtime service, which performs the
     * class search.
     */
    @Override
    public List<String> findDriverClasses(String driverKey) {
        DriverDescriptor descriptor = required(driverKey);
        return driverRuntimeService.findDriverClasses(descriptor, libraries(descriptor.getId()));
    }

    /**
     * The uploaded jar is appended after the existing libraries: with three rows at indices 0 to 2
     * its sort order is 3. Storing the file and creating the row are left to storeUploadedJar.
     */
    @Override
    @Transactional
    public DriverLibraryVO uploadLibrary(String driverKey, MultipartFile file) {
        DriverDescriptor descriptor = required(driverKey);
        int sortOrder = libraries(descriptor.getId()).size();
        DriverLibrary library = driverRuntimeService.storeUploadedJar(descriptor, file, sortOrder);
        return toLibraryVO(descriptor, library);
    }

    /**
     * libraryIndex is a position in the same sortOrder-then-id ordering that toVO lists, so it
     * matches the index a client saw. The row is resolved before the coordinator runs. A delete
     * count other than 1 means the row vanished meanwhile and aborts with a refresh message. File
     * cleanup is handed over only after the row delete succeeded.
     */
    @Override
    @Transactional
    public void removeLibrary(String driverKey, int libraryIndex) {
        DriverDescriptor descriptor = required(driverKey);
        DriverLibrary library = libraryByIndex(descriptor.getId(), libraryIndex);
        lifecycleCoordinator.execute(descriptor.getDriverKey(), () -> {
            if (libraryMapper.deleteById(library.getId()) != 1) {
                throw new BusinessException("驱动库状态已变化，请刷新后重试");
            }
            driverRuntimeService.deleteLibraryFilesAfterCommit(library);
        });
    }

    /**
     * Loads a descriptor by key whether or not it is disabled. A classpath-only key fails with
     * 404, and a missing row fails with a default-coded BusinessException. last("LIMIT 1") appends
     * raw SQL so selectOne sees at most one row.
     */
    private DriverDescriptor required(String driverKey) {
        if (DriverKeyPolicy.isApplicationClasspathOnly(driverKey)) {
            throw new BusinessException(404, "驱动中心不管理应用内置 H2 驱动");
        }
        DriverDescriptor descriptor = descriptorMapper.selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                .eq(DriverDescriptor::getDriverKey, driverKey)
                .last("LIMIT 1"));
        if (descriptor == null) throw new BusinessException("驱动不存在: " + driverKey);
        return descriptor;
    }

    /**
     * Unlike required, this skips disabled rows and returns null instead of throwing, also for a
     * null or blank key; resolveDriverKey relies on that blank case to fall through to the class
     * lookup.
     */
    private DriverDescriptor activeByKey(String driverKey) {
        if (driverKey == null || driverKey.isBlank()) return null;
        return descriptorMapper.selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                .eq(DriverDescriptor::getDriverKey, driverKey)
                .eq(DriverDescriptor::getDisabled, 0)
                .last("LIMIT 1"));
    }

    /**
     * A negative index, an index past the end, or any index on a driver without libraries raises
     * the same not-found error.
     */
    private DriverLibrary libraryByIndex(Long driverId, int libraryIndex) {
        List<DriverLibrary> libraries = libraries(driverId);
        if (libraryIndex < 0 || libraryIndex >= libraries.size()) {
            throw new BusinessException("驱动库不存在");
        }
        return libraries.get(libraryIndex);
    }

    /**
     * The single ordering for library rows, sortOrder ascending with ties broken by id. The
     * positions used by removeLibrary, appendMissingBuiltinLibraries and the VO list all come from
     * it.
     */
    private List<DriverLibrary> libraries(Long driverId) {
        return libraryMapper.selectList(new LambdaQueryWrapper<DriverLibrary>()
                .eq(DriverLibrary::getDriverId, driverId)
                .orderByAsc(DriverLibrary::getSortOrder)
                .orderByAsc(DriverLibrary::getId));
    }

    /**
     * defaultString replaces only null, so an empty string from the client is stored as empty
     * while null becomes the fallback, for example category "sql" or icon "icon-DB". name falls
     * back to the row's current name. custom and disabled are written only when creating or when
     * the DTO sets them, so an update that omits them keeps the stored flags. threadSafe and
     * instantiable default to 1 when null, the other booleans to 0.
     */
    private void applyDto(DriverDescriptor descriptor, DriverDTO dto, boolean creating) {
        descriptor.setName(defaultString(dto.getName(), descriptor.getName()));
        descriptor.setDescription(defaultString(dto.getDescription(), ""));
        descriptor.setCategory(defaultString(dto.getCategory(), "sql"));
        descriptor.setDriverClass(defaultString(dto.getDriverClass(), ""));
        descriptor.setSampleUrl(defaultString(dto.getSampleUrl(), ""));
        descriptor.setDefaultPort(dto.getDefaultPort());
        descriptor.setDefaultDatabase(defaultString(dto.getDefaultDatabase(), ""));
        descriptor.setDefaultUser(defaultString(dto.getDefaultUser(), ""));
        descriptor.setWebUrl(defaultString(dto.getWebUrl(), ""));
        descriptor.setIcon(defaultString(dto.getIcon(), "icon-DB"));
        descriptor.setEmbedded(bool(dto.getEmbedded()));
        descriptor.setPromoted(bool(dto.getPromoted()));
        if (creating || dto.getCustom() != null) descriptor.setCustom(bool(dto.getCustom()));
        descriptor.setConnectionProperties(writeJson(dto.getConnectionProperties()));
        // driverClass is assigned above, so the provider fallback sees the new class; swapping the
        // order would classify a custom driver by its previous class.
        descriptor.setProviderId(defaultString(dto.getProviderId(),
                providerId(descriptor.getDriverKey(), descriptor.getDriverClass())));
        descriptor.setAnonymousAccess(bool(dto.getAnonymousAccess()));
        descriptor.setAllowsEmptyPassword(bool(dto.getAllowsEmptyPassword()));
        descriptor.setPropagateDriverProperties(bool(dto.getPropagateDriverProperties()));
        descriptor.setThreadSafe(dto.getThreadSafe() == null ? 1 : bool(dto.getThreadSafe()));
        descriptor.setInstantiable(dto.getInstantiable() == null ? 1 : bool(dto.getInstantiable()));
        if (creating || dto.getDisabled() != null) descriptor.setDisabled(bool(dto.getDisabled()));
        descriptor.setDriverParameters(writeJson(dto.getDriverParameters()));
    }

    /**
     * Keeps name, type, version and coordinates, clears size, path and files, sets status missing
     * and leaves the id unset. As a result, replaceLibraries treats each copy as a new row instead
     * of reassigning the source driver's rows.
     */
    private List<DriverLibraryVO> copyLibraryDefinitions(List<DriverLibraryVO> source) {
        if (source == null) return List.of();
        return source.stream().map(item -> {
            DriverLibraryVO copy = new DriverLibraryVO();
            copy.setName(item.getName());
            copy.setType(item.getType());
            copy.setVersion(item.getVersion());
            copy.setSize("");
            copy.setStatus("missing");
            copy.setPath("");
            copy.setMavenCoords(item.getMavenCoords());
            copy.setFiles(List.of());
            return copy;
        }).toList();
    }

    /**
     * Makes the stored library rows match the submitted list. The first pass validates before any
     * write: a null entry, a repeated id, or an id not owned by this driver rejects the request.
     * The second pass inserts id-less entries and updates the rest, and each entry's list index
     * becomes its sort order. Rows left in remaining were not submitted and are deleted. For
     * stored ids 5 and 7 and a request [id 7, new], row 7 gets 0, a new row gets 1, and row 5 is
     * deleted.
     */
    private void replaceLibraries(Long driverId, List<DriverLibraryVO> source) {
        Map<Long, DriverLibrary> remaining = new LinkedHashMap<>();
        for (DriverLibrary library : libraries(driverId)) {
            remaining.put(library.getId(), library);
        }
        Set<Long> submittedIds = new HashSet<>();
        // A null list means no libraries, so every existing row ends up deleted.
        List<DriverLibraryVO> requested = source == null ? List.of() : source;
        for (DriverLibraryVO item : requested) {
            if (item == null) {
                throw new BusinessException("驱动库配置不能为空");
            }
            if (item.getId() == null) continue;
            if (!submittedIds.add(item.getId())) {
                throw new BusinessException("驱动库 ID 重复: " + item.getId());
            }
            if (!remaining.containsKey(item.getId())) {
                throw new BusinessException("驱动库不存在或不属于当前驱动: " + item.getId());
            }
        }
        for (int i = 0; i < requested.size(); i++) {
            DriverLibraryVO item = requested.get(i);
            if (item.getId() == null) {
                DriverLibrary library = new DriverLibrary();
                library.setDriverId(driverId);
                library.setSize("");
                library.setStatus("missing");
                library.setPath("");
                library.setFiles("[]");
                applyLibraryDefinition(library, item, i);
                // Insert, update and delete counts other than 1 are treated as a concurrent change
                // and abort the transaction with a refresh hint.
                if (libraryMapper.insert(library) != 1) {
                    throw new BusinessException("驱动库保存失败，请刷新后重试");
                }
                continue;
            }
            DriverLibrary library = remaining.remove(item.getId());
            applyLibraryDefinition(library, item, i);
            if (libraryMapper.updateById(library) != 1) {
                throw new BusinessException("驱动库状态已变化，请刷新后重试");
            }
        }
        for (DriverLibrary removed : remaining.values()) {
            if (libraryMapper.deleteById(removed.getId()) != 1) {
                throw new BusinessException("驱动库状态已变化，请刷新后重试");
            }
            driverRuntimeService.deleteLibraryFilesAfterCommit(removed);
        }
    }

    /**
     * Writes only the definition fields and the position. Size, status, path and files are left as
     * they are, so an installed row keeps its files when its definition is edited.
     */
    private void applyLibraryDefinition(DriverLibrary library, DriverLibraryVO item, int sortOrder) {
        library.setName(defaultString(item.getName(), ""));
        library.setType(defaultString(item.getType(), "maven"));
        library.setVersion(defaultString(item.getVersion(), ""));
        library.setMavenCoords(defaultString(item.getMavenCoords(), ""));
        library.setSortOrder(sortOrder);
    }

    /**
     * Assembles the client view. The registry lookup sets distribution, runtimeKind and
     * registryManaged, and together with the library statuses it decides availability. Libraries
     * go through toLibraryVO(descriptor, library) so classpath detection and curated install keys
     * apply. Null threadSafe and instantiable read as true, matching applyDto's defaults.
     */
    private DriverVO toVO(DriverDescriptor descriptor) {
        RegistryDriver registryDriver = driverRegistryService
                .findDriver(descriptor.getDriverKey())
                .orElse(null);
        List<DriverLibraryVO> libraryVOs = libraries(descriptor.getId()).stream()
                .map(library -> toLibraryVO(descriptor, library))
                .toList();
        DriverVO vo = new DriverVO();
        vo.setId(descriptor.getDriverKey());
        vo.setName(descriptor.getName());
        vo.setDescription(descriptor.getDescription());
        vo.setCategory(descriptor.getCategory());
        vo.setPrimaryCategory(primaryCategory(descriptor));
        vo.setDriverClass(descriptor.getDriverClass());
        vo.setSampleUrl(descriptor.getSampleUrl());
        vo.setDefaultPort(descriptor.getDefaultPort());
        vo.setDefaultDatabase(descriptor.getDefaultDatabase());
        vo.setDefaultUser(descriptor.getDefaultUser());
        vo.setWebUrl(descriptor.getWebUrl());
        vo.setIcon(descriptor.getIcon());
        vo.setEmbedded(truthy(descriptor.getEmbedded()));
        vo.setPromoted(truthy(descriptor.getPromoted()));
        vo.setCustom(truthy(descriptor.getCustom()));
        vo.setDistribution(registryDriver == null ? null : registryDriver.distribution());
        vo.setRuntimeKind(registryDriver == null ? null : registryDriver.runtimeKind());
        vo.setRegistryManaged(registryDriver != null);
        vo.setAvailability(availability(registryDriver, libraryVOs));
        vo.setRegistryRevision(driverRegistryService.registry().revision());
        vo.setLibraries(libraryVOs);
        vo.setConnectionProperties(readMap(descriptor.getConnectionProperties()));
        vo.setProviderId(descriptor.getProviderId());
        vo.setAnonymousAccess(truthy(descriptor.getAnonymousAccess()));
        vo.setAllowsEmptyPassword(truthy(descriptor.getAllowsEmptyPassword()));
        vo.setPropagateDriverProperties(truthy(descriptor.getPropagateDriverProperties()));
        vo.setThreadSafe(descriptor.getThreadSafe() == null || truthy(descriptor.getThreadSafe()));
        vo.setInstantiable(descriptor.getInstantiable() == null || truthy(descriptor.getInstantiable()));
        vo.setDisabled(truthy(descriptor.getDisabled()));
        vo.setDriverParameters(readMap(descriptor.getDriverParameters()));
        vo.setCreateTime(descriptor.getCreateTime());
        vo.setUpdateTime(descriptor.getUpdateTime());
        return vo;
    }

    /**
     * Plain field copy; malformed files JSON becomes an empty list through readFiles.
     */
    private DriverLibraryVO toLibraryVO(DriverLibrary library) {
        DriverLibraryVO vo = new DriverLibraryVO();
        vo.setId(library.getId());
        vo.setName(library.getName());
        vo.setType(library.getType());
        vo.setVersion(library.getVersion());
        vo.setSize(library.getSize());
        vo.setStatus(library.getStatus());
        vo.setPath(library.getPath());
        vo.setMavenCoords(library.getMavenCoords());
        vo.setFiles(readFiles(library.getFiles()));
        return vo;
    }

    /**
     * Adds derived data without changing the stored row. A maven library not marked installed is
     * reported as available when the descriptor's driver class loads from the application
     * classpath, and gets path "classpath:" plus the class name if none is stored. When the
     * registry has a curated entry for this driver key and these coordinates, the artifact set id
     * and computed install key are attached.
     */
    private DriverLibraryVO toLibraryVO(DriverDescriptor descriptor, DriverLibrary library) {
        DriverLibraryVO vo = toLibraryVO(library);
        if (!"installed".equals(vo.getStatus()) && isClasspathAvailable(descriptor, library)) {
            vo.setStatus("available");
            if (vo.getPath() == null || vo.getPath().isBlank()) {
                vo.setPath("classpath:" + descriptor.getDriverClass());
            }
        }
        driverRegistryService.findCurated(
                descriptor.getDriverKey(), library.getMavenCoords()
        ).ifPresent(selection -> {
            vo.setArtifactSetId(selection.artifactSet().id());
            vo.setInstallKey(installKey(selection.driver(), selection.artifactSet()));
        });
        return vo;
    }

    /**
     * Folds library states into one label, checked in this order. A bundled registry driver is
     * BUILT_IN, and no libraries gives UNKNOWN. If every library is installed or available the
     * label is INSTALLED; otherwise any unknown, downloading or null status gives UNKNOWN, and
     * anything else is MISSING. For statuses [installed, missing] the result is MISSING; for
     * [available, downloading] it is UNKNOWN.
     */
    private String availability(RegistryDriver registryDriver, List<DriverLibraryVO> libraries) {
        if (registryDriver != null && registryDriver.isBundled()) return "BUILT_IN";
        if (libraries == null || libraries.isEmpty()) return "UNKNOWN";
        if (libraries.stream().allMatch(this::isInstalled)) return "INSTALLED";
        if (libraries.stream().anyMatch(library -> {
            String status = defaultString(library.getStatus(), "unknown")
                    .toLowerCase(Locale.ROOT);
            return "unknown".equals(status) || "downloading".equals(status);
        })) return "UNKNOWN";
        return "MISSING";
    }

    /**
     * The comparison ignores case, and a null status never counts as installed.
     */
    private boolean isInstalled(DriverLibraryVO library) {
        return library != null
                && Set.of("installed", "available").contains(
                defaultString(library.getStatus(), "").toLowerCase(Locale.ROOT)
        );
    }

    /**
     * Builds a stable key for installing an artifact set. Artifacts are sorted by normalized
     * coordinates so their listing order does not affect the result. Each contributes its
     * canonical coordinates, size, SHA-256 and canonical source, joined by a control character and
     * ended by a newline. That lock text is hashed, then driver id, set id and fingerprint are
     * hashed again, giving 64 lowercase hex characters.
     */
    private String installKey(RegistryDriver driver, ArtifactSet artifactSet) {
        String lock = artifactSet.artifacts().stream()
                .sorted(Comparator.comparing(artifact -> artifact.gavec().normalizedKey()))
                .map(artifact -> artifact.gavec().canonical() + "\u001F"
                        + artifact.size() + "\u001F" + artifact.sha256()
                        + "\u001F" + artifact.canonicalSource() + "\n")
                .collect(Collectors.joining());
        String fingerprint = sha256(lock);
        return sha256(driver.id() + "\n" + artifactSet.id() + "\n" + fingerprint);
    }

    /**
     * Hashes the UTF-8 bytes and formats them with HexFormat.of(), which yields lowercase hex. The
     * checked exception is rethrown unchecked, since every Java platform is required to provide
     * SHA-256.
     */
    private String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 不可用", error);
        }
    }

    /**
     * Only maven-type libraries qualify; a jar-type row is never reported as available from the
     * classpath.
     */
    private boolean isClasspathAvailable(DriverDescriptor descriptor, DriverLibrary library) {
        return descriptor != null && library != null && "maven".equalsIgnoreCase(library.getType())
                && classAvailable(descriptor.getDriverClass());
    }

    /**
     * Counts built-in rows only and reconciles the whole catalogue when fewer exist than
     * defaultDrivers produces. Once that count is reached this path stops reconciling, although
     * get still reconciles the single driver it returns.
     */
    private void ensureSeedData() {
        List<DriverDTO> defaults = defaultDrivers();
        long builtinCount = descriptorMapper.selectCount(new LambdaQueryWrapper<DriverDescriptor>()
                .eq(DriverDescriptor::getCustom, 0));
        if (builtinCount < defaults.size()) {
            reconcileCatalog();
        }
    }

    /**
     * Runs the full reconcile. With a transaction manager it goes through a TransactionTemplate
     * with default settings, which joins a surrounding transaction or starts one, so removals and
     * inserts commit or roll back together. Without one it runs directly in the caller's context.
     */
    public void reconcileCatalog() {
        if (transactionManager == null) {
            reconcileCatalogInTransaction();
            return;
        }
        new TransactionTemplate(transactionManager).executeWithoutResult(
                status -> reconcileCatalogInTransaction()
        );
    }

    /**
     * Removes the matching built-in mongo JDBC rows first, then reconciles each default in the
     * category-then-name order defaultDrivers returns.
     */
    private void reconcileCatalogInTransaction() {
        removeLegacyMongoJdbcDescriptors();
        for (DriverDTO defaults : defaultDrivers()) {
            reconcileBuiltinDriver(defaults);
        }
    }

    /**
     * Deletes each built-in row matched by isLegacyMongoJdbcDescriptor, its library rows first,
     * and passes each library to deleteLibraryFilesAfterCommit. An unexpected delete count throws
     * IllegalStateException, which as an unchecked exception rolls back a surrounding Spring
     * transaction.
     */
    private void removeLegacyMongoJdbcDescriptors() {
        List<DriverDescriptor> builtins = descriptorMapper.selectList(new LambdaQueryWrapper<DriverDescriptor>()
                .eq(DriverDescriptor::getCustom, 0));
        if (builtins == null) return;
        for (DriverDescriptor descriptor : builtins) {
            if (!isLegacyMongoJdbcDescriptor(descriptor)) continue;
            for (DriverLibrary library : libraries(descriptor.getId())) {
                if (libraryMapper.deleteById(library.getId()) != 1) {
                    throw new IllegalStateException("历史 MongoDB JDBC 驱动库清理失败: " + library.getId());
                }
                driverRuntimeService.deleteLibraryFilesAfterCommit(library);
            }
            if (descriptorMapper.deleteById(descriptor.getId()) != 1) {
                throw new IllegalStateException(
                        "历史 MongoDB JDBC 描述符清理失败: " + descriptor.getDriverKey());
            }
        }
    }

    /**
     * Custom rows are never matched. A built-in matches if any one of three tests holds. The key
     * may equal LEGACY_MONGODB_DRIVER_KEY, ignoring case and surrounding spaces. The driver class
     * may equal LEGACY_MONGODB_JDBC_DRIVER_CLASS. Or the sample URL may start with "jdbc:mongodb:"
     * in any case. The mongodb-native key differs from the constant, so that row stays unless its
     * class or URL matches.
     */
    private boolean isLegacyMongoJdbcDescriptor(DriverDescriptor descriptor) {
        if (descriptor == null || truthy(descriptor.getCustom())) return false;
        String driverKey = defaultString(descriptor.getDriverKey(), "").trim();
        String sampleUrl = defaultString(descriptor.getSampleUrl(), "").trim();
        return LEGACY_MONGODB_DRIVER_KEY.equalsIgnoreCase(driverKey)
                || LEGACY_MONGODB_JDBC_DRIVER_CLASS.equals(descriptor.getDriverClass())
                || sampleUrl.toLowerCase(Locale.ROOT).startsWith("jdbc:mongodb:");
    }

    /**
     * Brings one built-in in line with its enum defaults without overwriting edits. A missing key
     * is inserted, and a key held by a custom row is a conflict. An existing built-in receives
     * only the targeted migrations and any default libraries it lacks, so name, description or
     * port changes made by users stay.
     */
    void reconcileBuiltinDriver(DriverDTO defaults) {
        DriverDescriptor descriptor = descriptorMapper
                .selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                        .eq(DriverDescriptor::getDriverKey, defaults.getId())
                        .last("LIMIT 1"));
        if (descriptor == null) {
            insertBuiltinDriver(defaults);
            return;
        }
        if (truthy(descriptor.getCustom())) {
            throw new IllegalStateException("驱动目录 key 与自定义驱动冲突: "
                    + defaults.getId());
        }
        migrateLegacyRedshiftDriverClass(descriptor, defaults);
        migrateLegacyGBase8sDriverClass(descriptor, defaults);
        migrateLegacyBigQueryDescriptor(descriptor, defaults);
        migrateLegacyQdrantDescriptor(descriptor, defaults);
        appendMissingBuiltinLibraries(descriptor.getId(), defaults.getLibraries());
    }

    /**
     * Fills two gaps on the qdrant built-in: a null default port, and category "sql" when the
     * default category is "vector". set(flag, ...) adds a column only when its flag is true. The
     * matching WHERE conditions require the row to still be null or "sql", so a concurrent edit
     * yields count 0 and the in-memory copy is left as read. For stored port null and category
     * "sql", with defaults 6333 and "vector", one statement updates both.
     */
    private void migrateLegacyQdrantDescriptor(DriverDescriptor descriptor, DriverDTO defaults) {
        if (!"qdrant".equalsIgnoreCase(defaultString(descriptor.getDriverKey(), ""))
                || truthy(descriptor.getCustom()) || defaults.getDefaultPort() == null) {
            return;
        }
        boolean missingPort = descriptor.getDefaultPort() == null;
        boolean legacyCategory = "sql".equalsIgnoreCase(defaultString(descriptor.getCategory(), ""))
                && "vector".equalsIgnoreCase(defaultString(defaults.getCategory(), ""));
        if (!missingPort && !legacyCategory) return;
        LambdaUpdateWrapper<DriverDescriptor> update = new LambdaUpdateWrapper<DriverDescriptor>()
                .set(missingPort, DriverDescriptor::getDefaultPort, defaults.getDefaultPort())
                .set(legacyCategory, DriverDescriptor::getCategory, defaults.getCategory())
                .eq(DriverDescriptor::getId, descriptor.getId())
                .eq(DriverDescriptor::getDriverKey, descriptor.getDriverKey())
                .eq(DriverDescriptor::getCustom, 0);
        if (missingPort) update.isNull(DriverDescriptor::getDefaultPort);
        if (legacyCategory) update.eq(DriverDescriptor::getCategory, "sql");
        if (descriptorMapper.update(null, update) == 1) {
            if (missingPort) descriptor.setDefaultPort(defaults.getDefaultPort());
            if (legacyCategory) descriptor.setCategory(defaults.getCategory());
        }
    }

    /**
     * The WHERE clause repeats id, key, custom = 0 and LEGACY_REDSHIFT_DRIVER_CLASS, so the row
     * changes only if it still holds that class. The in-memory copy is updated only when exactly
     * one row changed. The next method follows the same pattern.
     */
    private void migrateLegacyRedshiftDriverClass(DriverDescriptor descriptor, DriverDTO defaults) {
        if (!REDSHIFT_DRIVER_KEY.equals(descriptor.getDriverKey())
                || !LEGACY_REDSHIFT_DRIVER_CLASS.equals(descriptor.getDriverClass())
                || !REDSHIFT_DRIVER_CLASS.equals(defaults.getDriverClass())) {
            return;
        }
        int updated = descriptorMapper.update(null,
                new LambdaUpdateWrapper<DriverDescriptor>()
                        .set(DriverDescriptor::getDriverClass, defaults.getDriverClass())
                        .eq(DriverDescriptor::getId, descriptor.getId())
                        .eq(DriverDescriptor::getDriverKey, REDSHIFT_DRIVER_KEY)
                        .eq(DriverDescriptor::getCustom, 0)
                        .eq(DriverDescriptor::getDriverClass, LEGACY_REDSHIFT_DRIVER_CLASS));
        if (updated == 1) descriptor.setDriverClass(defaults.getDriverClass());
    }

    private void migrateLegacyGBase8sDriverClass(DriverDescriptor descriptor, DriverDTO defaults) {
        if (!GBASE8S_DRIVER_KEY.equals(descriptor.getDriverKey())
                || !LEGACY_GBASE8S_DRIVER_CLASS.equals(descriptor.getDriverClass())
                || !GBASE8S_DRIVER_CLASS.equals(defaults.getDriverClass())) {
            return;
        }
        int updated = descriptorMapper.update(null,
                new LambdaUpdateWrapper<DriverDescriptor>()
                        .set(DriverDescriptor::getDriverClass, defaults.getDriverClass())
                        .eq(DriverDescriptor::getId, descriptor.getId())
                        .eq(DriverDescriptor::getDriverKey, GBASE8S_DRIVER_KEY)
                        .eq(DriverDescriptor::getCustom, 0)
                        .eq(DriverDescriptor::getDriverClass, LEGACY_GBASE8S_DRIVER_CLASS));
        if (updated == 1) descriptor.setDriverClass(defaults.getDriverClass());
    }

    /**
     * Two independent conditional updates on the same row, one for the driver class and one for
     * the sample URL; either, both or neither may apply, and the URL is replaced only when the
     * default one has text.
     */
    private void migrateLegacyBigQueryDescriptor(DriverDescriptor descriptor, DriverDTO defaults) {
        if (!BIGQUERY_DRIVER_KEY.equals(descriptor.getDriverKey())) return;
        if (LEGACY_BIGQUERY_DRIVER_CLASS.equals(descriptor.getDriverClass())
                && BIGQUERY_DRIVER_CLASS.equals(defaults.getDriverClass())) {
            int updated = descriptorMapper.update(null,
                    new LambdaUpdateWrapper<DriverDescriptor>()
                            .set(DriverDescriptor::getDriverClass, defaults.getDriverClass())
                            .eq(DriverDescriptor::getId, descriptor.getId())
                            .eq(DriverDescriptor::getDriverKey, BIGQUERY_DRIVER_KEY)
                            .eq(DriverDescriptor::getCustom, 0)
                            .eq(DriverDescriptor::getDriverClass, LEGACY_BIGQUERY_DRIVER_CLASS));
            if (updated == 1) descriptor.setDriverClass(defaults.getDriverClass());
        }
        if (LEGACY_BIGQUERY_SAMPLE_URL.equals(descriptor.getSampleUrl())
                && hasText(defaults.getSampleUrl())) {
            int updated = descriptorMapper.update(null,
                    new LambdaUpdateWrapper<DriverDescriptor>()
                            .set(DriverDescriptor::getSampleUrl, defaults.getSampleUrl())
                            .eq(DriverDescriptor::getId, descriptor.getId())
                            .eq(DriverDescriptor::getDriverKey, BIGQUERY_DRIVER_KEY)
                            .eq(DriverDescriptor::getCustom, 0)
                            .eq(DriverDescriptor::getSampleUrl, LEGACY_BIGQUERY_SAMPLE_URL));
            if (updated == 1) descriptor.setSampleUrl(defaults.getSampleUrl());
        }
    }

    /**
     * Adds default libraries a built-in lacks without disturbing installed ones. The first loop
     * pairs stored rows and definitions by position. A placeholder row, as judged by
     * shouldSyncBuiltinLibrary, is rewritten to the definition. An installed row counts as
     * satisfying the definition at its position even if its coordinates differ. Any definition
     * whose identity is neither stored nor satisfied is then inserted as missing after the highest
     * sort order; with no sort orders the first insert gets 0.
     */
    private void appendMissingBuiltinLibraries(Long driverId, List<DriverLibraryVO> defaults) {
        if (defaults == null || defaults.isEmpty()) return;
        List<DriverLibrary> current = libraries(driverId);
        Set<String> positionallySatisfied = new HashSet<>();
        int pairedCount = Math.min(current.size(), defaults.size());
        for (int i = 0; i < pairedCount; i++) {
            DriverLibrary existing = current.get(i);
            DriverLibraryVO definition = defaults.get(i);
            if (shouldSyncBuiltinLibrary(existing, definition)) {
                syncBuiltinLibraryDefinition(existing, definition, i);
                positionallySatisfied.add(libraryIdentity(definition));
            } else if (isInstalledLibrary(existing)) {
                positionallySatisfied.add(libraryIdentity(definition));
            }
        }
        // Re-read so identities reflect coordinates that syncBuiltinLibraryDefinition may have
        // just written.
        current = libraries(driverId);
        Set<String> identities = current.stream()
                .map(this::libraryIdentity)
                .collect(Collectors.toSet());
        identities.addAll(positionallySatisfied);
        int nextSortOrder = current.stream()
                .map(DriverLibrary::getSortOrder)
                .filter(Objects::nonNull)
                .max(Integer::compareTo)
                .orElse(-1) + 1;
        for (DriverLibraryVO definition : defaults) {
            String identity = libraryIdentity(definition);
            // Set.add returning false skips definitions already present, including one listed
            // twice in the defaults.
            if (!identities.add(identity)) continue;
            DriverLibrary library = newMissingLibrary(driverId, definition, nextSortOrder++);
            if (libraryMapper.insert(library) != 1) {
                throw new IllegalStateException("内置驱动库保存失败: " + definition.getName());
            }
        }
    }

    /**
     * Optimistic update. Besides id and driver id, the WHERE clause matches every column against
     * the values read earlier, using IS NULL where they were null, so it applies only if the row
     * is unchanged since libraries() loaded it. On success the in-memory row is given the same
     * definition. A count of 0 leaves everything as is and raises no error.
     */
    private void syncBuiltinLibraryDefinition(DriverLibrary current,
                                              DriverLibraryVO defaults,
                                              int sortOrder) {
        LambdaUpdateWrapper<DriverLibrary> update = new LambdaUpdateWrapper<DriverLibrary>()
                .set(DriverLibrary::getName, defaultString(defaults.getName(), ""))
                .set(DriverLibrary::getType, defaultString(defaults.getType(), "maven"))
                .set(DriverLibrary::getVersion, defaultString(defaults.getVersion(), ""))
                .set(DriverLibrary::getMavenCoords, defaultString(defaults.getMavenCoords(), ""))
                .set(DriverLibrary::getSortOrder, sortOrder)
                .eq(DriverLibrary::getId, current.getId())
                .eq(DriverLibrary::getDriverId, current.getDriverId())
                .eq(current.getName() != null, DriverLibrary::getName, current.getName())
                .isNull(current.getName() == null, DriverLibrary::getName)
                .eq(current.getType() != null, DriverLibrary::getType, current.getType())
                .isNull(current.getType() == null, DriverLibrary::getType)
                .eq(current.getVersion() != null, DriverLibrary::getVersion, current.getVersion())
                .isNull(current.getVersion() == null, DriverLibrary::getVersion)
                .eq(current.getSize() != null, DriverLibrary::getSize, current.getSize())
                .isNull(current.getSize() == null, DriverLibrary::getSize)
                .eq(current.getStatus() != null, DriverLibrary::getStatus, current.getStatus())
                .isNull(current.getStatus() == null, DriverLibrary::getStatus)
                .eq(current.getPath() != null, DriverLibrary::getPath, current.getPath())
                .isNull(current.getPath() == null, DriverLibrary::getPath)
                .eq(current.getMavenCoords() != null, DriverLibrary::getMavenCoords,
                        current.getMavenCoords())
                .isNull(current.getMavenCoords() == null, DriverLibrary::getMavenCoords)
                .eq(current.getFiles() != null, DriverLibrary::getFiles, current.getFiles())
                .isNull(current.getFiles() == null, DriverLibrary::getFiles)
                .eq(current.getSortOrder() != null, DriverLibrary::getSortOrder,
                        current.getSortOrder())
                .isNull(current.getSortOrder() == null, DriverLibrary::getSortOrder);
        if (libraryMapper.update(null, update) == 1) {
            applyLibraryDefinition(current, defaults, sortOrder);
        }
    }

    /**
     * A row may be rewritten only if the definition has coordinates and the row looks unused. That
     * means a blank or placeholder status (missing, unknown, available, downloading), no path and
     * empty files. Its type must also be non-maven, or it must have no coordinates. A maven row
     * that already has coordinates is never rewritten here, even when they differ from the
     * default.
     */
    private boolean shouldSyncBuiltinLibrary(DriverLibrary current, DriverLibraryVO defaults) {
        if (current == null || defaults == null || !hasText(defaults.getMavenCoords())) {
            return false;
        }
        String status = defaultString(current.getStatus(), "").trim().toLowerCase(Locale.ROOT);
        boolean placeholderStatus = status.isBlank()
                || Set.of("missing", "unknown", "available", "downloading").contains(status);
        return placeholderStatus
                && !hasText(current.getPath())
                && isEmptyFiles(current.getFiles())
                && (!"maven".equalsIgnoreCase(defaultString(current.getType(), ""))
                || !hasText(current.getMavenCoords()));
    }

    /**
     * Any one signal counts: status installed in any case, a non-blank path, or a files value that
     * isEmptyFiles does not accept as empty.
     */
    private boolean isInstalledLibrary(DriverLibrary library) {
        return library != null
                && ("installed".equalsIgnoreCase(defaultString(library.getStatus(), ""))
                || hasText(library.getPath())
                || !isEmptyFiles(library.getFiles()));
    }

    /**
     * Blank, "{}" and "[]" count as empty without parsing; other text is parsed as a file list.
     * Text that fails to parse counts as not empty, so such a row is treated as installed and left
     * alone.
     */
    private boolean isEmptyFiles(String json) {
        if (!hasText(json)) return true;
        String normalized = json.trim();
        if ("{}".equals(normalized) || "[]".equals(normalized)) return true;
        try {
            return objectMapper.readValue(json, FILE_LIST).isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Inserts a built-in descriptor, then its libraries using the id that insert wrote back into
     * the descriptor. If insert fails with DataIntegrityViolationException, the key is looked up
     * again. A custom row holding it becomes the same conflict error that reconcileBuiltinDriver
     * raises; any other case rethrows the original exception.
     */
    private void insertBuiltinDriver(DriverDTO dto) {
        DriverDescriptor descriptor = new DriverDescriptor();
        descriptor.setDriverKey(dto.getId());
        applyDto(descriptor, dto, true);
        descriptor.setCustom(0);
        descriptor.setDisabled(0);
        try {
            if (descriptorMapper.insert(descriptor) != 1) {
                throw new IllegalStateException("内置驱动保存失败: " + dto.getId());
            }
        } catch (DataIntegrityViolationException exception) {
            DriverDescriptor concurrent = descriptorMapper
                    .selectOne(new LambdaQueryWrapper<DriverDescriptor>()
                            .eq(DriverDescriptor::getDriverKey, dto.getId())
                            .last("LIMIT 1"));
            if (concurrent != null && truthy(concurrent.getCustom())) {
                throw new IllegalStateException(
                        "驱动目录 key 与自定义驱动冲突: " + dto.getId(),
                        exception
                );
            }
            throw exception;
        }
        appendMissingBuiltinLibraries(descriptor.getId(), dto.getLibraries());
    }

    /**
     * Template for a default library that is not installed: empty size and path, status missing,
     * files "[]".
     */
    private DriverLibrary newMissingLibrary(Long driverId,
                                            DriverLibraryVO definition,
                                            int sortOrder) {
        DriverLibrary library = new DriverLibrary();
        library.setDriverId(driverId);
        library.setSize("");
        library.setStatus("missing");
        library.setPath("");
        library.setFiles("[]");
        applyLibraryDefinition(library, definition, sortOrder);
        return library;
    }

    private String libraryIdentity(DriverLibrary library) {
        return libraryIdentity(
                library.getMavenCoords(), library.getType(), library.getName()
        );
    }

    private String libraryIdentity(DriverLibraryVO library) {
        return libraryIdentity(
                library.getMavenCoords(), library.getType(), library.getName()
        );
    }

    /**
     * Decides whether a default library is already present, and coordinates win over type and
     * name. When Gavec.parse accepts them, the normalized key is used; otherwise the trimmed
     * lowercase text. Without coordinates, the identity is type and name, trimmed and lowercased,
     * with type defaulting to jar. A null type and name " Foo.jar " give "local:jar:foo.jar".
     */
    private String libraryIdentity(String coordinates, String type, String name) {
        if (hasText(coordinates)) {
            try {
                return "maven:" + Gavec.parse(coordinates).normalizedKey();
            } catch (RuntimeException ignored) {
                return "maven:" + coordinates.trim().toLowerCase(Locale.ROOT);
            }
        }
        return "local:" + defaultString(type, "jar").trim().toLowerCase(Locale.ROOT)
                + ":" + defaultString(name, "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Yields one default per supported enum type, minus classpath-only keys and native types the
     * registry does not manage, sorted by category then name. ensureSeedData compares its size
     * with the built-in row count.
     */
    private List<DriverDTO> defaultDrivers() {
        return DbTypeEnum.getSupportedTypes().stream()
                .filter(e -> !DriverKeyPolicy.isApplicationClasspathOnly(keyOf(e)))
                .filter(e -> !e.isNative() || isRegistryManagedNative(e))
                .map(e -> defaultDriver(keyOf(e)))
                .sorted(Comparator.comparing(DriverDTO::getCategory).thenComparing(DriverDTO::getName))
                .toList();
    }

    /**
     * True only when the registry has an entry for the type's key whose runtimeKind is exactly
     * NATIVE.
     */
    private boolean isRegistryManagedNative(DbTypeEnum dbType) {
        return driverRegistryService.findDriver(keyOf(dbType))
                .map(driver -> "NATIVE".equals(driver.runtimeKind()))
                .orElse(false);
    }

    /**
     * Builds the enum defaults for a key in keyOf form, or returns null when no constant produces
     * it; "MYSQL" or "mongodb_native" do not match.
     */
    private DriverDTO defaultDriver(String key) {
        DbTypeEnum dbType = null;
        for (DbTypeEnum item : DbTypeEnum.values()) {
            if (keyOf(item).equals(key)) {
                dbType = item;
                break;
            }
        }
        if (dbType == null) return null;
        DriverDTO dto = new DriverDTO();
        dto.setId(key);
        dto.setName(dbType.getDisplayName());
        dto.setDescription(dbType == DbTypeEnum.NEO4J
                ? "Neo4j 官方 JDBC 图数据库驱动"
                : dbType == DbTypeEnum.ORIENTDB
                ? "OrientDB JDBC 多模型图数据库驱动"
                : dbType.getDisplayName() + (dbType.isNative() ? " Native 客户端" : " JDBC 驱动"));
        dto.setCategory(category(dbType));
        dto.setDriverClass(dbType.getDriverClass());
        dto.setSampleUrl(dbType.getUrlTemplate());
        dto.setDefaultPort(defaultPort(dbType));
        dto.setDefaultDatabase(defaultDatabase(dbType));
        dto.setDefaultUser(defaultUser(dbType));
        dto.setWebUrl(webUrl(dbType));
        dto.setIcon("icon-DB");
        // The same three embedded types are the only ones allowed an empty password.
        dto.setEmbedded(Set.of(DbTypeEnum.SQLITE, DbTypeEnum.H2, DbTypeEnum.DUCKDB).contains(dbType));
        dto.setPromoted(promoted(dbType));
        dto.setCustom(false);
        dto.setLibraries(defaultLibraries(dbType));
        dto.setConnectionProperties(defaultProperties(dbType));
        dto.setProviderId(providerId(key, dbType.getDriverClass()));
        dto.setAnonymousAccess(false);
        dto.setAllowsEmptyPassword(Set.of(DbTypeEnum.SQLITE, DbTypeEnum.H2, DbTypeEnum.DUCKDB).contains(dbType));
        dto.setPropagateDriverProperties(false);
        dto.setThreadSafe(true);
        dto.setInstantiable(true);
        dto.setDisabled(false);
        dto.setDriverParameters(Map.of());
        return dto;
    }

    /**
     * Native types get no library. Without Maven coordinates, a single jar placeholder is named
     * after the simple class name, for example "Driver" for org.example.Driver, or the key plus
     * "-driver" when there is no class. With coordinates, the second segment becomes the name and
     * the last the version: "org.example:example-jdbc:1.2.3" gives example-jdbc and 1.2.3. The
     * status is available when the class already loads.
     */
    private List<DriverLibraryVO> defaultLibraries(DbTypeEnum dbType) {
        if (dbType.isNative()) return List.of();
        String coords = dbType.getDriverFamily().getMavenCoords();
        if (coords.isBlank()) {
            String name = dbType.getDriverClass() != null && !dbType.getDriverClass().isBlank()
                    ? dbType.getDriverClass().substring(dbType.getDriverClass().lastIndexOf('.') + 1)
                    : keyOf(dbType) + "-driver";
            DriverLibraryVO jar = new DriverLibraryVO();
            jar.setName(name); jar.setType("jar"); jar.setVersion(""); jar.setSize(""); jar.setStatus("missing");
            return List.of(jar);
        }
        String[] parts = coords.split(":");
        DriverLibraryVO library = new DriverLibraryVO();
        library.setName(parts[1]);
        library.setType("maven");
        library.setVersion(parts[parts.length - 1]);
        library.setSize("");
        library.setStatus(classAvailable(dbType.getDriverClass()) ? "available" : "missing");
        library.setMavenCoords(coords);
        return List.of(library);
    }

    /**
     * Only three types get default connection properties; all others get an empty
     * insertion-ordered map.
     */
    private Map<String, String> defaultProperties(DbTypeEnum dbType) {
        Map<String, String> props = new LinkedHashMap<>();
        if (dbType == DbTypeEnum.MYSQL) {
            props.put("useSSL", "false"); props.put("serverTimezone", "UTC"); props.put("characterEncoding", "utf8mb4");
        } else if (dbType == DbTypeEnum.SQLSERVER) {
            props.put("encrypt", "false"); props.put("trustServerCertificate", "true");
        } else if (dbType == DbTypeEnum.CLICKHOUSE) {
            props.put("compress", "0"); props.put("socket_timeout", "300000");
        }
        return props;
    }


    /**
     * Lowercases the enum name and turns underscores into hyphens, so MONGODB_NATIVE becomes
     * "mongodb-native"; findDbType reverses this.
     */
    private String keyOf(DbTypeEnum dbType) {
        return dbType.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Maps the display category to the stored one: "document-search" and "other" both store as
     * "nosql", and "relational" and anything unlisted store as "sql".
     */
    private String category(DbTypeEnum dbType) {
        return switch (primaryCategory(dbType)) {
            case "analytics" -> "analytic";
            case "embedded" -> "embedded";
            case "timeseries" -> "timeseries";
            case "document-search", "other" -> "nosql";
            case "mq" -> "mq";
            case "graph" -> "graph";
            case "vector" -> "vector";
            default -> "sql";
        };
    }

    /**
     * A key that matches an enum constant, after trimming, hyphens to underscores and
     * upper-casing, uses the enum's category, so built-ins ignore the stored column. Other keys
     * map the stored category back, with null or any unknown value giving "other".
     */
    private String primaryCategory(DriverDescriptor descriptor) {
        DbTypeEnum dbType = findDbType(descriptor == null ? null : descriptor.getDriverKey());
        if (dbType != null) return primaryCategory(dbType);
        return switch (defaultString(descriptor == null ? null : descriptor.getCategory(), "other").toLowerCase(Locale.ROOT)) {
            case "sql" -> "relational";
            case "analytic" -> "analytics";
            case "embedded" -> "embedded";
            case "timeseries" -> "timeseries";
            case "nosql" -> "document-search";
            case "mq" -> "mq";
            case "graph" -> "graph";
            case "vector" -> "vector";
            default -> "other";
        };
    }

    /**
     * Display category per enum type; any type not listed is relational.
     */
    private String primaryCategory(DbTypeEnum dbType) {
        return switch (dbType) {
            case NEO4J, ORIENTDB -> "graph";
            case H2, SQLITE, DUCKDB, ACCESS -> "embedded";
            case GREENPLUM, HIVE, CLICKHOUSE, DORIS, STARROCKS, PRESTO, APACHE_KYLIN,
                    REDSHIFT, BIGQUERY, GBASE8A, CLOUDBERRY, SELECTDB, TRINO, SPARK,
                    SNOWFLAKE, SINGLESTORE, SAP_HANA, VERTICA, EXASOL, TERADATA,
                    DATABEND, DATABRICKS, ATHENA, RISINGWAVE, MATERIALIZE, CRATEDB,
                    MATRIXONE, AZURE_SYNAPSE, KYUUBI, STARBURST, BYCONITY -> "analytics";
            case ELASTICSEARCH, MONGODB, MONGODB_NATIVE, MANTICORE, CASSANDRA, SCYLLADB
            -> "document-search";
            case TDENGINE, IOTDB, KWDB, QUESTDB, TIMESCALEDB, GREPTIMEDB -> "timeseries";
            case KAFKA, RABBITMQ, ROCKETMQ, PULSAR -> "mq";
            case QDRANT, MILVUS, WEAVIATE, CHROMA -> "vector";
            case REDIS, ZOOKEEPER -> "other";
            default -> "relational";
        };
    }

    /**
     * Inverse of keyOf that also accepts surrounding spaces and any letter case; unknown names
     * return null instead of throwing.
     */
    private DbTypeEnum findDbType(String driverKey) {
        if (driverKey == null || driverKey.isBlank()) return null;
        String normalized = driverKey.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        try { return DbTypeEnum.valueOf(normalized); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private boolean promoted(DbTypeEnum dbType) {
        return Set.of(DbTypeEnum.MYSQL, DbTypeEnum.POSTGRESQL, DbTypeEnum.GREENPLUM, DbTypeEnum.ORACLE, DbTypeEnum.SQLSERVER,
                DbTypeEnum.SQLITE, DbTypeEnum.CLICKHOUSE, DbTypeEnum.TIDB, DbTypeEnum.DUCKDB).contains(dbType);
    }

    /**
     * Unlisted types get null, which applyDto stores unchanged and the qdrant migration treats as
     * a missing port.
     */
    private Integer defaultPort(DbTypeEnum dbType) {
        return switch (dbType) {
            case MYSQL, MARIADB, GOLDENDB, TDSQL, POLARDB, GREATSQL -> 3306;
            case OCEANBASE, OCEANBASE_ORACLE -> 2881;
            case TIDB -> 4000;
            case GBASE8S, INFORMIX -> 9088;
            case GBASE8A -> 5258;
            case ORACLE -> 1521;
            case POSTGRESQL, GREENPLUM, ALLOYDB, CLOUDBERRY, OPENGAUSS, GAUSSDB, SUNDB -> 5432;
            case SQLSERVER -> 1433;
            case DM -> 5236;
            case XUGUDB -> 5138;
            case KINGBASE, KINGBASE_ES -> 54321;
            case SAP_HANA -> 30015;
            case DB2 -> 50000;
            case SYBASE -> 5000;
            case EXASOL -> 8563;
            case HIVE, SPARK -> 10000;
            case CLICKHOUSE -> 8123;
            case DORIS, STARROCKS -> 9030;
            case PRESTO, TRINO -> 8080;
            case SNOWFLAKE, BIGQUERY -> 443;
            case SELECTDB -> 9030;
            case VERTICA -> 5433;
            case TERADATA -> 1025;
            case YUGABYTEDB -> 5433;
            case QUESTDB -> 8812;
            case FIREBIRD -> 3050;
            case HIGHGO, VASTBASE -> 5866;
            case APACHE_KYLIN -> 7070;
            case SINGLESTORE -> 3306;
            case TDENGINE -> 6041;
            case IOTDB -> 6667;
            case KWDB -> 26257;
            case ELASTICSEARCH -> 9200;
            case MONGODB, MONGODB_NATIVE -> 27017;
            case MANTICORE -> 9306;
            case QDRANT -> 6333;
            case MILVUS -> 19530;
            case WEAVIATE -> 8080;
            case CHROMA -> 8000;
            case NEO4J -> 7687;
            case ORIENTDB -> 2424;
            case H2 -> 9092;
            default -> null;
        };
    }

    /**
     * Unlisted types, like the many listed with "", get an empty string, never null.
     */
    private String defaultDatabase(DbTypeEnum dbType) {
        return switch (dbType) {
            case MYSQL, GOLDENDB, TDSQL, POLARDB, GREATSQL -> "mysql";
            case GBASE8S, INFORMIX -> "";
            case GBASE8A -> "";
            case POSTGRESQL, GREENPLUM, ALLOYDB -> "postgres";
            case ORACLE -> "ORCL";
            case SQLSERVER -> "master";
            case CLOUDBERRY -> "postgres";
            case HIVE, CLICKHOUSE, SPARK -> "default";
            case KWDB -> "defaultdb";
            case PRESTO, APACHE_KYLIN, BIGQUERY -> "";
            case TRINO -> "hive";
            case SELECTDB -> "default";
            case SNOWFLAKE -> "SNOWFLAKE";
            case SINGLESTORE -> "information_schema";
            case SAP_HANA -> "SYSTEMDB";
            case VERTICA -> "VMart";
            case EXASOL -> "SYS";
            case TERADATA -> "DBC";
            case QUESTDB -> "qdb";
            case TIDB -> "test";
            case YUGABYTEDB -> "yugabyte";
            case HIGHGO, VASTBASE -> "highgo";
            case SYBASE -> "master";
            case ACCESS, GAUSSDB, SUNDB, OPENGAUSS, KINGBASE, KINGBASE_ES,
                    DM, XUGUDB, DB2, OCEANBASE, REDSHIFT,
                    ATHENA, DATABEND, DATABRICKS, IOTDB, FIREBIRD, TDENGINE,
                    ELASTICSEARCH, QDRANT, MONGODB, MONGODB_NATIVE,
                    MANTICORE -> "";
            case NEO4J -> "neo4j";
            case ORIENTDB -> "demodb";
            case H2 -> "test";
            case SQLITE -> "";
            case DUCKDB -> "";
            default -> "";
        };
    }

    /**
     * Unlisted types get an empty string.
     */
    private String defaultUser(DbTypeEnum dbType) {
        return switch (dbType) {
            case MYSQL, MARIADB, GOLDENDB, TDSQL, POLARDB, GREATSQL, DORIS, STARROCKS,
                    IOTDB, KWDB, OCEANBASE, TIDB, GBASE8A, SINGLESTORE -> "root";
            case INFORMIX -> "informix";
            case GREENPLUM, POSTGRESQL, ALLOYDB -> "postgres";
            case CLICKHOUSE -> "default"; case PRESTO -> ""; case TRINO -> "trino";
            case BIGQUERY -> ""; case SPARK -> "hive";
            case SAP_HANA -> "SYSTEM"; case VERTICA -> "dbadmin"; case EXASOL -> "sys";
            case TERADATA -> "dbc"; case APACHE_KYLIN -> ""; case QUESTDB -> "admin";
            case CLOUDBERRY -> "gpadmin"; case OPENGAUSS -> "omm";
            case YUGABYTEDB -> "yugabyte"; case HIGHGO, VASTBASE -> "highgo";
            case SYBASE -> "sa";
            case TDENGINE -> ""; case ELASTICSEARCH -> ""; case MONGODB, MONGODB_NATIVE -> ""; case MANTICORE -> ""; case QDRANT -> ""; case CHROMA -> ""; case MILVUS -> ""; case WEAVIATE -> "";
            case ATHENA, DATABEND, DATABRICKS, ACCESS,
                    GAUSSDB, SUNDB, KINGBASE, KINGBASE_ES,
                    REDSHIFT, SNOWFLAKE -> "";
            case SELECTDB -> "admin";
            case NEO4J -> "neo4j"; case ORIENTDB -> "admin";
            case ORACLE -> "system"; case DM, XUGUDB, FIREBIRD -> "SYSDBA";
            case DB2 -> "db2inst1"; case H2 -> "sa"; case SQLSERVER -> "sa"; default -> "";
        };
    }

    /**
     * Only a few types have a reference link; the rest get an empty string.
     */
    private String webUrl(DbTypeEnum dbType) {
        return switch (dbType) {
            case MYSQL -> "https://www.mysql.com/products/connector/";
            case ORACLE -> "https://www.oracle.com/database/technologies/";
            case POSTGRESQL, GREENPLUM -> "https://jdbc.postgresql.org/";
            case SQLSERVER -> "https://learn.microsoft.com/sql/connect/jdbc/";
            case SQLITE -> "https://www.sqlite.org/";
            case DUCKDB -> "https://duckdb.org/";
            case CLICKHOUSE -> "https://clickhouse.com/";
            case H2 -> "https://www.h2database.com/";
            case NEO4J -> "https://neo4j.com/docs/jdbc-manual/current/";
            case ORIENTDB -> "https://orientdb.dev/docs/3.2.x/jdbc-driver/";
            default -> "";
        };
    }

    /**
     * A key that matches an enum type uses its driver family's provider id. Other keys go through
     * substring checks, plus a few exact driver-class names for mysql and postgresql, with
     * "generic" as the fallback. The key checks are case-sensitive, so "MySQL-custom" matches only
     * through its class.
     */
    private String providerId(String key, String driverClass) {
        DbTypeEnum dbType = dbTypeByKey(key);
        if (dbType != null) return dbType.getDriverFamily().getProviderId();
        if (key == null) return "generic";
        if (key.contains("mysql") || "com.mysql.cj.jdbc.Driver".equals(driverClass) || "com.mysql.jdbc.Driver".equals(driverClass) || "org.mariadb.jdbc.Driver".equals(driverClass)) return "mysql";
        if (key.contains("postgres") || "org.postgresql.Driver".equals(driverClass)) return "postgresql";
        if (key.contains("oracle")) return "oracle";
        if (key.contains("sqlserver")) return "sqlserver";
        if (key.contains("sqlite")) return "sqlite";
        return "generic";
    }

    private DbTypeEnum dbTypeByKey(String key) {
        if (key == null || key.isBlank()) return null;
        for (DbTypeEnum item : DbTypeEnum.values()) {
            if (keyOf(item).equals(key)) return item;
        }
        return null;
    }

    /**
     * Slugs the requested id, or the name when the id is blank, and uses "driver" when the slug
     * comes out empty. For "My_Driver!" the steps are lowercase, underscore to hyphen, "!" to
     * hyphen, then trimming hyphens, giving "my-driver". Taken keys, disabled ones included, get a
     * suffix starting at 2: "my-driver-2", then "my-driver-3".
     */
    private String uniqueKey(String requested, String name) {
        String base = requested != null && !requested.isBlank() ? slug(requested) : slug(name);
        if (base.isBlank()) base = "driver";
        String key = base;
        int i = 2;
        while (exists(key)) key = base + "-" + i++;
        return key;
    }

    private String slug(String text) {
        String normalized = text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        normalized = SAFE_KEY.matcher(normalized).replaceAll("-");
        return normalized.replaceAll("^-+|-+$", "");
    }

    private boolean exists(String key) {
        return descriptorMapper.selectCount(new LambdaQueryWrapper<DriverDescriptor>()
                .eq(DriverDescriptor::getDriverKey, key)) > 0;
    }

    /**
     * Class.forName loads and initializes the class with this class's loader; any Throwable,
     * including linkage and initializer errors, counts as unavailable.
     */
    private boolean classAvailable(String className) {
        if (className == null || className.isBlank()) return false;
        try { Class.forName(className); return true; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Null becomes "{}"; a serialization failure is reported as a BusinessException carrying
     * Jackson's message.
     */
    private String writeJson(Object value) {
        try { return objectMapper.writeValueAsString(value == null ? Map.of() : value); }
        catch (Exception e) { throw new BusinessException("驱动配置序列化失败: " + e.getMessage()); }
    }

    /**
     * Blank or malformed JSON reads as an empty mutable map, so one bad column does not fail the
     * whole view.
     */
    private Map<String, String> readMap(String json) {
        if (json == null || json.isBlank()) return new LinkedHashMap<>();
        try { return objectMapper.readValue(json, STRING_MAP); }
        catch (Exception ignored) { return new LinkedHashMap<>(); }
    }

    private List<DriverFileInfoVO> readFiles(String json) {
        if (json == null || json.isBlank()) return List.of();
        try { return objectMapper.readValue(json, FILE_LIST); }
        catch (Exception ignored) { return List.of(); }
    }

    /**
     * Booleans are stored as 1 or 0 with null as 0, and any non-zero integer reads as true.
     * defaultString replaces only null, not blank text, and hasText treats whitespace-only text as
     * empty.
     */
    private int bool(Boolean value) { return Boolean.TRUE.equals(value) ? 1 : 0; }
    private boolean truthy(Integer value) { return value != null && value != 0; }
    private String defaultString(String value, String fallback) { return value == null ? fallback : value; }
    private boolean hasText(String value) { return value != null && !value.isBlank(); }
}
