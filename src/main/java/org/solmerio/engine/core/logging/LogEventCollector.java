package org.solmerio.engine.core.logging;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.time.Instant;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Collects log events from multiple threads.
 * <p>
 * These log events can be accessed via {@link #getLogEvents()} or
 * {@link #getLogEvents(Set)}.
 */
/* package */ class LogEventCollector {

    /** The currently logged results per thread. */
    private final ConcurrentMap<Thread, LogEventCollection> eventsPerThread = new ConcurrentHashMap<>();

    /** Lock used to define calls around {@link #eventsPerThread}. */
    private final Lock globalLock;

    /** Lock used on the threads own events, not on the collection as a whole. */
    private final Lock threadSpecificLock;

    /**
     * Both locks come from one ReentrantReadWriteLock. Many threads may add events at the same
     * time under the shared read lock, while merging takes the exclusive write lock and so waits
     * until no addEvent call is in progress.
     */
    public LogEventCollector() {
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        globalLock = lock.writeLock();
        threadSpecificLock = lock.readLock();
    }

    /** Add an event for the current thread. */
    public void addEvent(LogEvent event) {
        // The shared lock is enough here, because each thread only appends to its own collection,
        // and the map itself is concurrent.
        threadSpecificLock.lock();
        try {
            // Collections are created lazily per thread. A collection that was moved to another
            // thread by a merge is simply appended to by that thread from then on.
            eventsPerThread.computeIfAbsent(Thread.currentThread(), ignored -> new LogEventCollection())
                    .addEvent(event);
        } finally {
            threadSpecificLock.unlock();
        }
    }

    /** Get all collected log events. */
    public UnmodifiableList<LogEvent> getLogEvents() {
        // A copy is taken, so the returned list does not change with later additions to the stored
        // collection.
        return CollectionUtils.asUnmodifiable(new ArrayList<>(getCombinedEvents().events));
    }

    /** Get the log events of the given {@link Level}s. */
    public UnmodifiableList<LogEvent> getLogEvents(Set<Level> levels) {
        return CollectionUtils.asUnmodifiable(
                CollectionUtils.filter(getCombinedEvents().events, event -> levels.contains(event.getLevel())));
    }

    /** Returns the count for of a given level. */
    public int getEventCount(Level level) {
        // The count is read from the counters kept while adding, so no filtering of the events is
        // needed.
        return getCombinedEvents().countsPerLevel.getValue(level);
    }

    /**
     * Get all events from all threads. Merges the content of {@link #eventsPerThread} as necessary.
     *
     * Performance note: This method should not be called too often as merging the events involves sorting the events,
     * which is slow. In
     * particular, do not call it each time {@link MelnevoCustomLogAppender#append(LogEvent)} is called.
     */
    private LogEventCollection getCombinedEvents() {
        // The exclusive lock keeps the map from changing while its collections are merged or
        // moved.
        globalLock.lock();
        try {
            LogEventCollection collection;
            switch (eventsPerThread.size()) {
                case 0:
                    // EMPTY is shared and immutable, and it is returned without being stored, so
                    // no thread ever adds events to it.
                    collection = LogEventCollection.EMPTY;
                    break;
                case 1:
                    collection = getEventsOfSingleThread();
                    break;
                default:
                    collection = combineEvents();
                    break;
            }
            return collection;
        } finally {
            globalLock.unlock();
        }
    }

    /** Get the events of a single thread. */
    private LogEventCollection getEventsOfSingleThread() {
        Thread key = Iterables.getOnlyElement(eventsPerThread.keySet());
        Thread currentThread = Thread.currentThread();
        // The single collection is moved under the current thread's key, the same place where
        // combineEvents leaves its result, so repeated calls keep one entry and skip re-sorting.
        if (!currentThread.equals(key)) {
            // the key is the thread which originally created the collection; the
            // collection is moved over to the current thread
            eventsPerThread.put(currentThread, eventsPerThread.remove(key));
        }
        return eventsPerThread.get(currentThread);
    }

    /** Combine all events of all threads. */
    private LogEventCollection combineEvents() {
        // the merged collection is stored for the current thread, see #getEventsOfSingleThread
        LogEventCollection combined = LogEventCollection.merge(eventsPerThread.values());
        // The per-thread collections are replaced by the merged one, so later calls hit the
        // single-thread path until new threads log.
        eventsPerThread.clear();
        eventsPerThread.put(Thread.currentThread(), combined);
        return combined;
    }

    /** Collects log events. */
    private static class LogEventCollection {

        /** Empty collection. */
        public static final LogEventCollection EMPTY = new LogEventCollection(Collections.emptyList(),
                CounterSet.empty());

        /** Orders events first by timestamp then thread and identity. */
        private static final Comparator<LogEvent> LOG_EVENT_COMPARATOR = Comparator
                .comparing(LogEvent::getInstant, Comparator.comparingLong(Instant::getEpochMillisecond)
                        .thenComparingLong(Instant::getNanoOfMillisecond))
                .thenComparingLong(LogEvent::getThreadId)
                .thenComparingLong(System::identityHashCode);

        /** The captured events. */
        private final List<LogEvent> events;

        /** Counts of every log level that was part of at least one of the {@link #events}. */
        private final CounterSet<Level> countsPerLevel;

        /**
         * This constructor creates a mutable collection used by addEvent. The other constructor
         * takes the lists it is given as they are.
         */
        private LogEventCollection() {
            events = new ArrayList<>();
            countsPerLevel = new CounterSet<>();
        }

        private LogEventCollection(List<LogEvent> events, CounterSet<Level> countsPerLevel) {
            this.events = events;
            this.countsPerLevel = countsPerLevel;
        }

        /** Add the given event to the collection. */
        @SuppressWarnings("deprecation")
        private void addEvent(LogEvent event) {
            // An immutable snapshot is stored, because log4j may reuse mutable event objects after
            // append returns.
            event = event.toImmutable();
            events.add(event);
            countsPerLevel.inc(event.getLevel());
        }

        /** Merge a collection of {@link LogEventCollection}s. */
        public static LogEventCollection merge(Collection<LogEventCollection> logEventCollections) {
            CounterSet<Level> countsPerLevel = new CounterSet<>();
            List<List<LogEvent>> allLogEvents = new ArrayList<>(logEventCollections.size());
            int eventCount = 0;
            for (LogEventCollection collection : logEventCollections) {
                countsPerLevel.add(collection.countsPerLevel);
                allLogEvents.add(collection.events);
                eventCount += collection.events.size();
            }
            List<LogEvent> events = new ArrayList<>(eventCount);
            // Each per-thread list is already in insertion order. The sorted iterator merges the
            // lists with the comparator rather than sorting everything again, and the comparator's
            // identity tiebreak keeps the order total even when two events share a timestamp.
            Iterator<LogEvent> iter = CollectionUtils.sortedIterator(LOG_EVENT_COMPARATOR, allLogEvents);
            while (iter.hasNext()) {
                events.add(iter.next());
            }
            return new LogEventCollection(events, countsPerLevel);
        }
    }

}
