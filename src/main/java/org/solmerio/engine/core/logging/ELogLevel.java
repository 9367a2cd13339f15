package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.Level;

/**
 * The log levels of the engine, ordered by increasing severity, and their
 * log4j counterparts.
 */
public enum ELogLevel {

	/** Trace messages. */
	TRACE(Level.TRACE),

	/** Debug messages. */
	DEBUG(Level.DEBUG),

	/** Informational messages. */
	INFO(Level.INFO),

	/** Warnings. */
	WARN(Level.WARN),

	/** Errors. */
	ERROR(Level.ERROR),

	/** Fatal errors. */
	FATAL(Level.FATAL),

	/** No messages at all (as threshold: nothing is logged). */
	OFF(Level.OFF);

	/** The corresponding log4j level. */
	private final Level log4JLevel;

	/** Constructor. */
	ELogLevel(Level log4JLevel) {
		this.log4JLevel = log4JLevel;
	}

	/** Returns the corresponding log4j level. */
	public Level getLog4JLevel() {
		return log4JLevel;
	}

	/**
	 * Returns the level for the given log4j level. A level between two of ours
	 * (e.g. a custom level) is mapped to the more severe one, levels more verbose
	 * than {@link Level#TRACE} (e.g. {@link Level#ALL}) to {@link #TRACE} and
	 * {@link Level#OFF} to {@link #FATAL}.
	 */
	public static ELogLevel forLog4jLevel(Level level) {
		// In log4j, more severe levels have smaller int levels, so we look for the
		// least severe of our levels that is at least as severe as the given one.
		for (ELogLevel logLevel : values()) {
			if (logLevel != OFF && logLevel.log4JLevel.intLevel() <= level.intLevel()) {
				return logLevel;
			}
		}
		return FATAL;
	}
}
