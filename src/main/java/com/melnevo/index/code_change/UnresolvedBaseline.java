package com.melnevo.index.code_change;

import org.solmerio.engine.index.baseline.BaselineIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.Objects;
import java.util.regex.Pattern;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility to deal with the API construct of being either a baseline name or timestamp.
 */
public final class UnresolvedBaseline {

	/**
	 * Accepts an optional leading minus so negative numbers are caught below instead of becoming
	 * baseline names.
	 */
	private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("^-?\\d+$");

	/** Value indicating an absent baseline. */
	public static final long TIMESTAMP_NO_BASELINE = -1L;

	private final long timestamp;
	private final String baselineName;

	/**
	 * A timestamp baseline always has a null name, which is how isNamedBaseline tells the kinds
	 * apart.
	 */
	private UnresolvedBaseline(long timestamp) {
		this.timestamp = timestamp;
		this.baselineName = null;
	}

	/**
	 * Named baselines keep TIMESTAMP_NO_BASELINE as timestamp, so equality depends on the name
	 * alone.
	 */
	private UnresolvedBaseline(String baselineName) {
		this.timestamp = TIMESTAMP_NO_BASELINE;
		this.baselineName = baselineName;
	}

	private boolean isNamedBaseline() {
		return baselineName != null;
	}

	@Override
	public String toString() {
		if (isNamedBaseline()) {
			return baselineName;
		} else {
			return Long.toString(timestamp);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		UnresolvedBaseline that = (UnresolvedBaseline) o;
		return timestamp == that.timestamp && Objects.equals(baselineName, that.baselineName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, baselineName);
	}

	/**
	 * Resolves this in the current project storage system.
	 *
	 * @return a timestamp.
	 * @throws BadRequestException if there is no such baseline.
	 */
	public long resolve(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Timestamps, including TIMESTAMP_NO_BASELINE, are returned without touching storage.
		if (!isNamedBaseline()) {
			// timestamp already resolved
			return timestamp;
		}

		// lookup baseline:
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		BaselineInfo baseline = baselineIndex.getValue(baselineName);
		if (baseline == null) {
			throw new BadRequestException("No such baseline: " + baselineName);
		}

		return baseline.getTimestamp();
	}

	/**
	 * Parses a timestamp (returned unchanged) or named baseline.
	 * <p>
	 * This method cannot check if names actually map to a known baseline or if the are baselines which have literal
	 * numbers as names. This may lead to unexpected behavior in the second case as literal number names take
	 * precedence.
	 */
	public static UnresolvedBaseline parse(String baseline) {
		// Null and empty input both mean no baseline.
		if (StringUtils.isEmpty(baseline)) {
			return new UnresolvedBaseline(TIMESTAMP_NO_BASELINE);
		} else if (TIMESTAMP_PATTERN.matcher(baseline).matches()) {
			// Every negative value, such as "-5", collapses to -1, so "-5" and "-1" parse to equal
			// objects.
			if (baseline.startsWith("-")) {
				// negative timestamp means 'no baseline'
				return new UnresolvedBaseline(TIMESTAMP_NO_BASELINE);
			} else {
				// Digit strings beyond the long range make parseLong throw NumberFormatException.
				return new UnresolvedBaseline(Long.parseLong(baseline));
			}
		} else {
			// anything that is not a number is treated as a baseline name
			return new UnresolvedBaseline(baseline);
		}
	}
}
