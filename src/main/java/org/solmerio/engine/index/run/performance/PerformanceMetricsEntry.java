package org.solmerio.engine.index.run.performance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** Stores performance metrics at a given time. */
public class PerformanceMetricsEntry implements Serializable {

	/** Version for Java serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Total number of completed commits per second within the last aggregation
	 * period prior to the metrics measurement.
	 */
	@JsonProperty("commitsPerSecond")
	private final double commitsPerSecond;

	/**
	 * Total number of queued commits in hundreds at the time the metrics were
	 * measured.
	 */
	@JsonProperty("workerQueueSizeInHundreds")
	private final double workerQueueSizeInHundreds;

	/**
	 * The timestamp to which this metrics object belongs to (this is the timestamp
	 * when the metrics were measured).
	 */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** The scheduler load. */
	@JsonProperty("schedulerLoad")
	private final double schedulerLoad;

	/** Cumulative load of all workers. */
	@JsonProperty("workerLoad")
	private final double workerLoad;

	/** Constructor. */
	public PerformanceMetricsEntry(long timestamp, double schedulerLoad, double workerLoad, double commitsPerSecond,
			double workerQueueSize) {
		this.timestamp = timestamp;
		this.schedulerLoad = schedulerLoad;
		this.workerLoad = workerLoad;
		this.commitsPerSecond = commitsPerSecond;
		// The queue size is stored divided by 100; e.g. 250 queued commits are kept as 2.5.
		this.workerQueueSizeInHundreds = workerQueueSize / 100;
	}

	/**
	 * Returns the timestamp for which this results is valid. The timestamp
	 * reflects, when the metrics were measured.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public double getSchedulerLoad() {
		return schedulerLoad;
	}

	public double getWorkerLoad() {
		return workerLoad;
	}

	/**
	 * Returns the per-second rate despite the method name.
	 */
	public double getCommitsPerMinute() {
		return commitsPerSecond;
	}

	/**
	 * Returns the value in hundreds, not the raw queue size.
	 */
	public double getWorkerQueueSize() {
		return workerQueueSizeInHundreds;
	}
}
