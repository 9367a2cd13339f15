package org.solmerio.engine.core.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.Contract;

/** Allows rate limiting log calls. */
public class RateLimiting {
    /**
     * Default value for the limit rate. We mostly use this value, to make sure the log file does not get polluted.
     */
    public static final int DEFAULT_LIMIT_RATE = 100;

    /** The count of log messages to allow, before rate limiting kicks in. */
    private final int limit;

    /** Count how often a message for a marker was sent. */
    private final ConcurrentHashMap<Object, AtomicInteger> countPerMarker = new ConcurrentHashMap<>();

    /**
     * Create a new {@link RateLimiting} object.
     * 
     * @param limit
     *            The amount of messages allowed for each id.
     */
    public RateLimiting(int limit) {
        this.limit = limit;
    }

    /** Returns the limit rate */
    public int getLimit() {
        return limit;
    }

    /**
     * Applies the limit for a given marker.
     * 
     * @param marker
     *            The marker of this message. The marker is used to count how often messages for the same marker are sent
     *            so the marker should always be the same for each function call.
     * @param message
     *            The message to display if the limit is not yet applied.
     * @param limitedMessage
     *            The message to display if the limit was reached.
     * @param onFirstLimited
     *            The action to do on the first time message is limited.
     * 
     * @return The message if the limit is not yet reached, otherwise the limited message.
     */
    @Contract(value = "_, null, null, _ -> null; _, !null, !null, _ -> !null", mutates = "this")
    public <T> T applyLimit(@NonNull Object marker, T message, T limitedMessage, Runnable onFirstLimited) {
        // The counter is incremented atomically before it is compared, so concurrent callers each
        // get a distinct count and exactly one of them sees limit + 1.
        int invocationCount = countPerMarker.computeIfAbsent(marker, ignored -> new AtomicInteger()).incrementAndGet();
        
        if (invocationCount > limit) {
            // The callback runs only once per marker until that marker is reset, at count limit +
            // 1; for example, with a limit of 100 it runs on the 101st call.
            if (onFirstLimited != null && invocationCount == limit + 1) {
                onFirstLimited.run();
            }
            return limitedMessage;
        }
        return message;
    }
    
    /** Resets all stored states */
    public void reset() {
        // Clearing the counts re-enables messages for every marker and lets the first-limited
        // callback fire again.
        countPerMarker.clear();
    }
    
    /** Resets the state for the given marker. */
    public void reset(@NonNull Object marker) {
        countPerMarker.remove(marker);
    }

    /**
     * Returns the count of log messages caused by this {@link RateLimiting} that were not produced because the limit
     * was reached.
     */
    public int getLimitedCount() {
        // Only the overflow beyond the limit is summed per marker; for example, with a limit of
        // 100, counts of 130 and 50 give 30.
        return countPerMarker.values().stream()
                .mapToInt(AtomicInteger::get)
                .filter(count -> count > limit)
                .map(count -> count - limit)
                .sum();
    }

    /**
     * Returns the count of messages for the given marker that were not produced because the limit was reached.
     */
    public int getLimitedCount(@NonNull Object marker) {
        AtomicInteger count = countPerMarker.get(marker);
        int invocationCount = count == null ? 0 : count.get();
        // Unknown markers and counts at or under the limit report 0.
        if (invocationCount <= limit) {
            return 0;
        }
        return invocationCount - limit;
    }
}
