/*
 * Drains the step timeline buffered by Spring Boot's BufferingApplicationStartup and logs three
 * rankings from it. reportAsync runs report on a daemon thread. report drains the events, sorts
 * them once by duration, logs a summary and passes the same sorted list to the per-step,
 * bean-instantiation and per-name aggregate listings. Each listed step is rendered through
 * describe, which shows only allowed tags, collapsed to one line and truncated. Because the drain
 * takes the steps out of the recorder's buffer, a second report finds none of the earlier events.
 */
package com.elravik.config;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.metrics.buffering.BufferingApplicationStartup;
import org.springframework.boot.context.metrics.buffering.StartupTimeline;
import org.springframework.core.metrics.ApplicationStartup;
import org.springframework.core.metrics.StartupStep;

/**
 * Post-startup analysis of the {@link BufferingApplicationStartup} timeline.
 *
 * <p>Emitted on a daemon thread. Beyond the top-N steps and the top-N bean instantiations,
 * a per-step-name aggregate ranks repeated cost. Note that step durations are wall-clock
 * intervals and nest (a parent step overlaps its children), so values are for ranking and
 * attribution rather than additive self-time accounting.
 */
public class StartupProfilingReporter {
    private static final Logger log = LoggerFactory.getLogger(StartupProfilingReporter.class);

    /**
     * Step name matched exactly when picking out bean instantiation events.
     */
    static final String STEP_BEAN_INSTANTIATE = "spring.beans.instantiate";
    /**
     * Caps both the slowest-steps list and the slowest-bean list.
     */
    private static final int MAX_LISTED_STEPS = 25;
    private static final int MAX_LISTED_AGGREGATES = 15;
    /**
     * Longer tag values are cut to 80 characters followed by "...".
     */
    private static final int MAX_TAG_VALUE_LENGTH = 80;
    /**
     * Only tags with these keys are rendered in the report; all other step tags are skipped.
     */
    private static final Set<String> ALLOWED_TAG_KEYS = Set.of(
            "beanName", "beanType", "postProcessor", "annotationProcessor",
            "classCount", "packages", "mainApplicationClass");

    private final ApplicationStartup applicationStartup;
    /**
     * Not used to size anything here; only compared with the event count to flag a buffer that may
     * have filled up.
     */
    private final int capacity;

    public StartupProfilingReporter(ApplicationStartup applicationStartup, int capacity) {
        this.applicationStartup = applicationStartup;
        this.capacity = capacity;
    }

    /**
     * Dispatches the off-thread report. Any failure to start the thread is logged and
     * swallowed.
     */
    public void reportAsync() {
        try {
            executeAsync(this::report);
        } catch (Throwable t) {
            log.warn("[startup-profiling] failed to dispatch timeline report: {}", t.toString());
        }
    }

    /**
     * Runs the task on a daemon thread (see {@link StartupDiagnosticsLogger#executeAsync}).
     */
    void executeAsync(Runnable task) {
        Thread reporterThread = new Thread(task, "startup-profiling");
        reporterThread.setDaemon(true);
        reporterThread.start();
    }

    void report() {
        long startedAtNanos = System.nanoTime();
        try {
            // Any other ApplicationStartup keeps no timeline, so there is nothing to drain and
            // only a debug line is written.
            if (!(applicationStartup instanceof BufferingApplicationStartup recorder)) {
                log.debug("[startup-profiling] no buffering recorder installed ({}), nothing to report",
                        applicationStartup.getClass().getName());
                return;
            }
            StartupTimeline timeline = recorder.drainBufferedTimeline();
            // Copied into a mutable list because it is sorted in place below.
            List<StartupTimeline.TimelineEvent> events = new ArrayList<>(timeline.getEvents());
            if (events.isEmpty()) {
                log.warn("[startup-profiling] timeline captured no events (capacity={}): the recorder was installed after startup or every step was filtered out",
                        capacity);
                return;
            }

            // The window is a maximum over end times, so it does not depend on the sort that
            // follows.
            Duration recordingWindow = recordingWindow(timeline, events);
            // Longest first; equal durations fall back to ascending step id so output is stable,
            // e.g. two 5 ms steps with ids 7 and 3 list id 3 first.
            events.sort(Comparator
                    .comparingLong((StartupTimeline.TimelineEvent event) -> event.getDuration().toNanos())
                    .reversed()
                    .thenComparingLong(event -> event.getStartupStep().getId()));

            // possiblyTruncated is true once the count reaches capacity, e.g. 5000 of 5000. The
            // prepare time covers the drain, copy and sort so far.
            log.info("[startup-profiling] timeline captured: events={}/{}, possiblyTruncated={}, recordingWindow={}, prepare={}",
                    events.size(),
                    capacity,
                    events.size() >= capacity,
                    formatMillis(recordingWindow),
                    formatMillis(Duration.ofNanos(System.nanoTime() - startedAtNanos)));
            log.info("[startup-profiling] note: durations are wall-clock and include nested steps, so a parent step overlaps its children; rank for attribution, not as exclusive self time");
            // All three listings take the same sorted list, so each inherits its longest-first
            // order.
            logSlowestSteps(events);
            logSlowestBeanInstantiations(events);
            logAggregatesByStepName(events);
        } catch (Exception e) {
            log.warn("[startup-profiling] report failed after {}: {}",
                    formatMillis(Duration.ofNanos(System.nanoTime() - startedAtNanos)),
                    e.toString());
        }
    }

    private void logSlowestSteps(List<StartupTimeline.TimelineEvent> sortedEvents) {
        int listed = Math.min(MAX_LISTED_STEPS, sortedEvents.size());
        log.info("[startup-profiling] slowest steps (top {} of {}):", listed, sortedEvents.size());
        for (int i = 0; i < listed; i++) {
            StartupTimeline.TimelineEvent event = sortedEvents.get(i);
            log.info("[startup-profiling]   #{} {}", i + 1, describe(event.getDuration(), event.getStartupStep()));
        }
    }

