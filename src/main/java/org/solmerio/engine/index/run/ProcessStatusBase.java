package org.solmerio.engine.index.run;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Helper class that collects and aggregates time information. It is designed for
 * the use in status logging objects. Those need to extend this class.
 */
@ExportToJavaScript
public abstract class ProcessStatusBase implements Serializable {

	/** Version used for java object serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Observed time period in milliseconds. Utilization values are based on this
	 * value.
	 */
	private static final long OBSERVED_DURATION_MILLIS = 1000 * 10;

	/** A marker time stamp specifying when this object was last updated */
	@JsonIgnore
	private long lastRefreshed = DateUtils.getNow().getTime();

	/**
	 * An ordered list of time periods (most recent first) spent in either state
	 * (busy/waiting). The list can overlap {@link #OBSERVED_DURATION_MILLIS
	 * observed duration} but the entries need to be counted from the first to the
	 * last until the observed duration has been reached. The last entry of the
	 * linked list will not be completely counted since it would exceed the
	 * observed duration.
	 */
	/* package */ transient Deque<Long> phaseDurations = new LinkedList<>();

	/**
	 * To ensure we always have an alternating pattern, we manually track whether
	 * the last time accounted for busy or waiting time.
	 */
	private transient boolean lastIsBusy = false;

	/**
	 * Flag indicating whether the scheduler is currently in a busy state or not
	 */
	private transient boolean isInBusyPhase = false;

	/**
	 * Number of busy milliseconds in the last 10 second interval. Busy defines the
	 * time actually used for performing work.
	 */
	@JsonProperty("busyTimeMillis")
	private long busyTimeMillis = 0;

	/**
	 * Number of waiting milliseconds in the last 10 second interval. Waiting
	 * defines the time waiting for work to appear.
	 */
	@JsonProperty("waitingTimeMillis")
	private long waitingTimeMillis = 0;

	/**
	 * Timestamp when this status entered the currently active state
	 */
	private transient long currentStartTime = 0;

	/**
	 * Sets the timestamps for this object to current system time and processes
	 * utilization information.
	 */
	protected ProcessStatusBase() {
		// The first call only records the start time, since currentStartTime is still zero; no
		// phase is added yet.
		storeTimeAndUpdate();
	}

	/**
	 * Copy constructor that creates another identical object.
	 */
	protected ProcessStatusBase(ProcessStatusBase other) {
		lastRefreshed = other.lastRefreshed;
		busyTimeMillis = other.busyTimeMillis;
		waitingTimeMillis = other.waitingTimeMillis;

		lastIsBusy = other.lastIsBusy;
		isInBusyPhase = other.isInBusyPhase;
		// The copy shares no deque with the original, so later updates to either object leave the
		// other's phase history untouched.
		phaseDurations.addAll(other.phaseDurations);

		// Unlike the default constructor, this call does not add a phase: currentStartTime starts
		// at zero, so the time since the copy only starts counting from here.
		storeTimeAndUpdate();
	}

	/**
	 * Returns the last refreshed timestamp. Used to detect a blocked or dead
	 * scheduler.
	 */
	public Date getLastRefreshed() {
		return new Date(lastRefreshed);
	}

	/**
	 * Returns the number of milliseconds spent busy in the last
	 * {@link #OBSERVED_DURATION_MILLIS} (in millis) interval. In contrast to the
	 * waiting time the busy time accounts only for active work, not for mere
	 * waiting.
	 */
	public long getBusyTimeMillis() {
		return busyTimeMillis;
	}

	/**
	 * Returns the number of milliseconds spent waiting in the last
	 * {@link #OBSERVED_DURATION_MILLIS} (in millis) interval.
	 */
	@SuppressWarnings("unused")
	public long getWaitingTimeMillis() {
		return waitingTimeMillis;
	}

