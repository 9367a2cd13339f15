/*
 * Collects log events for later retrieval, first in a plain list with per-level counters and, once
 * the count passes the cap, in a store that keeps events grouped by level and discards the least
 * specific levels first. Each addition runs through the store and then through a check that may
 * swap in the truncating store; the feature toggle can turn that swap off entirely. Merging
 * several collections sums their level counts, orders all their events with the shared comparator,
 * and applies the same cap check to the result.
 */
package org.solmerio.engine.core.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.time.Instant;
import org.apache.logging.log4j.message.SimpleMessage;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/**
 * Collects {@link LogEvent}s. The LogEventCollection class is not thread-safe.
 * <p>
 * The LogEventCollection will only store up to {@link #MAX_LOG_MESSAGES} messages. Once the number is reached,
 * messages with a lower log level are removed from the collection.
 */
class LogEventCollection {

    private static final int MAX_LOG_MESSAGES = 10_000;

    public static final LogEventCollection EMPTY = new LogEventCollection();

    /**
     * Events in the same millisecond are ordered by nanoseconds within it, so 5 ms + 200 ns sorts
     * before 5 ms + 900 ns; only then does the thread id decide.
     */
    private static final Comparator<LogEvent> LOG_EVENT_COMPARATOR =
            Comparator.comparing(LogEvent::getInstant,
                    Comparator.comparingLong(Instant::getEpochMillisecond)
                            .thenComparingLong(Instant::getNanoOfMillisecond))
                    .thenComparingLong(LogEvent::getThreadId)
                    // Compare by system identity hash code as last resort to have some consistent order
                    .thenComparingLong(System::identityHashCode);

    /**
     * Not final because addEvent and merge may replace a SimpleLogEventStore with a
     * TruncatingLogEventStore; once truncating, the conversion check leaves it as is.
     */
    private ILogEventStore eventStore;

    public LogEventCollection() {
        this.eventStore = new SimpleLogEventStore();
    }

    /**
     * Creates a LogEventCollection from the given event store.
     */
    private LogEventCollection(ILogEventStore eventStore) {
        this.eventStore = eventStore;
    }

    /**
     * Adds a log event.
     */
    public void addEvent(LogEvent event) {
        // toImmutable keeps the stored event independent of a mutable event instance that the
        // caller may reuse.
        eventStore.addEvent(event.toImmutable());
        // Checked after every addition, so the switch happens on the first add that takes the
        // plain list above MAX_LOG_MESSAGES, e.g. the 10,001st event.
        eventStore = convertToTruncatingStoreIfNecessary(eventStore);
    }

    /**
     * Merges the given LogEventCollections into one.
     */
    public static LogEventCollection merge(Collection<LogEventCollection> logEventCollections) {
        // Counts come from each store's getCountsPerLevel, so for truncating stores they include
        // removed events, and the merged totals cover more events than the merged list holds.
        CounterSet<Level> countsPerLevel = new CounterSet<>();
        List<List<LogEvent>> allLogEvents = new ArrayList<>(logEventCollections.size());
        int eventCount = 0;
        for (LogEventCollection collection : logEventCollections) {
            countsPerLevel.add(collection.getCountsPerLevel());

            List<LogEvent> collectionEvents = collection.getEvents();
            allLogEvents.add(collectionEvents);
            eventCount += collectionEvents.size();
        }

        List<LogEvent> events = new ArrayList<>(eventCount);
        // Events are drawn from all collections through CollectionUtils.sortedIterator using
        // LOG_EVENT_COMPARATOR; lists from truncating stores contain their summary event too.
        Iterator<LogEvent> iter = CollectionUtils.sortedIterator(LOG_EVENT_COMPARATOR, allLogEvents);
        while (iter.hasNext()) {
            events.add(iter.next());
        }

        // The merged list can exceed the cap; the conversion below then regroups it, and the
        // summary events are dropped by their marker.
        SimpleLogEventStore merged = new SimpleLogEventStore(events, countsPerLevel);
        return new LogEventCollection(convertToTruncatingStoreIfNecessary(merged));
    }

    /**
     * @return the {@link LogEvent}s that were collected so far.
     */
    List<LogEvent> getEvents() {
        return eventStore.getEvents();
    }

