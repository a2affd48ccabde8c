/*
 * Tracks running SQL executions by execution id so that another thread can cancel their JDBC
 * Statement. register() creates a Registration and puts it in the active map; the runner attaches
 * each Statement as it runs, and close() or unregister() moves the id into a bounded
 * recently-finished map. cancel() and cancelOrRemember() look the id up under lifecycleLock, then
 * cancel through the Registration's own monitor. cancelOrRemember() also remembers unknown ids, so
 * a later register() starts with its cancel flag already set.
 */
package com.elravik.service;

import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlExecutionRegistry {

    private static final Logger log = LoggerFactory.getLogger(SqlExecutionRegistry.class);

    /**
     * Caps pendingCancels: that map keeps insertion order, so putting a 257th entry evicts the
     * oldest remembered cancel.
     */
    private static final int MAX_PENDING_CANCELS = 256;
    /**
     * Caps recentlyFinished at 1024 ids; that map uses access order, so a repeated put moves an id
     * to the newest end and the least recently touched id is evicted first.
     */
    private static final int MAX_RECENTLY_FINISHED = 1024;

    /**
     * PENDING means no matching Statement is attached yet, or the id was only remembered; the
     * cancel flag then takes effect on a later attach.
     */
    public enum CancelOutcome {
        CANCELLED,
        ALREADY_FINISHED,
        NOT_FOUND,
        UNSUPPORTED,
        FAILED,
        PENDING
    }

    /**
     * Read without lifecycleLock by the summary, count and isActive methods, so those only see a
     * moment-in-time view.
     */
    private final Map<String, Registration> active = new ConcurrentHashMap<>();
    /**
     * Held by register, unregister and both cancel lookups so that an id is moved between active,
     * pendingCancels and recentlyFinished as one step.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Cancel requests for ids that are not registered yet, stored with the time they were
     * recorded; register consumes an entry and unregister discards it.
     */
    private final Map<String, Long> pendingCancels = Collections.synchronizedMap(new LinkedHashMap<String, Long>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_PENDING_CANCELS;
        }
    });
    /**
     * Finished ids, kept so that a late cancel answers ALREADY_FINISHED instead of NOT_FOUND;
     * registering the same id again removes it.
     */
    private final Map<String, Boolean> recentlyFinished = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > MAX_RECENTLY_FINISHED;
        }
    });

    /**
     * Per-execution handle whose synchronized methods serialise attach, cancel and finish; closing
     * it unregisters the execution, so try-with-resources ends the lifecycle.
     */
    public final class Registration implements AutoCloseable {
        private final String executionId;
        private final Long dataSourceId;
        private final String databaseName;
        private final long startedAt = System.currentTimeMillis();
        /**
         * Volatile so shutdown can read it without the monitor; it is null before the first
         * attach, after detach and after finish.
         */
        private volatile Statement statement;
        /**
         * Never reset once set, so every later attach cancels its new Statement straight away.
         */
        private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
        /**
         * The Statement a cancel was already sent to, paired with cancelOutcome holding that
         * result.
         */
        private Statement cancelIssuedFor;
        private CancelOutcome cancelOutcome;
        /**
         * Once true, attach is ignored and every cancel path answers ALREADY_FINISHED; only
         * markFinished sets it.
         */
        private volatile boolean finished;

        private Registration(String executionId, Long dataSourceId, String databaseName) {
            this.executionId = executionId;
            this.dataSourceId = dataSourceId;
            this.databaseName = databaseName;
        }

        public String executionId() {
            return executionId;
        }

        public long startedAt() {
            return startedAt;
        }

        public boolean isCancelRequested() {
            return cancelRequested.get();
        }

        /**
         * Cancels a Statement at once if a cancel was requested earlier, which covers a cancel
         * that arrived while no Statement was attached. Passing null only clears the slot.
         */
        public synchronized void attach(Statement stmt) {
            if (finished) {
                return;
            }
            this.statement = stmt;
            if (cancelRequested.get() && stmt != null) {
                issueCancel(stmt);
            }
        }

        /**
         * Sets the flag before checking finished, so the request is kept even when it comes too
         * late. With no Statement attached it returns PENDING, and attach applies the cancel
         * later.
         */
        private synchronized CancelOutcome requestCancel() {
            cancelRequested.set(true);
            if (finished) {
                return CancelOutcome.ALREADY_FINISHED;
            }
            Statement current = statement;
            if (current == null) {
                return CancelOutcome.PENDING;
            }
            log.info("[sql-cancel] cancelling executionId={} dataSourceId={} elapsedMs={}",
                    executionId, dataSourceId, System.currentTimeMillis() - startedAt);
            return issueCancel(current);
        }

        /**
         * Sends at most one cancel per Statement: a repeat call for the same Statement returns the
         * stored outcome, and a Statement that is no longer attached yields PENDING. Example: two
         * cancel calls during one query reach the driver once, and both return CANCELLED.
         */
        private synchronized CancelOutcome issueCancel(Statement stmt) {
            if (finished) {
                return CancelOutcome.ALREADY_FINISHED;
            }
            if (this.statement != stmt) {
                return CancelOutcome.PENDING;
            }
            if (cancelIssuedFor == stmt) {
                return cancelOutcome;
            }
            cancelIssuedFor = stmt;
            cancelOutcome = doCancelInternal(stmt, executionId);
            return cancelOutcome;
        }

        /**
         * The cancel flag stays set after detach, so the next attach is still cancelled.
         */
        public synchronized void detach() {
            this.statement = null;
        }

        /**
         * Returns true only on the first call, so unregister runs its map updates once even when
         * close is called repeatedly.
         */
        private synchronized boolean markFinished() {
            if (finished) {
                return false;
            }
            finished = true;
            this.statement = null;
            return true;
        }

        @Override
        public void close() {
            unregister(this);
        }
    }

    /**
     * No-op hook called under lifecycleLock just before a pending cancel is stored; being
     * package-private, it can only be overridden from this package.
     */
    void beforePendingCancelRecorded(String executionId) {
    }

    /**
     * No-op hook called under lifecycleLock between removing an id from active and recording it as
     * finished.
     */
    void afterActiveRemovedBeforeFinishedRecorded(String executionId) {
    }

    /**
     * An id that is already active throws IllegalStateException. Otherwise the id leaves
     * recentlyFinished, and a remembered pending cancel becomes the new registration's flag, so
     * its first attach cancels at once.
     */
    public Registration register(String executionId, Long dataSourceId, String databaseName) {
        Registration registration = new Registration(executionId, dataSourceId, databaseName);
        synchronized (lifecycleLock) {
            Registration existing = active.putIfAbsent(executionId, registration);
            if (existing != null) {
                throw new IllegalStateException("executionId 已在执行中: " + executionId);
            }
            recentlyFinished.remove(executionId);
            if (pendingCancels.remove(executionId) != null) {
                registration.cancelRequested.set(true);
                log.info("[sql-cancel] pending cancel applied on register executionId={} dataSourceId={}",
                        executionId, dataSourceId);
            }
        }
        return registration;
    }

    /**
     * markFinished runs before lifecycleLock is taken, so a cancel racing with the finish gets
     * ALREADY_FINISHED. The conditional remove then skips a registration that is no longer mapped,
     * for example after shutdown cleared the map.
     */
    public void unregister(Registration registration) {
        if (registration == null || !registration.markFinished()) {
            return;
        }
        synchronized (lifecycleLock) {
            if (!active.remove(registration.executionId, registration)) {
                return;
            }
            afterActiveRemovedBeforeFinishedRecorded(registration.executionId);
            pendingCancels.remove(registration.executionId);
            recentlyFinished.put(registration.executionId, Boolean.TRUE);
        }
    }

    /**
     * Null or blank ids give NOT_FOUND, and unknown ids are not remembered. Only the lookup holds
     * lifecycleLock; requestCancel runs outside it, so a slow driver cancel blocks only that one
     * Registration.
     */
    public CancelOutcome cancel(String executionId) {
        if (executionId == null || executionId.isBlank()) {
            return CancelOutcome.NOT_FOUND;
        }
        Registration registration;
        synchronized (lifecycleLock) {
            registration = active.get(executionId);
            if (registration == null) {
                return recentlyFinished.containsKey(executionId)
                        ? CancelOutcome.ALREADY_FINISHED
                        : CancelOutcome.NOT_FOUND;
            }
        }
        return registration.requestCancel();
    }

    /**
     * An id that is neither active nor recently finished is stored as a pending cancel and answers
     * PENDING, so a cancel sent before register still stops the execution.
     */
    public CancelOutcome cancelOrRemember(String executionId) {
        if (executionId == null || executionId.isBlank()) {
            return CancelOutcome.NOT_FOUND;
        }
        Registration registration;
        synchronized (lifecycleLock) {
            registration = active.get(executionId);
            if (registration == null) {
                if (recentlyFinished.containsKey(executionId)) {
                    return CancelOutcome.ALREADY_FINISHED;
                }
                beforePendingCancelRecorded(executionId);
                pendingCancels.put(executionId, System.currentTimeMillis());
                return CancelOutcome.PENDING;
            }
        }
        return registration.requestCancel();
    }

    /**
     * A closed Statement counts as ALREADY_FINISHED. A driver that throws
     * SQLFeatureNotSupportedException gives UNSUPPORTED, and any other exception gives FAILED;
     * both are logged, not thrown.
     */
    private static CancelOutcome doCancelInternal(Statement stmt, String executionId) {
        try {
            if (stmt.isClosed()) {
                return CancelOutcome.ALREADY_FINISHED;
            }
            stmt.cancel();
            return CancelOutcome.CANCELLED;
        } catch (SQLFeatureNotSupportedException e) {
            log.warn("[sql-cancel] driver does not support Statement.cancel() executionId={}: {}", executionId, e.getMessage());
            return CancelOutcome.UNSUPPORTED;
        } catch (Exception e) {
            log.warn("[sql-cancel] Statement.cancel() failed executionId={}: {}", executionId, e.getMessage());
            return CancelOutcome.FAILED;
        }
    }

    /**
     * Counts active registrations per requested data source id and skips registrations whose id is
     * null; ids with no executions are left out of the map. Example: ids {1,2} with three
     * executions on 1 give {1=3} and a total of 3.
     */
    public ActiveExecutionSummary summarizeByDataSourceIds(Collection<Long> dataSourceIds) {
        if (dataSourceIds == null || dataSourceIds.isEmpty()) {
            return new ActiveExecutionSummary(Map.of(), 0);
        }
        Set<Long> targets = Set.copyOf(dataSourceIds);
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Registration registration : active.values()) {
            Long dataSourceId = registration.dataSourceId;
            if (dataSourceId != null && targets.contains(dataSourceId)) {
                counts.merge(dataSourceId, 1, Integer::sum);
            }
        }
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        return new ActiveExecutionSummary(Map.copyOf(counts), total);
    }

    /**
     * countFor returns 0 for a null id or an id absent from the map.
     */
    public record ActiveExecutionSummary(Map<Long, Integer> countsByDataSourceId, int total) {
        public int countFor(Long dataSourceId) {
            return dataSourceId == null ? 0 : countsByDataSourceId.getOrDefault(dataSourceId, 0);
        }
    }

    public int activeCount() {
        return active.size();
    }

    public boolean isActive(String executionId) {
        return executionId != null && active.containsKey(executionId);
    }

    /**
     * Sets the cancel flag on each registration in a snapshot and cancels its attached Statement,
     * ignoring any Throwable per execution so one failing driver does not stop the rest. It then
     * empties all three maps without lifecycleLock.
     */
    public void shutdown() {
        List<Registration> snapshot = new ArrayList<>(active.values());
        for (Registration registration : snapshot) {
            try {
                registration.cancelRequested.set(true);
                Statement stmt = registration.statement;
                if (stmt != null) {
                    registration.issueCancel(stmt);
                }
            } catch (Throwable t) {
                log.debug("[sql-cancel] shutdown cancel ignored for executionId={}: {}",
                        registration.executionId, t.getMessage());
            }
        }
        active.clear();
        pendingCancels.clear();
        recentlyFinished.clear();
    }
}
