package org.solmerio.engine.persistence.store.monitoring;

import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.github.benmanes.caffeine.cache.stats.ConcurrentStatsCounter;
import com.github.benmanes.caffeine.cache.stats.StatsCounter;

import io.prometheus.metrics.core.datapoints.CounterDataPoint;
import io.prometheus.metrics.core.metrics.Counter;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A {@link StatsCounter} that publishes cache statistics to Prometheus in addition to delegating to another
 * {@link StatsCounter}.
 */
public final class PrometheusAwareStatsCounter implements StatsCounter {

	/** The actual {@link StatsCounter} implementation that this one delegates to. */
	private final StatsCounter delegate;

	/* Prometheus metric data points for the various Caffeine stats, using labels. */
	private final CounterDataPoint hitMetric;
	/**
	 * Each data point is bound once to a fixed label value, so every record call updates it
	 * without a label lookup.
	 */
	private final CounterDataPoint missMetric;
	private final CounterDataPoint evictionCountMetric;
	private final CounterDataPoint evictionWeightMetric;

	/**
	 * Creates a new instance.
	 *
	 * @param delegate The actual {@link StatsCounter} implementation that this one delegates to.
	 * @param counter  The {@link Counter} to which the Caffeine cache stats are published.
	 */
	private PrometheusAwareStatsCounter(StatsCounter delegate, Counter counter) {
		// Only the delegate is null-checked here. A null counter fails on the labelValues call
		// below.
		this.delegate = Objects.requireNonNull(delegate, "delegate");
		// One label value per data point, so the counter must be declared with exactly one label
		// name.
		this.hitMetric = counter.labelValues(new String[] { "hit" });
		this.missMetric = counter.labelValues(new String[] { "miss" });
		this.evictionCountMetric = counter.labelValues(new String[] { "eviction_count" });
		this.evictionWeightMetric = counter.labelValues(new String[] { "eviction_weight" });
	}

	/**
	 * Returns an instance that delegates to a new {@link ConcurrentStatsCounter}.
	 *
	 * @param counter The {@link Counter} to which the Caffeine cache stats are published.
	 */
	public static PrometheusAwareStatsCounter of(Counter counter) {
		return new PrometheusAwareStatsCounter(new ConcurrentStatsCounter(), counter);
	}

	@Override
	public void recordHits(int count) {
		// Published to Prometheus before delegating, so both see every hit.
		hitMetric.inc(count);
		delegate.recordHits(count);
	}

	@Override
	public void recordMisses(int count) {
		missMetric.inc(count);
		delegate.recordMisses(count);
	}

	@Override
	public void recordLoadSuccess(long loadTime) {
		// Load timings go to the delegate only. Prometheus gets hits, misses and evictions.
		delegate.recordLoadSuccess(loadTime);
	}

	@Override
	public void recordLoadFailure(long loadTime) {
		delegate.recordLoadFailure(loadTime);
	}

	@Override
	public void recordEviction(int weight, @NonNull RemovalCause cause) {
		// Count grows by one per eviction, while weight grows by the evicted entry's weight.
		evictionCountMetric.inc();
		evictionWeightMetric.inc(weight);
		delegate.recordEviction(weight, cause);
	}

	@Override
	public @NonNull CacheStats snapshot() {
		// Reflects the delegate only. The Prometheus counters are cumulative and independent of
		// this snapshot.
		return delegate.snapshot();
	}

	@Override
	public String toString() {
		return snapshot().toString();
	}

}
