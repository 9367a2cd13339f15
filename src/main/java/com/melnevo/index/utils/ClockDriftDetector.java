package com.melnevo.index.utils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Detects differing system clocks of the processes sharing a message broker (the members of a
 * cluster). Each process regularly sends its current time to a common channel; a process receiving
 * the time of another process logs a warning if it differs from its own clock by more than a
 * tolerance. Jobs, locks and time stamps in the shared storage assume clocks that agree.
 */
public final class ClockDriftDetector {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The channel on which the processes publish their time. */
	private static final String CHANNEL = "clock-drift-detection";

	/** Separates the process id from the time stamp in a message. */
	private static final char SEPARATOR = '|';

	/** How often the time is published, in milliseconds. */
	private static final long PUBLISH_INTERVAL_MILLIS = 60_000;

	/**
	 * Largest tolerated difference between two clocks in milliseconds (it includes the delivery time
	 * of the message).
	 */
	private static final long TOLERATED_DRIFT_MILLIS = 10_000;

	private ClockDriftDetector() {
		// utility class
	}

	/**
	 * Starts publishing this process' time on the broker and checking the times published by the
	 * other processes.
	 */
	public static void setup(IMessageBroker messageBroker) {
		String ownProcessId = ProcessIdManager.getProcessId();
		messageBroker.registerListener(CHANNEL, message -> checkMessage(ownProcessId, message));

		new Timer("Clock drift detection", true).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					messageBroker.sendMessage(CHANNEL, ownProcessId + SEPARATOR + System.currentTimeMillis());
				} catch (RuntimeException e) {
					LOGGER.warn("Could not publish the time for clock drift detection: " + e.getMessage(), e);
				}
			}
		}, 0, PUBLISH_INTERVAL_MILLIS);
	}

	/** Compares the time in a message of another process with the local clock. */
	private static void checkMessage(String ownProcessId, String message) {
		long receiveTime = System.currentTimeMillis();
		int separatorIndex = message.lastIndexOf(SEPARATOR);
		if (separatorIndex < 0) {
			LOGGER.debug("Ignoring malformed clock drift message: " + message);
			return;
		}
		String senderProcessId = message.substring(0, separatorIndex);
		if (senderProcessId.equals(ownProcessId)) {
			return;
		}

		long sendTime;
		try {
			sendTime = Long.parseLong(message.substring(separatorIndex + 1));
		} catch (NumberFormatException e) {
			LOGGER.debug("Ignoring malformed clock drift message: " + message);
			return;
		}

		long drift = receiveTime - sendTime;
		if (Math.abs(drift) > TOLERATED_DRIFT_MILLIS) {
			LOGGER.warn("The system clock of process " + senderProcessId + " differs from the clock of this process ("
					+ ownProcessId + ") by about " + drift / 1000 + " seconds. Please synchronize the clocks of all "
					+ "machines running Melnevo (e.g. with NTP).");
		}
	}
}