	/**
	 * Returns the utilization of the system. The utilization is based on how much
	 * time was spent waiting or busy in the last 10 seconds.
	 */
	public double getUtilization() {
		// With no recorded phases both sums are zero, so utilization reports 0 rather than
		// dividing by zero.
		long overallMillis = busyTimeMillis + waitingTimeMillis;
		if (overallMillis == 0) {
			return 0;
		}
		// Example: 7500 ms busy and 2500 ms waiting gives 0.75.
		return busyTimeMillis / (double) overallMillis;
	}

	/**
	 * Set {@link #lastRefreshed} to the current timestamp. It allows outside
	 * control to check if the object is still used.
	 */
	/* package */ void updateLastRefreshed() {
		lastRefreshed = DateUtils.getNow().getTime();
		storeTimeAndUpdate();
	}

	/** Store time of execution in correct time phase block. */
	private synchronized void storeTimeAndUpdate() {
		long currentEndTime = getCurrentTime();

		if (currentStartTime > 0) {
			long elapsedTime = currentEndTime - currentStartTime;
			// While the state has not flipped, the elapsed time is added to the newest entry, so
			// the deque keeps alternating between busy and waiting entries.
			if (isInBusyPhase == lastIsBusy && !phaseDurations.isEmpty()) {
				// pollFirst is unboxed here; this branch is only taken when the deque is
				// non-empty, so it is never null.
				phaseDurations.addFirst(elapsedTime + phaseDurations.pollFirst());
			} else if (elapsedTime > 0) {
				// start a new phase, alternating between busy and waiting phases.
				phaseDurations.addFirst(elapsedTime);
				// A zero-length phase is not added, which avoids an empty entry that would break
				// the alternation.
				lastIsBusy = isInBusyPhase;
			}
		}

		// The next phase is measured from here, so each millisecond is counted exactly once.
		currentStartTime = currentEndTime;
		updateBusyAndWaitingTimes();
	}

	/** Returns the current time in milliseconds. */
	protected long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Updates {@link #busyTimeMillis} and {@link #waitingTimeMillis} based on the
	 * {@link #phaseDurations} list.
	 */
	private synchronized void updateBusyAndWaitingTimes() {
		long busyTimeMillis = 0;
		long waitingTimeMillis = 0;

		Iterator<Long> iterator = phaseDurations.iterator();
		// The newest entry belongs to lastIsBusy, and the parity flips for each older entry.
		boolean busy = lastIsBusy;
		while (iterator.hasNext()) {
			// time left within the observed duration
			long remaining = OBSERVED_DURATION_MILLIS - waitingTimeMillis - busyTimeMillis;

			// depending on how old it is we only take part of an execution time
			// block into account.
			long amount = Math.min(iterator.next(), remaining);
			// Once the 10 s window is full, remaining is zero or less, and every older entry is
			// dropped. Example: entries 4000, 5000, 3000 count as 4000 + 5000 + 1000, and a fourth
			// entry is removed.
			if (amount <= 0) {
				iterator.remove();
				continue;
			}

			if (busy) {
				busyTimeMillis += amount;
			} else {
				waitingTimeMillis += amount;
			}
			busy = !busy;
		}

		this.busyTimeMillis = busyTimeMillis;
		this.waitingTimeMillis = waitingTimeMillis;
	}

	/** Marks start of a busy phase. */
	/* package */ void beginBusyPhase() {
		// The time so far is booked under the previous state before the flag changes; in the other
		// order it would be booked as busy.
		storeTimeAndUpdate();
		isInBusyPhase = true;
	}

	/** Marks start of a waiting phase. */
	/* package */ void beginWaitingPhase() {
		storeTimeAndUpdate();
		isInBusyPhase = false;
	}

	/** Overrides a method used by serialization, reinitializes {@link #phaseDurations} */
	@SuppressWarnings("unused")
	protected Object readResolve() {
		// phaseDurations is transient and is null after deserialization, so it is rebuilt empty
		// here; the other transient fields fall back to defaults.
		phaseDurations = new LinkedList<>();
		return this;
	}
}
