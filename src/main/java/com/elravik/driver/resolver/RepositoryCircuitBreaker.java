/*
 * Tracks the health of each repository in memory and decides whether a request may go to it.
 * acquire hands out a Permit. recordSuccess and recordFailure change state only for a permit from
 * the current epoch, and release gives back an unused half-open probe without reporting an
 * outcome. classify maps an HTTP status or an exception to a failure category. Each repository
 * identity has one Entry, guarded by its own monitor, and the epoch stamped into every permit
 * makes outcomes from before the last state change be ignored.
 */
package com.elravik.driver.resolver;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * In-memory circuit breaker per repository.
 *
 * State updates use short monitor sections, and no breaker method logs
 * URLs or exception text.
 */
@Component
public class RepositoryCircuitBreaker {

    public enum FailureCategory {
        MISS,
        TRANSIENT,
        CONFIGURATION,
        INTEGRITY,
        OTHER
    }

    public enum State {
        CLOSED,
        OPEN,
        HALF_OPEN
    }

    private final int failureThreshold;
    private final Duration openDuration;
    private final Clock clock;
    /**
     * Entries are only added, and only by acquire; the report methods ignore an identity that was
     * never acquired.
     */
    private final Map<RepositoryIdentity, Entry> entries = new ConcurrentHashMap<>();

    @Autowired
    public RepositoryCircuitBreaker(
            @Value("${app.drivers.breaker.failure-threshold:3}")
            int failureThreshold,
            @Value("${app.drivers.breaker.open-duration:60s}")
            Duration openDuration) {
        this(failureThreshold, openDuration, Clock.systemUTC());
    }

    public RepositoryCircuitBreaker(int failureThreshold, Duration openDuration,
                                    Clock clock) {
        // The threshold must be at least 1 and the open duration strictly positive; the Spring
        // constructor defaults them to 3 and 60 seconds.
        if (failureThreshold < 1 || openDuration == null
                || openDuration.isNegative() || openDuration.isZero()) {
            throw new IllegalArgumentException("非法 repository circuit breaker 配置");
        }
        this.failureThreshold = failureThreshold;
        this.openDuration = openDuration;
        this.clock = clock;
    }

    public Permit acquire(String repositoryId, URI repositoryUri) {
        Entry entry = entries.computeIfAbsent(
                identity(repositoryId, repositoryUri), ignored -> new Entry());
        synchronized (entry) {
            // While the breaker is closed, every caller gets a permit with a fresh token and the
            // current epoch.
            if (entry.state == State.CLOSED) {
                return new Permit(true, false,
                        ++entry.nextPermitToken, entry.epoch);
            }
            Instant now = clock.instant();
            if (entry.state == State.OPEN && now.isBefore(entry.openUntil)) {
                return Permit.REJECTED;
            }
            // Once openUntil has passed, the first caller moves the entry to HALF_OPEN. The epoch
            // is kept, so the probe shares the epoch set by open.
            if (entry.state == State.OPEN) {
                entry.state = State.HALF_OPEN;
                entry.halfOpenProbeToken = 0L;
            }
            // A non-zero probe token means one probe is already in flight, so every other caller
            // is rejected until that probe is resolved or released.
            if (entry.halfOpenProbeToken != 0L) {
                return Permit.REJECTED;
            }
            // Tokens are pre-incremented from 0, so 0 never names a real probe and serves as the
            // "no probe" marker.
            entry.halfOpenProbeToken = ++entry.nextPermitToken;
            return new Permit(true, true,
                    entry.halfOpenProbeToken, entry.epoch);
        }
    }

    public void release(String repositoryId, URI repositoryUri, Permit permit) {
        // Only a half-open probe reserves anything. A probe whose outcome was already recorded no
        // longer owns the slot, so releasing it does nothing.
        if (permit == null || !permit.halfOpenProbe()) {
            return;
        }
        Entry entry = entries.get(identity(repositoryId, repositoryUri));
        if (entry == null) {
            return;
        }
        synchronized (entry) {
            if (ownsHalfOpenProbe(entry, permit)) {
                entry.halfOpenProbeToken = 0L;
            }
        }
    }

