package org.solmerio.engine.index.run;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import org.solmerio.lib.commons.date.DateUtils;

/**
 * Base class for tracking the utilization of a process in terms of busy and
 * waiting times.
 */
public abstract class ProcessStatusBase implements Serializable {

	/** Serial version UID for object serialization. */
	private static final long serialVersionUID = 1;

	/** We use the last 10 seconds for calculating the utilization. */
	private static final long OBSERVED_DURATION_MILLIS = 1000 * 10;

	/**
	 * The last timestamp the status was updated. Important for display of status
	 * info in the UI.
	 */
	@JsonProperty("lastRefreshed")
	private long lastRefreshed = DateUtils.getNow().getTime();

	/**
	 * The durations of recent busy and waiting phases, most recent first. Busy and
	 * waiting phases alternate; the phase of the first element is given by
	 * {@link #lastIsBusy}. Only the last 10 seconds are kept.
	 */
	transient Deque<Long> phaseDurations = new LinkedList<>();

	/**
	 * True if the last phase in {@link #phaseDurations} was a busy phase, false if
	 * it was a waiting phase.
	 */
	private transient boolean lastIsBusy = false;

	/**
	 * True if the {@link #currentStartTime} time is currently used to record the
	 * length of a busy phase. False if it is used to record the length of a
	 * waiting phase.
	 */
	private transient boolean isInBusyPhase = false;

	/**
	 * The time spent busy within the last 10 seconds.
	 */
	@JsonProperty("busyTimeMillis")
	private long busyTimeMillis = 0;

	/**
	 * The time spent waiting within the last 10 seconds.
	 */
	@JsonProperty("waitingTimeMillis")
	private long waitingTimeMillis = 0;

	/**
	 * The start time of the currently waiting phase or the current busy phase (see
	 * {@link #isInBusyPhase}).
	 */
	private transient long currentStartTime = 0;

	/** Default constructor. */
	protected ProcessStatusBase() {
		storeTimeAndUpdate();
	}

	/**
	 * Used for creating a new status as a modified copy of an existing one. Gets
	 * copies of all data modeling utilization.
	 */
	protected ProcessStatusBase(ProcessStatusBase status) {
		this.lastRefreshed = status.lastRefreshed;
		this.busyTimeMillis = status.busyTimeMillis;
		this.waitingTimeMillis = status.waitingTimeMillis;
		this.lastIsBusy = status.lastIsBusy;
		this.isInBusyPhase = status.isInBusyPhase;
		// The copy records the time since its own start time, which is still zero here, so no
		// elapsed time is added.
		this.phaseDurations.addAll(status.phaseDurations);

		storeTimeAndUpdate();
	}

	/**
	 * Gets the value of {@link #lastRefreshed}.
	 * 
	 * For JSON documentation
	 */
	@SuppressWarnings("unused")
	public Date getLastRefreshed() {
		return new Date(lastRefreshed);
	}

	/**
	 * Gets the value of {@link #busyTimeMillis}.
	 *
	 * <p>
	 * Required by Jackson
	 */
	@SuppressWarnings("unused")
	public long getBusyTimeMillis() {
		return busyTimeMillis;
	}

	/**
	 * Gets the value of {@link #waitingTimeMillis}.
	 *
	 * <p>
	 * Required by Jackson
	 */
	@SuppressWarnings("unused")
	public long getWaitingTimeMillis() {
		return waitingTimeMillis;
	}

	/**
	 * Gets the utilization in terms of the fraction of busy time to overall time:
	 * busyTime / (busyTime + waitingTime)
	 *
	 * <p>
	 * Required by Jackson
	 */
	@SuppressWarnings("unused")
	public double getUtilization() {
		long overallMillis = busyTimeMillis + waitingTimeMillis;
		// With no recorded time yet, 0 is returned instead of dividing by zero.
		if (overallMillis == 0) {
			return 0;
		}

		return (double) busyTimeMillis / overallMillis;
	}

	/**
	 * Updates the last refreshing time.
	 */
	void updateLastRefreshed() {
		lastRefreshed = DateUtils.getNow().getTime();
		storeTimeAndUpdate();
	}

	/**
	 * Records the time passed since the last call in the current phase and
	 * updates the busy and waiting times.
	 */
	private synchronized void storeTimeAndUpdate() {
		long currentEndTime = getCurrentTime();
		// A start time of zero means no phase has started yet, so the first call only sets the
		// start time.
		if (currentStartTime > 0) {
			long elapsedTime = currentEndTime - currentStartTime;
			// Time in the same phase as the head entry is added onto it, so busy and waiting
			// entries stay strictly alternating.
			if (isInBusyPhase == lastIsBusy && !phaseDurations.isEmpty()) {
				phaseDurations.addFirst(elapsedTime + phaseDurations.pollFirst());
			} else if (elapsedTime > 0) {
				phaseDurations.addFirst(elapsedTime);
				lastIsBusy = isInBusyPhase;
			}
		}

		currentStartTime = currentEndTime;
		updateBusyAndWaitingTimes();
	}

	/** Returns the current system time. */
	protected long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Updates the {@link #busyTimeMillis} and {@link #waitingTimeMillis} using all
	 * recorded elements contained in {@link #phaseDurations}.
	 */
	private synchronized void updateBusyAndWaitingTimes() {
		long busyTimeMillis = 0;
		long waitingTimeMillis = 0;

		Iterator<Long> iterator = phaseDurations.iterator();
		boolean busy = lastIsBusy;
		while (iterator.hasNext()) {
			// Entries are counted newest first until 10 seconds are filled. With entries 7000
			// busy, 5000 waiting and 2000 busy, this gives 7000 busy, 3000 waiting, and the last
			// entry is dropped.
			long remaining = OBSERVED_DURATION_MILLIS - waitingTimeMillis - busyTimeMillis;
			long amount = Math.min(iterator.next(), remaining);
			// Entries beyond the 10 second window contribute nothing and are removed, which keeps
			// the deque bounded.
			if (amount <= 0) {
				iterator.remove();
				continue;
			}

			if (busy) {
				busyTimeMillis += amount;
			} else {
				waitingTimeMillis += amount;
			}

			// Phase type is not stored per entry, so it is derived by alternating from lastIsBusy.
			busy = !busy;
		}

		this.busyTimeMillis = busyTimeMillis;
		this.waitingTimeMillis = waitingTimeMillis;
	}

	/** Begins a busy phase. */
	void beginBusyPhase() {
		storeTimeAndUpdate();
		isInBusyPhase = true;
	}

	/**
	 * Begins a waiting phase.
	 */
	void beginWaitingPhase() {
		storeTimeAndUpdate();
		isInBusyPhase = false;
	}

	/**
	 * Provides a new phaseDurations list, as the transient field is not restored
	 * by deserialization.
	 */
	protected Object readResolve() {
		// The busy and waiting totals are serialized, but the phase history is transient and
		// starts empty after deserialization.
		phaseDurations = new LinkedList<>();
		return this;
	}
}