    CounterSet<Level> getCountsPerLevel() {
        return eventStore.getCountsPerLevel();
    }

    @NullMarked
    private interface ILogEventStore {
        List<LogEvent> getEvents();

        CounterSet<Level> getCountsPerLevel();

        void addEvent(LogEvent event);

        boolean isTruncating();
    }

    @NullMarked
    private static class SimpleLogEventStore implements ILogEventStore {
        private final CounterSet<Level> countsPerLevel;

        private final List<LogEvent> events;

        public SimpleLogEventStore() {
            this.events = new ArrayList<>();
            this.countsPerLevel = new CounterSet<>();
        }

        /**
         * Keeps the given list without copying and derives the level counts by counting each event
         * once.
         */
        public SimpleLogEventStore(List<LogEvent> events) {
            this.events = events;
            this.countsPerLevel = new CounterSet<>();
            for (LogEvent event : events) {
                countsPerLevel.inc(event.getLevel());
            }
        }

        public SimpleLogEventStore(List<LogEvent> events, CounterSet<Level> countsPerLevel) {
            this.events = events;
            this.countsPerLevel = countsPerLevel;
        }

        @Override
        public List<LogEvent> getEvents() {
            return events;
        }

        @Override
        public CounterSet<Level> getCountsPerLevel() {
            return countsPerLevel;
        }

        @Override
        public void addEvent(LogEvent event) {
            events.add(event);
            countsPerLevel.inc(event.getLevel());
        }

        @Override
        public boolean isTruncating() {
            return false;
        }
    }

    @NullMarked
    @VisibleForTesting
    static class TruncatingLogEventStore implements ILogEventStore {

        /**
         * Tags the synthetic summary event so a later regrouping, such as after a merge, filters
         * it out instead of keeping it as a real message.
         */
        private static final Marker TRUNCATED_LOG_EVENT_INFO_MARKER = MarkerManager.getMarker("truncated-log-event-info");

        private final int maxLogMessages;
        /**
         * Every list here is non-empty: grouping never creates empty lists, and both truncate and
         * addEvent remove a level once its events are gone. Within a level, the input order is
         * kept.
         */
        private final SortedMap<Level, List<LogEvent>> eventsByLevel;
        private final CounterSet<Level> removedMessageCountPerLevel = new CounterSet<>();

        public TruncatingLogEventStore(List<LogEvent> events, int maxLogMessages) {
            // Least specific levels come first, so they are removed first
            this.eventsByLevel = events.stream().filter(logEvent -> !TRUNCATED_LOG_EVENT_INFO_MARKER.equals(logEvent.getMarker()))
                    .collect(Collectors.groupingBy(LogEvent::getLevel,
                            () -> new TreeMap<>(Comparator.reverseOrder()),
                            Collectors.toList()));
            
            this.maxLogMessages = maxLogMessages;

            truncate();
        }

        private void truncate() {
            // Example: 3 TRACE, 4 DEBUG and 1 INFO with a cap of 5 gives 3 to remove; all of TRACE
            // goes and nothing further is removed.
            int messagesToRemove = eventsByLevel.values().stream().mapToInt(List::size).sum() - maxLogMessages;

            Iterator<Level> iterator = eventsByLevel.sequencedKeySet().iterator();

            while (iterator.hasNext() && messagesToRemove != 0) {
                Level level = iterator.next();
                List<LogEvent> events = eventsByLevel.get(level);
                if (messagesToRemove < events.size()) {
                    removedMessageCountPerLevel.inc(level, messagesToRemove);
                    // Fewer removals are needed than this level holds, so only its tail is
                    // cleared, i.e. the latest events of that level in input order.
                    events.subList(events.size() - messagesToRemove, events.size()).clear();
                    messagesToRemove = 0;
                } else {
                    removedMessageCountPerLevel.inc(level, events.size());
                    // Removes the whole level from the map; the local list is still readable, so
                    // its size can be subtracted next.
                    iterator.remove();
                    messagesToRemove -= events.size();
                }
            }
        }