    private void logSlowestBeanInstantiations(List<StartupTimeline.TimelineEvent> sortedEvents) {
        // Filtering keeps the list's order, so the first entries are already the slowest bean
        // instantiations.
        List<StartupTimeline.TimelineEvent> beanEvents = new ArrayList<>();
        for (StartupTimeline.TimelineEvent event : sortedEvents) {
            if (STEP_BEAN_INSTANTIATE.equals(event.getStartupStep().getName())) {
                beanEvents.add(event);
            }
        }
        if (beanEvents.isEmpty()) {
            log.info("[startup-profiling] no '{}' steps were captured", STEP_BEAN_INSTANTIATE);
            return;
        }
        int listed = Math.min(MAX_LISTED_STEPS, beanEvents.size());
        log.info("[startup-profiling] slowest bean instantiations (top {} of {}):", listed, beanEvents.size());
        for (int i = 0; i < listed; i++) {
            StartupTimeline.TimelineEvent event = beanEvents.get(i);
            log.info("[startup-profiling]   #{} {}", i + 1, describe(event.getDuration(), event.getStartupStep()));
        }
    }

    /**
     * Aggregates by step name and ranks by summed duration. Because durations nest, the totals
     * double-count parent/child overlap; the ranking is for spotting repeated cost, not
     * additive self-time.
     */
    private void logAggregatesByStepName(List<StartupTimeline.TimelineEvent> sortedEvents) {
        // Each slot holds {count, total nanos, max nanos}; e.g. steps of one name taking 3 ms and
        // 2 ms give count 2, total 5 ms, max 3 ms.
        Map<String, long[]> totals = new LinkedHashMap<>();
        for (StartupTimeline.TimelineEvent event : sortedEvents) {
            long nanos = event.getDuration().toNanos();
            long[] slot = totals.computeIfAbsent(event.getStartupStep().getName(), key -> new long[3]);
            slot[0]++;
            slot[1] += nanos;
            slot[2] = Math.max(slot[2], nanos);
        }
        List<Map.Entry<String, long[]>> ranked = new ArrayList<>(totals.entrySet());
        // Ranked by total descending, ties by name ascending, so equal totals still print in a
        // fixed order.
        ranked.sort(Comparator
                .comparingLong((Map.Entry<String, long[]> entry) -> entry.getValue()[1])
                .reversed()
                .thenComparing(Map.Entry::getKey));

        int listed = Math.min(MAX_LISTED_AGGREGATES, ranked.size());
        log.info("[startup-profiling] aggregate by step name (top {} of {}, totals double-count nesting):",
                listed, ranked.size());
        for (int i = 0; i < listed; i++) {
            Map.Entry<String, long[]> entry = ranked.get(i);
            log.info("[startup-profiling]   #{} name={} count={} total={} max={}",
                    i + 1,
                    entry.getKey(),
                    entry.getValue()[0],
                    formatMillis(Duration.ofNanos(entry.getValue()[1])),
                    formatMillis(Duration.ofNanos(entry.getValue()[2])));
        }
    }

    private static Duration recordingWindow(StartupTimeline timeline, List<StartupTimeline.TimelineEvent> events) {
        Instant start = timeline.getStartTime();
        // Starting at the timeline start keeps the window from going negative.
        Instant lastEnd = start;
        for (StartupTimeline.TimelineEvent event : events) {
            if (event.getEndTime().isAfter(lastEnd)) {
                lastEnd = event.getEndTime();
            }
        }
        return Duration.between(start, lastEnd);
    }

    static String describe(Duration duration, StartupStep step) {
        // Root steps have no parent id and print "-" in its place.
        Long parentId = step.getParentId();
        // Produces lines such as "12.3ms name=spring.beans.instantiate id=42 parent=7
        // beanName=dataSource".
        StringBuilder line = new StringBuilder()
                .append(formatMillis(duration))
                .append(" name=").append(step.getName())
                .append(" id=").append(step.getId())
                .append(" parent=").append(parentId == null ? "-" : parentId);
        String tags = formatTags(step);
        if (!tags.isEmpty()) {
            line.append(' ').append(tags);
        }
        return line.toString();
    }

    static String formatTags(StartupStep step) {
        StringBuilder rendered = new StringBuilder();
        for (StartupStep.Tag tag : step.getTags()) {
            // Tag order follows the step's own order; skipped keys leave no extra spaces because
            // the separator is added only between rendered tags.
            if (!ALLOWED_TAG_KEYS.contains(tag.getKey())) {
                continue;
            }
            if (rendered.length() > 0) {
                rendered.append(' ');
            }
            rendered.append(tag.getKey())
                    .append('=')
                    .append(truncate(tag.getValue()));
        }
        return rendered.toString();
    }

    static String truncate(String value) {
        if (value == null) {
            return "-";
        }
        // Runs of whitespace, newlines included, become one space so each entry stays on a single
        // log line, e.g. "a\n   b" becomes "a b".
        String singleLine = value.replaceAll("\\s+", " ").trim();
        if (singleLine.length() <= MAX_TAG_VALUE_LENGTH) {
            return singleLine;
        }
        // A 100-character value keeps its first 80 characters and gains "...", giving 83 in all.
        return singleLine.substring(0, MAX_TAG_VALUE_LENGTH) + "...";
    }

    static String formatMillis(Duration duration) {
        // Nanoseconds to milliseconds with one decimal, e.g. 1,234,567 ns prints as "1.2ms".
        return String.format(Locale.ROOT, "%.1fms", duration.toNanos() / 1_000_000d);
    }
}