    public void recordSuccess(String repositoryId, URI repositoryUri, Permit permit) {
        Entry entry = entries.get(identity(repositoryId, repositoryUri));
        if (entry == null || permit == null) {
            return;
        }
        synchronized (entry) {
            // A stale permit, or a closed-era permit arriving while another caller holds the
            // probe, cannot change the state.
            if (!ownsCurrentEpoch(entry, permit)
                    || (entry.state == State.HALF_OPEN
                    && !ownsHalfOpenProbe(entry, permit))) {
                return;
            }
            boolean wasHalfOpen = entry.state == State.HALF_OPEN;
            entry.state = State.CLOSED;
            entry.consecutiveFailures = 0;
            entry.openUntil = null;
            entry.halfOpenProbeToken = 0L;
            entry.lastFailureCategory = null;
            // A half-open success bumps the epoch, so the probe permit becomes stale. A success
            // while closed keeps the epoch, so other in-flight closed permits still count.
            if (wasHalfOpen) {
                entry.epoch++;
            }
        }
    }

    public void recordFailure(String repositoryId, URI repositoryUri,
                              Permit permit, FailureCategory category) {
        Entry entry = entries.get(identity(repositoryId, repositoryUri));
        if (entry == null || permit == null) {
            return;
        }
        synchronized (entry) {
            if (!ownsCurrentEpoch(entry, permit)
                    || (entry.state == State.HALF_OPEN
                    && !ownsHalfOpenProbe(entry, permit))) {
                return;
            }
            // Authentication and integrity failures open the breaker at once, regardless of the
            // failure count.
            if (category == FailureCategory.INTEGRITY
                    || category == FailureCategory.CONFIGURATION) {
                open(entry, category);
                return;
            }
            // 未命中（404）不计入连续失败。
            if (category == FailureCategory.MISS) {
                // A 404 shows the repository answers, so the failure run resets, and a probe that
                // gets a 404 closes the breaker as a success would.
                entry.lastFailureCategory = category;
                entry.consecutiveFailures = 0;
                if (entry.state == State.HALF_OPEN) {
                    entry.state = State.CLOSED;
                    entry.openUntil = null;
                    entry.halfOpenProbeToken = 0L;
                    entry.epoch++;
                }
                return;
            }
            // Uncategorised failures neither count nor open the breaker; in half-open state they
            // only free the probe slot, so the next acquire can probe again.
            if (category == FailureCategory.OTHER) {
                if (entry.state == State.HALF_OPEN) {
                    entry.halfOpenProbeToken = 0L;
                }
                return;
            }
            entry.lastFailureCategory = category;
            // Example with a threshold of 3: three TRANSIENT failures on current-epoch permits
            // open the breaker, while in half-open state a single TRANSIENT failure reopens it.
            entry.consecutiveFailures++;
            if (entry.state == State.HALF_OPEN
                    || entry.consecutiveFailures >= failureThreshold) {
                open(entry, category);
            }
        }
    }

    public Snapshot snapshot(String repositoryId, URI repositoryUri) {
        Entry entry = entries.get(identity(repositoryId, repositoryUri));
        if (entry == null) {
            // An identity that was never acquired reports as closed with no failures.
            return new Snapshot(State.CLOSED, 0, null, null, false);
        }
        synchronized (entry) {
            return new Snapshot(entry.state, entry.consecutiveFailures,
                    entry.openUntil, entry.lastFailureCategory,
                    entry.halfOpenProbeToken != 0L);
        }
    }