        @Override
        public List<LogEvent> getEvents() {
            // One extra slot holds the summary event appended after the retained events.
            List<LogEvent> result = new ArrayList<>(maxLogMessages + 1);
            CollectionUtils.sortedIterator(LOG_EVENT_COMPARATOR.thenComparing(LogEvent::getLevel),
                    eventsByLevel.values()).forEachRemaining(result::add);

            // The summary takes the most specific retained level, e.g. ERROR if ERROR events
            // remain, and is rebuilt with the current time on every call.
            Level lastLevel = eventsByLevel.lastKey();
            result.add(Log4jLogEvent.newBuilder()
                    .setTimeMillis(System.currentTimeMillis())
                    .setMessage(new SimpleMessage("Log truncated because of size! Removed messages per level: %s".formatted(removedMessageCountPerLevel)))
                    .setLevel(lastLevel)
                    .setMarker(TRUNCATED_LOG_EVENT_INFO_MARKER)
                    .setLoggerName(LogEventCollector.class.getName())
                    .build());

            return result;
        }

        @Override
        public void addEvent(LogEvent event) {
            // The first key is the least specific level still held.
            Level lowestContainedLevel = eventsByLevel.firstKey();
            // An event at that level or a less specific one is only counted as removed, so among
            // equal levels the earlier events are kept.
            if (lowestContainedLevel.isMoreSpecificThan(event.getLevel())) {
                removedMessageCountPerLevel.inc(event.getLevel());
                return;
            }

            // A more specific event is stored, and one event of the least specific level is
            // removed from its end, so the number of retained events stays the same.
            eventsByLevel.computeIfAbsent(event.getLevel(), (k) -> new ArrayList<>()).add(event);

            List<LogEvent> lowestLevelEvents = eventsByLevel.get(lowestContainedLevel);
            lowestLevelEvents.removeLast();
            removedMessageCountPerLevel.inc(lowestContainedLevel);
            if (lowestLevelEvents.isEmpty()) {
                eventsByLevel.remove(lowestContainedLevel);
            }
        }

        @Override
        public boolean isTruncating() {
            return true;
        }

        @Override
        public CounterSet<Level> getCountsPerLevel() {
            // Retained and removed events are both counted, so totals reflect every event seen.
            CounterSet<Level> eventCounts = new CounterSet<>();
            for (Map.Entry<Level, List<LogEvent>> entry : eventsByLevel.entrySet()) {
                eventCounts.inc(entry.getKey(), entry.getValue().size());
            }
            eventCounts.add(removedMessageCountPerLevel);
            return eventCounts;
        }
    }

    private static ILogEventStore convertToTruncatingStoreIfNecessary(ILogEventStore logStore) {
        return convertToTruncatingStoreIfNecessary(logStore, MAX_LOG_MESSAGES);
    }

    private static ILogEventStore convertToTruncatingStoreIfNecessary(ILogEventStore logStore, int maxLogMessages) {
        // All three conditions must hold: the toggle leaves truncation on, the list holds more
        // than the cap (exactly the cap stays plain), and the store is not already truncating.
        if (!EFeatureToggle.DISABLE_WORKER_LOG_TRUNCATION.isEnabled() && logStore.getEvents().size() > maxLogMessages && !logStore.isTruncating()) {
            return new TruncatingLogEventStore(logStore.getEvents(), maxLogMessages);
        }
        return logStore;
    }

    @TestOnly
    public static List<LoggingEventTransport> truncateEvents(List<LoggingEventTransport> loggingEventTransports, int maxLogMessages) {
        // Each transport becomes a log4j event carrying only its time, message and level, so the
        // truncation logic can be run on transport data.
        List<LogEvent> logEvents = CollectionUtils.map(loggingEventTransports, transport -> Log4jLogEvent.newBuilder()
                .setTimeMillis(transport.getTime())
                .setMessage(new SimpleMessage(transport.getMessage()))
                .setLevel(transport.getLevel().getLog4JLevel())
                .setLoggerName(LogEventCollector.class.getName())
                .build());

        // When no truncation happens, the mapped events come back in input order; otherwise they
        // come back sorted, with the summary event at the end.
        return LoggingEventTransport.convertFromLog4j(convertToTruncatingStoreIfNecessary(new SimpleLogEventStore(logEvents), maxLogMessages).getEvents());
    }
}
