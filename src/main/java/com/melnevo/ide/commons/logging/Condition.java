package com.melnevo.ide.commons.logging;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;

/**
 * Defines a {@link Marker} and log {@link Level} to which a {@link Rule} can be matched. If the marker or level of the
 * {@link Rule}
 * are {@code null} they are ignored during matching.
 */
public final class Condition {

	private final String logger;
	private final Marker marker;
	private final Level level;

	public Condition(String logger, Marker marker, Level level) {
		// Only the level is required; a null logger or marker means the condition carries none,
		// and a rule that names one will then not match.
		Preconditions.checkNotNull(level);

		this.logger = logger;
		this.marker = marker;
		this.level = level;
	}

	public String getLogger() {
		return logger;
	}

	public Marker getMarker() {
		return marker;
	}

	public Level getLevel() {
		return level;
	}

	/**
	 * Returns the first matching rule in argument order, so callers must list more specific rules
	 * first; no rules gives empty.
	 */
	public Optional<Rule> findMatching(Rule... rules) {
		return Stream.of(rules).filter(rule -> rule.matches(this)).findFirst();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		Condition that = (Condition) other;
		return Objects.equals(level, that.level) &&
				Objects.equals(logger, that.logger) &&
				Objects.equals(marker, that.marker);
	}

	@Override
	public int hashCode() {
		return Objects.hash(level, logger, marker);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
