/*
 * Resolves driver artifacts from Maven repositories through Maven Resolver and copies them into a
 * staging directory in Maven layout. resolve works from a locked ArtifactSet: it requests each
 * locked artifact directly and checks its size and SHA-256 against the lock. On a mismatch it
 * deletes the cached files, quarantines the remote repository that served them and retries in a
 * fresh local repository. resolveRelease instead resolves the runtime dependency graph of one root
 * coordinate, with no lock and no retry. In both paths each session gets a SessionTelemetry
 * listener that checks for cancellation, counts bytes and records per-repository outcomes; those
 * outcomes are settled into the RepositoryCircuitBreaker in a finally block, while a shared
 * TelemetryTracker pushes snapshots to the task listener.
 */
package com.elravik.driver.resolver;

import com.elravik.driver.registry.ArtifactSet;
import com.elravik.driver.registry.ArtifactSourceType;
import com.elravik.driver.registry.Gavec;
import com.elravik.driver.registry.LockedArtifact;
import com.elravik.dto.DriverDownloadTelemetry;
import com.elravik.dto.NetworkProxyConfigDTO;
import com.elravik.dto.SystemProxyInfo;
import com.elravik.service.DriverDownloadConfigService;
import com.elravik.service.DriverDownloadTaskProgressListener;
import com.elravik.service.NetworkProxyConfigService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.AbstractRepositoryListener;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.impl.MetadataResolver;
import org.eclipse.aether.impl.RepositoryEventDispatcher;
import org.eclipse.aether.impl.VersionRangeResolver;
import org.eclipse.aether.impl.VersionResolver;
import org.eclipse.aether.repository.Authentication;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.Proxy;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.resolution.VersionResolutionException;
import org.eclipse.aether.resolution.VersionResult;
import org.eclipse.aether.spi.synccontext.SyncContextFactory;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.transfer.ArtifactNotFoundException;
import org.eclipse.aether.transfer.TransferCancelledException;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferListener;
import org.eclipse.aether.util.filter.DependencyFilterUtils;
import org.eclipse.aether.util.graph.selector.AndDependencySelector;
import org.eclipse.aether.util.graph.selector.ExclusionDependencySelector;
import org.eclipse.aether.util.graph.selector.OptionalDependencySelector;
import org.eclipse.aether.util.graph.selector.ScopeDependencySelector;
import org.eclipse.aether.util.repository.AuthenticationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MavenDriverResolver {

    /**
     * Repository URLs and timeouts. A blank cnbUrl means no cnb-curated repository is configured.
     * When the record is built by fromConfiguration, aliyunUrl and centralUrl are never blank,
     * because each falls back to a default.
     */
    public record Settings(Path driversDirectory, String cnbUrl, String aliyunUrl, String centralUrl,
                           Duration connectTimeout, Duration requestTimeout) {
        private static final String DEFAULT_ALIYUN = "https://maven.aliyun.com/repository/public";
        private static final String DEFAULT_CENTRAL = "https://repo.maven.apache.org/maven2";

        /**
         * Precedence for each of the two mirrors is: the explicit URL, then a recognized entry
         * from the comma-separated legacy list, then the built-in default. With the default
         * property value, aliyunUrl blank and centralUrl blank, the aliyun entry is taken exactly
         * as written and the repo1 entry maps to DEFAULT_CENTRAL. cnbUrl is passed through
         * unchanged and has no fallback.
         */
        public static Settings fromConfiguration(Path driversDirectory,
                                                 String cnbUrl,
                                                 String aliyunUrl,
                                                 String centralUrl,
                                                 String legacyRepositories,
                                                 Duration connectTimeout,
                                                 Duration requestTimeout) {
            String resolvedAliyun = firstNonBlank(
                    aliyunUrl,
                    recognizedLegacyRepository(legacyRepositories, true),
                    DEFAULT_ALIYUN);
            String resolvedCentral = firstNonBlank(
                    centralUrl,
                    recognizedLegacyRepository(legacyRepositories, false),
                    DEFAULT_CENTRAL);
            return new Settings(driversDirectory, cnbUrl, resolvedAliyun, resolvedCentral,
                    connectTimeout, requestTimeout);
        }

        /**
         * Scans the legacy entries in list order and returns the first one whose host matches the
         * requested mirror. For central, either Central host matches, and whichever appears first
         * wins. A repo1 match is not returned as written: it is replaced by DEFAULT_CENTRAL.
         * Returns null for a null or blank list, or when nothing matches.
         */
        private static String recognizedLegacyRepository(String repositories, boolean aliyun) {
            if (repositories == null || repositories.isBlank()) {
                return null;
            }
            for (String value : repositories.split(",")) {
                String candidate = value.trim();
                try {
                    URI uri = URI.create(candidate);
                    // Relative or opaque entries have no host. They become the empty string, which
                    // matches none of the comparisons below.
                    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                    if (aliyun && "maven.aliyun.com".equals(host)) {
                        return candidate;
                    }
                    if (!aliyun && "repo.maven.apache.org".equals(host)) {
                        return candidate;
                    }
                    if (!aliyun && "repo1.maven.org".equals(host)) {
                        return DEFAULT_CENTRAL;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            return null;
        }

        /**
         * Null and whitespace-only strings count as absent. The fallback is returned as is, even
         * if it is blank.
         */
        private static String firstNonBlank(String preferred, String compatible, String fallback) {
            if (preferred != null && !preferred.isBlank()) {
                return preferred;
            }
            if (compatible != null && !compatible.isBlank()) {
                return compatible;
            }
            return fallback;
        }
    }

    /**
     * Records one repository outcome. The category strings used by this class are "success",
     * "integrity", "lock-integrity", "cache-repair", "circuit-open" and the lower-cased
     * FailureCategory names. The five-argument constructor leaves message null.
     */
    public record RepositoryAttempt(String repositoryId, String source, String category, long bytes,
                                    boolean success, String message) {

        public RepositoryAttempt(String repositoryId, String source, String category, long bytes,
                                 boolean success) {
            this(repositoryId, source, category, bytes, success, null);
        }
    }

    /**
     * path is the staged copy, not the file in the local repository. source is the sanitized
     * origin of the remote repository URL, or "repository-v1-cache" when the resolver answered
     * from the local repository.
     */
    public record ResolvedArtifact(Gavec gavec, Path path, long size, String sha256, String source) {
    }

    /**
     * rootArtifact equals the path of one entry in artifacts. Both staging methods always pass
     * transferredBytes; only the three-argument constructor leaves it null.
     */
    public record ResolutionResult(Path rootArtifact, List<ResolvedArtifact> artifacts,
                                   List<RepositoryAttempt> attempts, Long transferredBytes) {

        public ResolutionResult(Path rootArtifact, List<ResolvedArtifact> artifacts,
                                List<RepositoryAttempt> attempts) {
            this(rootArtifact, artifacts, attempts, null);
        }
    }

    /**
     * Unchecked failure for configuration, lock-shape and resolution errors. Both resolve methods
     * clear staging and rethrow it unchanged, and unlike IntegrityFailure it never triggers a
     * retry round.
     */
    public static class DriverResolutionException extends RuntimeException {
        public DriverResolutionException(String message) {
            super(message);
        }

        public DriverResolutionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(MavenDriverResolver.class);
    /**
     * Because matches() is used with a leading and trailing .*, a forbidden token anywhere in the
     * version rejects it. For example, 1.2.3-snapshot and [1.0,2.0) are rejected, while 8.0.33
     * passes. LATEST and RELEASE are checked separately wherever this pattern is used.
     */
    private static final Pattern FORBIDDEN_VERSION = Pattern.compile("(?i).*(SNAPSHOT|[\\[\\](){}+*]).*");
    private final NetworkProxyConfigService proxyConfigService;
    private final DriverDownloadConfigService downloadConfigService;
    private final RepositoryCircuitBreaker circuitBreaker;
    private final Settings settings;

    /**
     * Property defaults apply when keys are absent. Blank repository URLs are filled from the
     * legacy list or from the Settings defaults, and the duration strings such as 20s are
     * converted by Spring into Duration values.
     */
    @Autowired
    public MavenDriverResolver(NetworkProxyConfigService proxyConfigService,
                               DriverDownloadConfigService downloadConfigService,
                               RepositoryCircuitBreaker circuitBreaker,
                               @Value("${app.drivers.dir:./drivers}") String driversDir,
                               @Value("${app.drivers.repositories.cnb-url:}") String cnbUrl,
                               @Value("${app.drivers.repositories.aliyun-url:}") String aliyunUrl,
                               @Value("${app.drivers.repositories.central-url:}") String centralUrl,
                               @Value("${app.drivers.maven-repositories:https://repo1.maven.org/maven2,https://maven.aliyun.com/repository/public}") String legacyRepositories,
                               @Value("${app.drivers.timeouts.connect:20s}") Duration connectTimeout,
                               @Value("${app.drivers.timeouts.request:60s}") Duration requestTimeout) {
        this(proxyConfigService, downloadConfigService, circuitBreaker,
                Settings.fromConfiguration(Path.of(driversDir), cnbUrl, aliyunUrl, centralUrl,
                        legacyRepositories, connectTimeout, requestTimeout));
    }

    /**
     * Leaves the download configuration service out, so repositories come only from Settings.
     */
    public MavenDriverResolver(NetworkProxyConfigService proxyConfigService,
                               RepositoryCircuitBreaker circuitBreaker,
                               Settings settings) {
        this(proxyConfigService, null, circuitBreaker, settings);
    }

    /**
     * Stores the collaborators as given; no validation happens here.
     */
    public MavenDriverResolver(NetworkProxyConfigService proxyConfigService,
                               DriverDownloadConfigService downloadConfigService,
                               RepositoryCircuitBreaker circuitBreaker,
                               Settings settings) {
        this.proxyConfigService = proxyConfigService;
        this.downloadConfigService = downloadConfigService;
        this.circuitBreaker = circuitBreaker;
        this.settings = settings;
    }

    /**
     * Fails fast on an empty lock or on any dynamic version, before touching the network. The loop
     * below makes one resolver session per round and returns the first round whose staged
     * artifacts all match the lock. Cancellation surfaces as CancellationException; every other
     * failure surfaces as DriverResolutionException. In all failure cases staging is removed
     * first.
     */
    public ResolutionResult resolve(ArtifactSet lockedSet, Path stagingDirectory,
                                    DriverDownloadTaskProgressListener taskListener) {
        if (lockedSet == null || lockedSet.artifacts() == null || lockedSet.artifacts().isEmpty()) {
            throw new DriverResolutionException("审核驱动依赖锁为空");
        }
        validateFixedVersions(lockedSet);

        Path staging = stagingDirectory.toAbsolutePath().normalize();
        Path driversDirectory = settings.driversDirectory().toAbsolutePath().normalize();
        // round 0 reuses this persistent local repository across calls. Retry rounds use a fresh
        // directory under .resolver-retry, named by a random UUID, so two concurrent calls never
        // share retry state.
        Path primaryLocalRepository = driversDirectory.resolve("repository-v1");
        Path retryRoot = driversDirectory.resolve(".resolver-retry")
                .resolve(UUID.randomUUID().toString());
        // If any locked artifact is VENDOR_DIRECT, only the cnb-curated repository is used for the
        // whole set.
        List<RepositorySpec> configuredRepositories = repositorySpecs(lockedSet);
        // A new RepositorySystem is created for each call and shut down in the outer finally,
        // after all rounds have finished.
        RepositorySystem system = new FixedVersionRepositorySystemSupplier().get();
        // attempts receives appends from listener callbacks, while emit iterates it at the same
        // time. A copy-on-write list lets that iteration proceed without a
        // ConcurrentModificationException.
        List<RepositoryAttempt> attempts = new CopyOnWriteArrayList<>();
        TelemetryTracker telemetry = new TelemetryTracker(lockedSet, taskListener, attempts);
        // Holds the ids of remote repositories that served an artifact failing the lock. Those ids
        // are skipped in later rounds. If the same id fails again, the call aborts instead of
        // retrying.
        Set<String> integrityQuarantine = new LinkedHashSet<>();
        // A cache repair covers a mismatched file that came from the local repository rather than
        // a remote. It is allowed once per call.
        boolean localCacheRepairUsed = false;
        IntegrityFailure lastIntegrityFailure = null;
        try {
            Proxy proxy = currentProxy();
            // The bound gives enough rounds for every configured repository to be quarantined
            // once, plus the single cache repair. With 3 repositories, rounds 0 to 4 run, which is
            // at most five sessions.
            for (int round = 0; round <= configuredRepositories.size() + 1; round++) {
                checkCanceled(taskListener);
                // Staging is cleared at the start of every round, so files copied during a failed
                // round never mix with the next round's copies.
                deleteStaging(staging);
                Files.createDirectories(staging);
                // From round 1 onward, a new empty local repository forces fresh downloads instead
                // of serving the same cached file that just failed verification.
                Path roundLocalRepository = round == 0
                        ? primaryLocalRepository
                        : retryRoot.resolve("round-" + round);
                // A new SessionTelemetry per round keeps each round's circuit-breaker reservations
                // separate. The shared TelemetryTracker keeps transferred bytes and attempts
                // accumulating across rounds.
                SessionTelemetry sessionTelemetry = new SessionTelemetry(
                        taskListener, circuitBreaker, telemetry);
                DefaultRepositorySystemSession session = newSession(
                        system, sessionTelemetry, roundLocalRepository);
                List<ProbeReservation> reservations = new ArrayList<>();
                try {
                    // Acquires a circuit-breaker permit for each usable repository. register must
                    // run before resolution starts, so that transfer callbacks find a
                    // ReservationState for their repository. The finally block settles every
                    // acquired permit, even when this round throws.
                    List<RemoteRepository> repositories = repositories(
                            proxy, integrityQuarantine, configuredRepositories, telemetry, reservations);
                    sessionTelemetry.register(reservations);
                    // When earlier rounds quarantined every remaining repository, the last
                    // integrity failure is reported instead of the generic message about having no
                    // repository.
                    if (repositories.isEmpty()) {
                        if (lastIntegrityFailure != null) {
                            throw new DriverResolutionException(
                                    lastIntegrityFailure.getMessage(),
                                    lastIntegrityFailure);
                        }
                        throw new DriverResolutionException("没有可用的 Maven 仓库");
                    }

                    // Every locked artifact is requested directly, with no dependency collection.
                    // Transitive artifacts therefore arrive only if they are listed in the lock.
                    List<ArtifactRequest> artifactRequests = lockedSet.artifacts().stream()
                            .map(lock -> new ArtifactRequest(
                                    lock.gavec().toArtifact(), repositories, null))
                            .toList();
                    // Per the Resolver API, if any artifact cannot be resolved this throws
                    // ArtifactResolutionException. That exception reaches the generic catch below.
                    List<ArtifactResult> artifactResults = system.resolveArtifacts(
                            session, artifactRequests);
                    try {
                        // The transferred-byte count is read here as a snapshot that covers all
                        // rounds so far.
                        ResolutionResult result = stageAndVerifyLock(
                                lockedSet, artifactResults, staging, attempts,
                                telemetry.transferredBytes());
                        telemetry.resolved(result);
                        return result;
                    } catch (IntegrityFailure failure) {
                        lastIntegrityFailure = failure;
                        deleteStaging(staging);
                        checkCanceled(taskListener);
                        deleteBadLocalCache(
                                roundLocalRepository, failure.lock().gavec(), failure.downloaded());
                        String safeMessage = DriverTelemetrySanitizer.safeMessage(
                                failure.getMessage());
                        // Case 1: the mismatch came from a remote repository. That repository is
                        // quarantined for later rounds. A set add that returns false means an
                        // already quarantined repository supplied a bad file again, so the call
                        // stops.
                        if (failure.result().getRepository() instanceof RemoteRepository remote) {
                            if (!integrityQuarantine.add(remote.getId())) {
                                throw new DriverResolutionException(safeMessage, failure);
                            }
                            // The URI is validated again to obtain the same identity key that was
                            // used when the reservation was registered. The INTEGRITY outcome then
                            // has the top priority and overrides any success recorded in this
                            // round.
                            URI safeUri = validateRepositoryUri(new RepositorySpec(
                                    remote.getId(), remote.getUrl()));
                            sessionTelemetry.recordOutcome(
                                    remote.getId(), safeUri,
                                    RepositoryCircuitBreaker.FailureCategory.INTEGRITY,
                                    false);
                            telemetry.recordAttempt(new RepositoryAttempt(remote.getId(),
                                    DriverTelemetrySanitizer.safeOrigin(
                                            safeUri.toASCIIString()),
                                    "lock-integrity", 0L, false, safeMessage));
                            log.warn("Driver lock-integrity mismatch: repository={}, artifact={}",
                                    remote.getId(), failure.lock().gavec().canonical());
                        } else {
                            if (localCacheRepairUsed) {
                                throw new DriverResolutionException(safeMessage, failure);
                            }
                            localCacheRepairUsed = true;
                            telemetry.recordAttempt(new RepositoryAttempt("repository-v1-cache",
                                    "repository-v1-cache",
                                    "cache-repair", 0L, false, safeMessage));
                            log.warn("Driver lock-integrity cache repair: artifact={}",
                                    failure.lock().gavec().canonical());
                        }
                    }
                } finally {
                    // Runs whether the round returned, moved on to a retry or threw. Each
                    // reservation is therefore either recorded with an outcome or released.
                    sessionTelemetry.settle(reservations);
                }
            }
            // Reached only if every round ended in an integrity failure without hitting one of the
            // earlier throws.
            throw new DriverResolutionException(lastIntegrityFailure == null
                    ? "Maven Resolver 完整性重试次数耗尽" : lastIntegrityFailure.getMessage(),
                    lastIntegrityFailure);
        } catch (CancellationException e) {
            deleteStaging(staging);
            throw e;
        } catch (DriverResolutionException e) {
            deleteStaging(staging);
            throw e;
        } catch (Exception e) {
            deleteStaging(staging);
            if ((taskListener != null && taskListener.isCancellationRequested())
                    || hasCause(e, TransferCancelledException.class)) {
                throw new CancellationException("驱动下载已取消");
            }
            throw new DriverResolutionException("Maven Resolver 解析失败: "
                    + DriverTelemetrySanitizer.safeMessage(rootMessage(e)), e);
        } finally {
            deleteStaging(retryRoot);
            deleteIfEmpty(retryRoot.getParent());
            system.shutdown();
        }
    }

    /**
     * Resolves one root coordinate plus its runtime dependencies in a single session against the
     * persistent local repository. There is no lock, no quarantine and no retry. Fixed versions
     * are enforced on the root here, on transitive versions by the wrapped resolvers, and again on
     * every result in stageRelease.
     */
    public ResolutionResult resolveRelease(String rootCoordinates, Path stagingDirectory,
                                           DriverDownloadTaskProgressListener taskListener) {
        Gavec root;
        try {
            // Any parse error is converted into DriverResolutionException and the original is kept
            // as the cause.
            root = Gavec.parse(rootCoordinates);
        } catch (RuntimeException e) {
            throw new DriverResolutionException("Maven 坐标格式无效", e);
        }
        validateFixedVersion(root);
        Path staging = stagingDirectory.toAbsolutePath().normalize();
        Path driversDirectory = settings.driversDirectory().toAbsolutePath().normalize();
        Path localRepository = driversDirectory.resolve("repository-v1");
        // The configured list is used without the VENDOR_DIRECT restriction, and Set.of() below
        // means nothing is quarantined.
        List<RepositorySpec> configuredRepositories = repositorySpecs();
        RepositorySystem system = new FixedVersionRepositorySystemSupplier().get();
        List<RepositoryAttempt> attempts = new CopyOnWriteArrayList<>();
        // A null lock makes the telemetry report null expected bytes and null expected hashes.
        TelemetryTracker telemetry = new TelemetryTracker(null, taskListener, attempts);
        try {
            checkCanceled(taskListener);
            deleteStaging(staging);
            Files.createDirectories(staging);
            SessionTelemetry sessionTelemetry = new SessionTelemetry(
                    taskListener, circuitBreaker, telemetry);
            DefaultRepositorySystemSession session = newSession(
                    system, sessionTelemetry, localRepository);
            List<ProbeReservation> reservations = new ArrayList<>();
            try {
                List<RemoteRepository> repositories = repositories(
                        currentProxy(), Set.of(), configuredRepositories, telemetry, reservations);
                sessionTelemetry.register(reservations);
                if (repositories.isEmpty()) {
                    throw new DriverResolutionException("没有可用的 Maven 仓库");
                }
                // The root enters with runtime scope. The classpath filter keeps the compile- and
                // runtime-scoped nodes, and the session selector has already dropped test and
                // provided scopes.
                CollectRequest collect = new CollectRequest(
                        new Dependency(root.toArtifact(), "runtime"), repositories);
                DependencyRequest request = new DependencyRequest(
                        collect, DependencyFilterUtils.classpathFilter("runtime"));
                DependencyResult dependencyResult = system.resolveDependencies(session, request);
                // Checked once more after resolution, so that a cancellation requested during the
                // last download stops the call before files are copied.
                checkCanceled(taskListener);
                ResolutionResult result = stageRelease(root, dependencyResult.getArtifactResults(),
                        staging, attempts, telemetry.transferredBytes());
                telemetry.resolved(result);
                return result;
            } finally {
                sessionTelemetry.settle(reservations);
            }
        } catch (CancellationException e) {
            deleteStaging(staging);
            throw e;
        } catch (DriverResolutionException e) {
            deleteStaging(staging);
            throw e;
        } catch (Exception e) {
            deleteStaging(staging);
            if ((taskListener != null && taskListener.isCancellationRequested())
                    || hasCause(e, TransferCancelledException.class)) {
                throw new CancellationException("驱动下载已取消");
            }
            throw new DriverResolutionException("Maven Resolver 解析失败: "
                    + DriverTelemetrySanitizer.safeMessage(rootMessage(e)), e);
        } finally {
            system.shutdown();
        }
    }
    /**
     * Creates the local repository directory if it is missing, and attaches the telemetry as both
     * the repository listener and the transfer listener. Both resolve methods rely on the policies
     * set here.
     */
    private DefaultRepositorySystemSession newSession(RepositorySystem system,
                                                      SessionTelemetry telemetry,
                                                      Path localRepository) {
        DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
        try {
            Files.createDirectories(localRepository);
        } catch (IOException e) {
            throw new DriverResolutionException("无法创建私有 Maven 本地仓库", e);
        }
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(
                session, new LocalRepository(localRepository.toFile())));
        session.setRepositoryListener(telemetry);
        session.setTransferListener(telemetry);
        // Drops test- and provided-scoped dependencies and optional dependencies of dependencies,
        // and honours exclusions declared in POMs.
        session.setDependencySelector(new AndDependencySelector(
                new ScopeDependencySelector("test", "provided"),
                new OptionalDependencySelector(), new ExclusionDependencySelector()));
        // Repositories declared inside downloaded POMs are ignored, so only the repositories built
        // by repositories() are contacted.
        session.setIgnoreArtifactDescriptorRepositories(true);
        // A checksum mismatch reported by the repository fails the transfer instead of only
        // producing a warning.
        session.setChecksumPolicy("fail");
        session.setUpdatePolicy("never");
        // Math.toIntExact throws ArithmeticException for a timeout longer than Integer.MAX_VALUE
        // milliseconds, which is about 24.8 days. In both resolve methods that exception lands in
        // the generic catch.
        session.setConfigProperty("aether.connector.connectTimeout",
                Math.toIntExact(settings.connectTimeout().toMillis()));
        session.setConfigProperty("aether.connector.requestTimeout",
                Math.toIntExact(settings.requestTimeout().toMillis()));
        return session;
    }

    /**
     * Returns null when there is no configuration, no mode, or DIRECT mode. MANUAL mode uses the
     * manual settings with optional credentials. Any other mode uses the detected system proxy,
     * and returns null if none was detected. A SOCKS type, a blank host or a port below 1 is
     * rejected rather than resolving without a proxy. Every accepted proxy is built with type
     * "http".
     */
    private Proxy currentProxy() {
        NetworkProxyConfigDTO config = proxyConfigService.getProxyConfig();
        SystemProxyInfo effective = proxyConfigService.getEffectiveProxy();
        if (config == null || config.getMode() == null
                || config.getMode() == NetworkProxyConfigDTO.ProxyMode.DIRECT) {
            return null;
        }
        Authentication authentication = null;
        String type;
        String host;
        Integer port;
        if (config.getMode() == NetworkProxyConfigDTO.ProxyMode.MANUAL) {
            NetworkProxyConfigDTO.ManualProxyConfig manual = config.getManual();
            if (manual == null) {
                throw new DriverResolutionException("MANUAL 代理缺少配置");
            }
            type = manual.getType();
            host = manual.getHost();
            port = manual.getPort();
            // Credentials are attached only when a username is present. A null password becomes
            // the empty string.
            if (manual.getUsername() != null && !manual.getUsername().isBlank()) {
                authentication = new AuthenticationBuilder()
                        .addUsername(manual.getUsername())
                        .addPassword(manual.getPassword() == null ? "" : manual.getPassword())
                        .build();
            }
        } else {
            if (effective == null || !effective.isDetected()) {
                return null;
            }
            type = effective.getType();
            host = effective.getHost();
            port = effective.getPort();
        }
        if (type != null && type.toUpperCase(Locale.ROOT).startsWith("SOCKS")) {
            throw new DriverResolutionException("不支持 SOCKS 代理，已阻止静默直连");
        }
        if (host == null || host.isBlank() || port == null || port < 1) {
            throw new DriverResolutionException("代理主机或端口无效");
        }
        return new Proxy("http", host, port, authentication);
    }

    /**
     * The order of this list is the order handed to the resolver. With the config service, its
     * resolved repositories are used in its order. Otherwise the list is cnb-curated (only when
     * cnbUrl is set), then aliyun-public, then maven-central.
     */
    List<RepositorySpec> repositorySpecs() {
        if (downloadConfigService != null) {
            return downloadConfigService.resolvedRepositories().stream()
                    .map(repository -> new RepositorySpec(repository.id(), repository.url()))
                    .toList();
        }
        List<RepositorySpec> specs = new ArrayList<>();
        if (settings.cnbUrl() != null && !settings.cnbUrl().isBlank()) {
            specs.add(new RepositorySpec("cnb-curated", settings.cnbUrl()));
        }
        specs.add(new RepositorySpec("aliyun-public", settings.aliyunUrl()));
        specs.add(new RepositorySpec("maven-central", settings.centralUrl()));
        return List.copyOf(specs);
    }

    /**
     * Restricts the list to the cnb-curated entry when any locked artifact is VENDOR_DIRECT. It
     * fails if that entry is missing or has a blank URL, instead of falling back to the public
     * mirrors.
     */
    private List<RepositorySpec> repositorySpecs(ArtifactSet lockedSet) {
        List<RepositorySpec> configured = repositorySpecs();
        boolean vendorDirect = lockedSet.artifacts().stream().anyMatch(artifact ->
                artifact.effectiveSourceType() == ArtifactSourceType.VENDOR_DIRECT);
        if (!vendorDirect) {
            return configured;
        }
        List<RepositorySpec> cnbCurated = configured.stream()
                .filter(spec -> "cnb-curated".equals(spec.id()))
                .filter(spec -> spec.url() != null && !spec.url().isBlank())
                .toList();
        if (cnbCurated.isEmpty()) {
            throw new DriverResolutionException("VENDOR_DIRECT 驱动缺少 cnb-curated 仓库配置");
        }
        return cnbCurated;
    }

    /**
     * Builds the remote repositories for one round. Quarantined ids and blank URLs are skipped,
     * and an invalid URL throws and ends the call. A repository whose circuit is open is logged as
     * a circuit-open attempt and skipped. For each granted permit, a reservation is added to the
     * caller's list before the repository is built, so the caller can settle it.
     */
    private List<RemoteRepository> repositories(Proxy proxy,
                                                Set<String> integrityQuarantine,
                                                List<RepositorySpec> configuredRepositories,
                                                TelemetryTracker telemetry,
                                                List<ProbeReservation> probeReservations) {
        List<RemoteRepository> result = new ArrayList<>();
        // Releases are enabled and snapshots disabled, both with update policy never and checksum
        // policy fail, matching the session-wide settings.
        RepositoryPolicy releases = new RepositoryPolicy(true, "never", "fail");
        RepositoryPolicy snapshots = new RepositoryPolicy(false, "never", "fail");
        for (RepositorySpec spec : configuredRepositories) {
            if (integrityQuarantine.contains(spec.id())
                    || spec.url() == null || spec.url().isBlank()) {
                continue;
            }
            URI uri = validateRepositoryUri(spec);
            RepositoryCircuitBreaker.Permit permit = circuitBreaker.acquire(spec.id(), uri);
            if (!permit.acquired()) {
                telemetry.recordAttempt(new RepositoryAttempt(spec.id(),
                        DriverTelemetrySanitizer.safeOrigin(uri.toASCIIString()),
                        "circuit-open", 0L, false, "Repository circuit is open"));
                continue;
            }
            probeReservations.add(new ProbeReservation(spec.id(), uri, permit));
            RemoteRepository.Builder builder = new RemoteRepository.Builder(
                    spec.id(), "default", uri.toASCIIString())
                    .setReleasePolicy(releases).setSnapshotPolicy(snapshots);
            if (proxy != null) {
                builder.setProxy(proxy);
            }
            result.add(builder.build());
        }
        return result;
    }

    /**
     * Accepts only http or https URLs that have a host and no user info, query or fragment. Plain
     * http is further limited to loopback hosts. For example, http to localhost with any port and
     * path passes, while http to any other host fails with the HTTPS message.
     */
    private static URI validateRepositoryUri(RepositorySpec spec) {
        URI uri;
        try {
            uri = URI.create(spec.url());
        } catch (IllegalArgumentException e) {
            throw new DriverResolutionException("Maven 仓库 URL 配置无效: " + spec.id());
        }
        String scheme = uri.getScheme() == null
                ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ((!"https".equals(scheme) && !"http".equals(scheme))
                || uri.getHost() == null || uri.getHost().isBlank()
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
            throw new DriverResolutionException("Maven 仓库 URL 配置无效: " + spec.id());
        }
        if ("http".equals(scheme) && !isLoopbackHost(uri.getHost())) {
            throw new DriverResolutionException("Maven 仓库必须使用 HTTPS: " + spec.id());
        }
        return uri;
    }

    /**
     * URI.getHost returns an IPv6 literal inside brackets, so the brackets are stripped before
     * comparing. The accepted forms are localhost, ::1 and any host starting with 127.
     */
    private static boolean isLoopbackHost(String host) {
        String normalized = host.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return "localhost".equals(normalized)
                || "::1".equals(normalized)
                || normalized.startsWith("127.");
    }

    /**
     * Matches resolver results to the lock by normalizedKey. An unresolved result, or a key set
     * that differs from the lock, throws DriverResolutionException, which does not retry. A size
     * or SHA-256 mismatch throws the checked IntegrityFailure, which the retry loop handles.
     * Artifacts are staged in lock order and returned sorted by canonical coordinate.
     */
    private ResolutionResult stageAndVerifyLock(ArtifactSet lockedSet,
                                                List<ArtifactResult> artifactResults,
                                                Path staging,
                                                List<RepositoryAttempt> attempts,
                                                long transferredBytes) throws Exception {
        Map<String, LockedArtifact> expected = new LinkedHashMap<>();
        lockedSet.artifacts().forEach(lock -> expected.put(lock.gavec().normalizedKey(), lock));

        Map<String, ArtifactResult> actual = new LinkedHashMap<>();
        for (ArtifactResult result : artifactResults) {
            if (result.isResolved() && result.getArtifact() != null
                    && result.getArtifact().getFile() != null) {
                Gavec gavec = Gavec.from(result.getArtifact());
                // If two results share a key, the later one replaces the earlier one in this map.
                actual.put(gavec.normalizedKey(), result);
                continue;
            }
            throw new DriverResolutionException("必要依赖解析失败: " + result);
        }
        if (!actual.keySet().equals(expected.keySet())) {
            List<String> extra = actual.keySet().stream()
                    .filter(key -> !expected.containsKey(key)).toList();
            List<String> missing = expected.keySet().stream()
                    .filter(key -> !actual.containsKey(key)).toList();
            throw new DriverResolutionException("驱动依赖锁不一致，extra=" + extra
                    + ", missing=" + missing);
        }
        List<ResolvedArtifact> resolved = new ArrayList<>();
        Path rootPath = null;
        for (LockedArtifact lock : lockedSet.artifacts()) {
            ArtifactResult result = actual.get(lock.gavec().normalizedKey());
            Path downloaded = result.getArtifact().getFile().toPath();
            long size = Files.size(downloaded);
            String sha256 = sha256(downloaded);
            // The size is compared before the hash, so a truncated file reports a size failure.
            // The lock's sha256 must be lowercase hex, because it is compared with equals against
            // HexFormat output.
            if (size != lock.size()) {
                throw new IntegrityFailure("驱动依赖 size 校验失败: "
                        + lock.gavec().canonical(), lock, result, downloaded);
            }
            if (!sha256.equals(lock.sha256())) {
                throw new IntegrityFailure("驱动依赖 SHA-256 校验失败: "
                        + lock.gavec().canonical(), lock, result, downloaded);
            }
            Path target = stagedPath(staging, lock.gavec());
            Files.createDirectories(target.getParent());
            Files.copy(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
            String source = result.getRepository() instanceof RemoteRepository remote
                    ? DriverTelemetrySanitizer.safeOrigin(remote.getUrl())
                    : "repository-v1-cache";
            resolved.add(new ResolvedArtifact(lock.gavec(), target, size, sha256, source));
            // The root path is taken from the lock entry whose key equals lockedSet.root(). If the
            // root is not among the locked artifacts, the check below fails.
            if (lock.gavec().normalizedKey().equals(lockedSet.root().normalizedKey())) {
                rootPath = target;
            }
        }
        if (rootPath == null) {
            throw new DriverResolutionException("锁定 root artifact 未解析");
        }
        resolved.sort(Comparator.comparing(item -> item.gavec().canonical()));
        return new ResolutionResult(rootPath, List.copyOf(resolved), List.copyOf(attempts),
                transferredBytes);
    }

    /**
     * Unlike stageAndVerifyLock, nothing is compared against expected values. Each result must be
     * resolved, use a fixed version and be unique by key. Each file must exist and be non-empty,
     * and its size and SHA-256 are computed from the downloaded file itself.
     */
    private ResolutionResult stageRelease(Gavec root, List<ArtifactResult> artifactResults,
                                          Path staging, List<RepositoryAttempt> attempts,
                                          long transferredBytes) throws Exception {
        Map<String, ArtifactResult> unique = new LinkedHashMap<>();
        for (ArtifactResult result : artifactResults) {
            if (result.isResolved() && result.getArtifact() != null
                    && result.getArtifact().getFile() != null) {
                Gavec gavec = Gavec.from(result.getArtifact());
                validateFixedVersion(gavec);
                ArtifactResult previous = unique.putIfAbsent(gavec.normalizedKey(), result);
                if (previous != null) {
                    throw new DriverResolutionException("存在重复 Maven 依赖: "
                            + gavec.canonical());
                }
            } else {
                throw new DriverResolutionException("必要依赖解析失败: " + result);
            }
        }
        // Checks that the root is present before anything is copied. The rootPath check after the
        // loop then confirms that the root was staged.
        ArtifactResult rootResult = unique.get(root.normalizedKey());
        if (rootResult == null) {
            throw new DriverResolutionException("Maven root artifact 未解析");
        }
        List<ResolvedArtifact> resolved = new ArrayList<>();
        Path rootPath = null;
        for (ArtifactResult result : unique.values()) {
            Gavec gavec = Gavec.from(result.getArtifact());
            Path downloaded = result.getArtifact().getFile().toPath();
            if (!Files.isRegularFile(downloaded) || Files.size(downloaded) == 0) {
                throw new DriverResolutionException("必要依赖为空或不存在: " + gavec.canonical());
            }
            Path target = stagedPath(staging, gavec);
            Files.createDirectories(target.getParent());
            Files.copy(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
            String source = result.getRepository() instanceof RemoteRepository remote
                    ? DriverTelemetrySanitizer.safeOrigin(remote.getUrl()) : "repository-v1-cache";
            ResolvedArtifact artifact = new ResolvedArtifact(
                    gavec, target, Files.size(downloaded), sha256(downloaded), source);
            resolved.add(artifact);
            if (gavec.normalizedKey().equals(root.normalizedKey())) {
                rootPath = target;
            }
        }
        if (rootPath == null) {
            throw new DriverResolutionException("Maven root artifact 未暂存");
        }
        resolved.sort(Comparator.comparing(item -> item.gavec().canonical()));
        return new ResolutionResult(rootPath, List.copyOf(resolved), List.copyOf(attempts),
                transferredBytes);
    }

    /**
     * Deletes a mismatched artifact, its POM, their .sha1, .md5 and .lastUpdated files, and
     * _remote.repositories from the standard layout directory. For example, org.example:drv:1.0
     * maps to org/example/drv/1.0 under the repository. Nothing is deleted unless that directory
     * lies inside the repository after normalization and the downloaded file lies inside that
     * directory.
     */
    private static void deleteBadLocalCache(Path localRepository, Gavec gavec, Path downloaded) {
        Path repository = localRepository.toAbsolutePath().normalize();
        Path versionDirectory = repository
                .resolve(gavec.groupId().replace('.', '/'))
                .resolve(gavec.artifactId())
                .resolve(gavec.version())
                .normalize();
        Path artifact = versionDirectory.resolve(artifactFileName(gavec));
        Path pom = versionDirectory.resolve(gavec.artifactId() + "-" + gavec.version() + ".pom");
        Path normalizedDownloaded = downloaded.toAbsolutePath().normalize();
        if (!versionDirectory.startsWith(repository)
                || !normalizedDownloaded.startsWith(versionDirectory)) {
            return;
        }
        for (Path candidate : List.of(
                normalizedDownloaded,
                artifact, Path.of(artifact + ".sha1"), Path.of(artifact + ".md5"),
                Path.of(artifact + ".lastUpdated"),
                pom, Path.of(pom + ".sha1"), Path.of(pom + ".md5"),
                Path.of(pom + ".lastUpdated"),
                versionDirectory.resolve("_remote.repositories"))) {
            // A file that cannot be deleted is left in place. The remaining candidates are still
            // attempted.
            try {
                Files.deleteIfExists(candidate);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Uses the Maven repository layout inside staging. For example, org.example:drv:1.0 as a jar
     * stages to org/example/drv/1.0/drv-1.0.jar.
     */
    private static Path stagedPath(Path staging, Gavec gavec) {
        return staging.resolve(gavec.groupId().replace('.', '/'))
                .resolve(gavec.artifactId()).resolve(gavec.version())
                .resolve(artifactFileName(gavec));
    }

    /**
     * A blank classifier is omitted, so only a non-blank one is joined with a hyphen. For example,
     * classifier natives gives drv-1.0-natives.jar. classifier() must be non-null here.
     */
    private static String artifactFileName(Gavec gavec) {
        String suffix = gavec.classifier().isBlank() ? "" : "-" + gavec.classifier();
        return gavec.artifactId() + "-" + gavec.version() + suffix + "." + gavec.extension();
    }

    private static void validateFixedVersions(ArtifactSet set) {
        for (LockedArtifact artifact : set.artifacts()) {
            validateFixedVersion(artifact.gavec());
        }
    }

    /**
     * Coordinates need non-blank groupId, artifactId and extension. The version is checked for
     * null and blank before the pattern runs, and LATEST and RELEASE are rejected in any letter
     * case.
     */
    private static void validateFixedVersion(Gavec gavec) {
        if (gavec == null || gavec.groupId() == null || gavec.groupId().isBlank()
                || gavec.artifactId() == null || gavec.artifactId().isBlank()
                || gavec.extension() == null || gavec.extension().isBlank()) {
            throw new DriverResolutionException("Maven 坐标字段不能为空");
        }
        String version = gavec.version();
        if (version == null || version.isBlank()
                || FORBIDDEN_VERSION.matcher(version).matches()
                || "LATEST".equalsIgnoreCase(version) || "RELEASE".equalsIgnoreCase(version)) {
            throw new DriverResolutionException("不允许动态 Maven 版本: " + version);
        }
    }

    /**
     * Honours both the listener's request and the thread's interrupt flag. Checking the flag does
     * not clear it.
     */
    private static void checkCanceled(DriverDownloadTaskProgressListener taskListener) {
        if ((taskListener != null && taskListener.isCancellationRequested())
                || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("驱动下载已取消");
        }
    }

    /**
     * Streams the file through the digest in 8 KiB chunks, so large artifacts are never loaded
     * whole into memory. The result is a lowercase hex string.
     */
    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Reverse path order places children before their parents, so each directory is already empty
     * when it is deleted. I/O errors are swallowed, so cleanup inside a catch block cannot replace
     * the exception being rethrown.
     */
    private static void deleteStaging(Path staging) {
        if (!Files.exists(staging)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(staging)) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Removes the directory only if listing shows no entries at all. A missing path or a
     * non-directory is left alone.
     */
    private static void deleteIfEmpty(Path directory) {
        if (directory == null || !Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> entries = Files.list(directory)) {
            if (entries.findAny().isEmpty()) {
                Files.deleteIfExists(directory);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Follows getCause to the deepest throwable and stops if an exception is its own cause. If
     * that deepest throwable has no message, the simple class name of the outermost throwable is
     * returned instead. For example, a wrapper around an IOException with message "Connection
     * reset" yields "Connection reset".
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current != null && current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current == null || current.getMessage() == null
                ? throwable == null ? null : throwable.getClass().getSimpleName()
                : current.getMessage();
    }

    /**
     * The given throwable itself is checked first, then each cause in turn.
     */
    private static boolean hasCause(Throwable throwable,
                                    Class<? extends Throwable> type) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (type.isInstance(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the default version and range resolvers so that dynamic versions met during dependency
     * collection are rejected as well, not just the root or the locked coordinates checked by
     * validateFixedVersion. Fixed versions pass straight through to the default resolvers.
     */
    private static final class FixedVersionRepositorySystemSupplier
            extends RepositorySystemSupplier {
        @Override
        protected VersionResolver getVersionResolver(MetadataResolver metadataResolver,
                                                     SyncContextFactory syncContextFactory,
                                                     RepositoryEventDispatcher eventDispatcher) {
            VersionResolver delegate = super.getVersionResolver(
                    metadataResolver, syncContextFactory, eventDispatcher);
            return (session, request) -> {
                String version = request.getArtifact().getVersion();
                if (FORBIDDEN_VERSION.matcher(version).matches()
                        || "LATEST".equalsIgnoreCase(version)
                        || "RELEASE".equalsIgnoreCase(version)) {
                    throw new VersionResolutionException(new VersionResult(request),
                            "不允许动态 Maven 版本: " + version);
                }
                return delegate.resolveVersion(session, request);
            };
        }

        @Override
        protected VersionRangeResolver getVersionRangeResolver(MetadataResolver metadataResolver,
                                                               SyncContextFactory syncContextFactory,
                                                               RepositoryEventDispatcher eventDispatcher) {
            VersionRangeResolver delegate = super.getVersionRangeResolver(
                    metadataResolver, syncContextFactory, eventDispatcher);
            return (session, request) -> {
                String version = request.getArtifact().getVersion();
                if (FORBIDDEN_VERSION.matcher(version).matches()
                        || "LATEST".equalsIgnoreCase(version)
                        || "RELEASE".equalsIgnoreCase(version)) {
                    throw new VersionRangeResolutionException(new VersionRangeResult(request),
                            "不允许 Maven 版本范围: " + version);
                }
                return delegate.resolveVersionRange(session, request);
            };
        }
    }

    /**
     * Telemetry state for a single resolve call. The expected totals come from the lock; for
     * example, locked sizes of 1000 and 2500 give expectedBytes 3500, and Math.addExact throws on
     * overflow. The constructor emits an initial snapshot before any transfer takes place.
     */
    private static final class TelemetryTracker {
        private final DriverDownloadTaskProgressListener taskListener;
        private final Long expectedBytes;
        private final Map<String, String> expectedSha256;
        private final AtomicLong transferredBytes = new AtomicLong();
        private final List<RepositoryAttempt> attempts;
        private volatile String actualSource;
        private volatile Map<String, String> actualSha256;

        private TelemetryTracker(ArtifactSet lockedSet,
                                 DriverDownloadTaskProgressListener taskListener,
                                 List<RepositoryAttempt> attempts) {
            this.taskListener = taskListener;
            this.attempts = attempts;
            if (lockedSet == null) {
                this.expectedBytes = null;
                this.expectedSha256 = null;
            } else {
                long total = 0L;
                Map<String, String> expected = new LinkedHashMap<>();
                for (LockedArtifact artifact : lockedSet.artifacts()) {
                    total = Math.addExact(total, artifact.size());
                    expected.put(artifact.gavec().canonical(), artifact.sha256());
                }
                this.expectedBytes = total;
                this.expectedSha256 = Map.copyOf(expected);
            }
            emit(null);
        }

        /**
         * Zero and negative deltas leave the counter unchanged.
         */
        private long addTransferredBytes(long delta) {
            return delta > 0 ? transferredBytes.addAndGet(delta) : transferredBytes.get();
        }

        private long transferredBytes() {
            return transferredBytes.get();
        }

        private void recordAttempt(RepositoryAttempt attempt) {
            attempts.add(attempt);
            emit(attempt.message());
        }

        /**
         * Takes the root's source from the artifact whose staged path equals rootArtifact. The
         * actual hashes are keyed by canonical coordinate, the same way as the expected hashes.
         */
        private void resolved(ResolutionResult result) {
            ResolvedArtifact root = result.artifacts().stream()
                    .filter(artifact -> artifact.path().equals(result.rootArtifact()))
                    .findFirst().orElse(null);
            this.actualSource = root == null ? null : root.source();
            Map<String, String> hashes = new LinkedHashMap<>();
            result.artifacts().forEach(artifact -> hashes.put(
                    artifact.gavec().canonical(), artifact.sha256()));
            this.actualSha256 = Map.copyOf(hashes);
            emit(null);
        }

        /**
         * Every call rebuilds the whole attempt history, runs each message through the sanitizer
         * and sends the snapshot to the listener. With no listener it does nothing. It is called
         * on every progress event.
         */
        private void emit(String message) {
            if (taskListener == null) {
                return;
            }
            List<DriverDownloadTelemetry.RepositoryAttempt> history = attempts.stream()
                    .map(attempt -> new DriverDownloadTelemetry.RepositoryAttempt(
                            attempt.repositoryId(), attempt.source(), attempt.category(),
                            attempt.bytes(), attempt.success(),
                            DriverTelemetrySanitizer.safeMessage(attempt.message())))
                    .toList();
            taskListener.onTelemetry(new DriverDownloadTelemetry(
                    expectedBytes, expectedSha256, transferredBytes.get(),
                    history, actualSource, actualSha256, null, DriverTelemetrySanitizer.safeMessage(
                            message)));
        }
    }

    /**
     * Per-round listener that connects Resolver transfer events to cancellation, progress
     * reporting, the attempt log and the circuit-breaker reservations. The reservations are keyed
     * by the same identity that the breaker computes from the repository id and URI.
     */
    private static final class SessionTelemetry extends AbstractRepositoryListener
            implements TransferListener {
        private final DriverDownloadTaskProgressListener taskListener;
        private final RepositoryCircuitBreaker circuitBreaker;
        private final TelemetryTracker telemetry;
        private final Map<RepositoryCircuitBreaker.RepositoryIdentity, ReservationState> reservations
                = new ConcurrentHashMap<>();

        private SessionTelemetry(DriverDownloadTaskProgressListener taskListener,
                                 RepositoryCircuitBreaker circuitBreaker,
                                 TelemetryTracker telemetry) {
            this.taskListener = taskListener;
            this.circuitBreaker = circuitBreaker;
            this.telemetry = telemetry;
        }

        private void register(List<ProbeReservation> acquired) {
            for (ProbeReservation reservation : acquired) {
                reservations.put(RepositoryCircuitBreaker.identity(
                        reservation.repositoryId(), reservation.uri()),
                        new ReservationState(reservation));
            }
        }

        /**
         * A reservation that recorded an outcome reports success or failure to the breaker. A
         * reservation with no outcome, because no transfer touched that repository or no state was
         * registered, just has its permit released.
         */
        private void settle(List<ProbeReservation> acquired) {
            for (ProbeReservation reservation : acquired) {
                ReservationState state = reservations.get(RepositoryCircuitBreaker.identity(
                        reservation.repositoryId(), reservation.uri()));
                if (state == null || !state.settle(circuitBreaker)) {
                    circuitBreaker.release(reservation.repositoryId(),
                            reservation.uri(), reservation.permit());
                }
            }
        }

        @Override
        public void transferInitiated(TransferEvent event)
                throws TransferCancelledException {
            checkCanceled();
            notifyProgress(event.getResource().getResourceName());
        }

        @Override
        public void transferStarted(TransferEvent event) throws TransferCancelledException {
            checkCanceled();
        }

        @Override
        public void transferProgressed(TransferEvent event) throws TransferCancelledException {
            checkCanceled();
            // getDataLength is the size of the chunk in this event. The sum therefore covers every
            // transfer in every round of the call.
            telemetry.addTransferredBytes(event.getDataLength());
            notifyProgress(event.getResource().getResourceName());
        }

        /**
         * An integrity category has the highest priority, so one corrupted transfer outweighs any
         * successes from the same repository in this round.
         */
        @Override
        public void transferCorrupted(TransferEvent event) {
            URI uri = repositoryUri(event);
            RepositoryCircuitBreaker.FailureCategory category =
                    RepositoryCircuitBreaker.FailureCategory.INTEGRITY;
            recordOutcome(event.getResource().getRepositoryId(), uri, category, false);
            telemetry.recordAttempt(new RepositoryAttempt(event.getResource().getRepositoryId(),
                    DriverTelemetrySanitizer.safeOrigin(uri.toASCIIString()),
                    "integrity", event.getTransferredBytes(), false,
                    DriverTelemetrySanitizer.safeMessage(rootMessage(event.getException()))));
        }

        @Override
        public void transferSucceeded(TransferEvent event) {
            URI uri = repositoryUri(event);
            recordOutcome(event.getResource().getRepositoryId(), uri, null, true);
            telemetry.recordAttempt(new RepositoryAttempt(event.getResource().getRepositoryId(),
                    DriverTelemetrySanitizer.safeOrigin(uri.toASCIIString()),
                    "success", event.getTransferredBytes(), true, null));
        }

        @Override
        public void transferFailed(TransferEvent event) {
            // A missing artifact counts as MISS. Other failures are classified from the HTTP
            // status found in the cause chain, or from 0 when there is none.
            URI uri = repositoryUri(event);
            RepositoryCircuitBreaker.FailureCategory category =
                    event.getException() instanceof ArtifactNotFoundException
                            ? RepositoryCircuitBreaker.FailureCategory.MISS
                            : RepositoryCircuitBreaker.classify(httpStatus(event.getException()),
                            event.getException());
            recordOutcome(event.getResource().getRepositoryId(), uri, category, false);
            telemetry.recordAttempt(new RepositoryAttempt(event.getResource().getRepositoryId(),
                    DriverTelemetrySanitizer.safeOrigin(uri.toASCIIString()),
                    category.name().toLowerCase(Locale.ROOT), event.getTransferredBytes(), false,
                    DriverTelemetrySanitizer.safeMessage(rootMessage(event.getException()))));
        }

        /**
         * Events for an id and URI pair with no registered reservation are ignored.
         */
        private void recordOutcome(String repositoryId, URI uri,
                                   RepositoryCircuitBreaker.FailureCategory category,
                                   boolean success) {
            ReservationState state = reservations.get(RepositoryCircuitBreaker.identity(
                    repositoryId, uri));
            if (state != null) {
                state.record(category, success);
            }
        }

        private void notifyProgress(String resource) {
            if (taskListener != null) {
                // Only the last path segment of the resource name appears in the stage text.
                taskListener.onStage("DOWNLOADING", "正在下载 "
                        + Path.of(resource).getFileName(), true, telemetry.transferredBytes(), null);
            }
            telemetry.emit(null);
        }

        private void checkCanceled() throws TransferCancelledException {
            if ((taskListener != null && taskListener.isCancellationRequested())
                    || Thread.currentThread().isInterrupted()) {
                throw new TransferCancelledException("驱动下载已取消");
            }
        }

        /**
         * Rebuilds the URI through the same validation used when the reservation was created, so
         * the identity lookups match.
         */
        private static URI repositoryUri(TransferEvent event) {
            return validateRepositoryUri(new RepositorySpec(
                    event.getResource().getRepositoryId(),
                    event.getResource().getRepositoryUrl()));
        }

        /**
         * Reflectively calls a public no-argument getStatusCode on each throwable in the chain,
         * and returns the first Integer it gets. For example, a cause returning 503 yields 503.
         * Returns 0 when no throwable offers the method.
         */
        private static int httpStatus(Throwable throwable) {
            for (Throwable current = throwable; current != null; current = current.getCause()) {
                try {
                    Object status = current.getClass().getMethod("getStatusCode").invoke(current);
                    if (status instanceof Integer value) {
                        return value;
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
            return 0;
        }
    }

    /**
     * Keeps the most significant outcome among all transfers to one repository in one round.
     * Priority 0 means nothing was recorded. The methods are synchronized because transfer
     * callbacks can arrive from several threads.
     */
    private static final class ReservationState {
        private final ProbeReservation reservation;
        private RepositoryCircuitBreaker.FailureCategory category;
        private boolean success;
        private int priority;

        private ReservationState(ProbeReservation reservation) {
            this.reservation = reservation;
        }

        /**
         * Only a strictly higher priority replaces the stored outcome, so among equal outcomes the
         * first one is kept. For example, a success (3) followed by a MISS (2) stays a success,
         * but a later TRANSIENT (4) replaces it.
         */
        private synchronized void record(RepositoryCircuitBreaker.FailureCategory candidateCategory,
                                         boolean candidateSuccess) {
            int candidatePriority = priority(candidateCategory, candidateSuccess);
            if (candidatePriority > priority) {
                this.category = candidateCategory;
                this.success = candidateSuccess;
                this.priority = candidatePriority;
            }
        }

        /**
         * Returns false when no outcome was recorded; the caller then releases the permit instead.
         */
        private synchronized boolean settle(RepositoryCircuitBreaker circuitBreaker) {
            if (priority == 0) {
                return false;
            }
            if (success) {
                circuitBreaker.recordSuccess(reservation.repositoryId(), reservation.uri(),
                        reservation.permit());
            } else {
                circuitBreaker.recordFailure(reservation.repositoryId(), reservation.uri(),
                        reservation.permit(), category);
            }
            return true;
        }

        /**
         * The ranking is INTEGRITY 6, CONFIGURATION 5, TRANSIENT 4, success 3, MISS 2, and any
         * other failure 1. Categories are checked before success, and a success arrives with a
         * null category.
         */
        private static int priority(RepositoryCircuitBreaker.FailureCategory category,
                                    boolean success) {
            if (category == RepositoryCircuitBreaker.FailureCategory.INTEGRITY) {
                return 6;
            }
            if (category == RepositoryCircuitBreaker.FailureCategory.CONFIGURATION) {
                return 5;
            }
            if (category == RepositoryCircuitBreaker.FailureCategory.TRANSIENT) {
                return 4;
            }
            if (success) {
                return 3;
            }
            if (category == RepositoryCircuitBreaker.FailureCategory.MISS) {
                return 2;
            }
            return 1;
        }
    }

    /**
     * A checked exception, so that only a size or hash mismatch against the lock reaches the retry
     * handling in resolve. It carries the lock entry, the resolver result and the downloaded file,
     * which that handling uses for quarantine and cache deletion.
     */
    private static final class IntegrityFailure extends Exception {
        private final LockedArtifact lock;
        private final ArtifactResult result;
        private final Path downloaded;

        private IntegrityFailure(String message, LockedArtifact lock, ArtifactResult result,
                                 Path downloaded) {
            super(message);
            this.lock = lock;
            this.result = result;
            this.downloaded = downloaded;
        }

        private LockedArtifact lock() {
            return lock;
        }

        private ArtifactResult result() {
            return result;
        }

        private Path downloaded() {
            return downloaded;
        }
    }

    /**
     * A circuit-breaker permit held for one repository during one round. settle either records an
     * outcome for it or releases it.
     */
    private record ProbeReservation(String repositoryId, URI uri,
                                    RepositoryCircuitBreaker.Permit permit) {
    }

    /**
     * id is used both as the Resolver repository id and as part of the circuit-breaker identity
     * key.
     */
    record RepositorySpec(String id, String url) {
    }
}