    public static FailureCategory classify(int statusCode, Throwable error) {
        // Statuses are checked before the exception. 429 and any 5xx count as transient, while
        // statuses such as 400 fall through to the exception heuristics.
        if (statusCode == 404) {
            return FailureCategory.MISS;
        }
        if (statusCode == 401 || statusCode == 403) {
            return FailureCategory.CONFIGURATION;
        }
        if (statusCode == 429 || statusCode >= 500) {
            return FailureCategory.TRANSIENT;
        }
        if (error != null) {
            String name = error.getClass().getName().toLowerCase(Locale.ROOT);
            // String.valueOf turns a null message into "null", so no null check is needed.
            String message = String.valueOf(error.getMessage())
                    .toLowerCase(Locale.ROOT);
            // Example: a SocketTimeoutException has the class name
            // java.net.sockettimeoutexception, which contains "timeout", so it is TRANSIENT when
            // no status rule matched.
            if (name.contains("timeout") || name.contains("unknownhost")
                    || name.contains("connect") || name.contains("ssl")
                    || message.contains("timed out")
                    || message.contains("connection")
                    || message.contains("handshake")) {
                return FailureCategory.TRANSIENT;
            }
        }
        return FailureCategory.OTHER;
    }

    static RepositoryIdentity identity(String repositoryId, URI repositoryUri) {
        // A null URI becomes an empty one, which gives an empty scheme and host, port -1 and path
        // "/".
        URI normalized = repositoryUri == null
                ? URI.create("") : repositoryUri.normalize();
        String scheme = lower(normalized.getScheme());
        String host = lower(normalized.getHost());
        int port = normalized.getPort();
        if (port < 0) {
            port = "https".equals(scheme) ? 443
                    : "http".equals(scheme) ? 80 : -1;
        }
        String path = normalized.getRawPath();
        if (path == null || path.isBlank()) {
            path = "/";
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new RepositoryIdentity(lower(repositoryId == null
                ? "" : repositoryId.trim()), scheme, host, port, path);
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private void open(Entry entry, FailureCategory category) {
        entry.lastFailureCategory = category;
        entry.state = State.OPEN;
        // open always bumps the epoch, so every permit issued before it, including a half-open
        // probe, becomes stale.
        entry.openUntil = clock.instant().plus(openDuration);
        entry.halfOpenProbeToken = 0L;
        entry.epoch++;
    }

    /**
     * Permits are scoped to the breaker epoch that admitted them. A permit
     * from an earlier epoch must not change the state of a later episode.
     */
    private static boolean ownsCurrentEpoch(Entry entry, Permit permit) {
        // The epoch match is the staleness test, and acquired excludes the rejected permit.
        return entry != null && permit != null && permit.acquired()
                && permit.epoch() == entry.epoch;
    }

    private static boolean ownsHalfOpenProbe(Entry entry, Permit permit) {
        return entry.state == State.HALF_OPEN && permit.halfOpenProbe()
                && entry.halfOpenProbeToken != 0L
                && entry.halfOpenProbeToken == permit.token()
                && entry.epoch == permit.epoch();
    }

    public record Permit(boolean acquired, boolean halfOpenProbe,
                         long token, long epoch) {
        private static final Permit REJECTED = new Permit(false, false, 0L, -1L);
    }

    public record Snapshot(State state, int consecutiveFailures,
                           Instant openUntil, FailureCategory lastFailureCategory,
                           boolean halfOpenProbeInFlight) {
    }

    record RepositoryIdentity(String repositoryId, String scheme,
                              String host, int port, String path) {
    }

    private static final class Entry {
        private State state = State.CLOSED;
        private int consecutiveFailures;
        private Instant openUntil;
        private FailureCategory lastFailureCategory;
        private long nextPermitToken;
        /**
         * This is zero when no probe is in flight; otherwise it holds the token of the single
         * outstanding probe.
         */
        private long halfOpenProbeToken;
        /**
         * The epoch starts at 1 and only grows, so it never equals the -1 epoch of a rejected
         * permit.
         */
        private long epoch = 1L;
    }
}
