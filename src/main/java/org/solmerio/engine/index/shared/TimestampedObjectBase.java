package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;

import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base transfer data type for objects with an associated timestamp.
 */
@ExportToJavaScript
public abstract class TimestampedObjectBase implements Comparable<TimestampedObjectBase>, Serializable {

	/** Version id for serialization. */
	private static final long serialVersionUID = 1L;

	/** Property name for the timestamp. */
	protected static final String TIMESTAMP_PROPERTY_NAME = "timestamp";

	/** Format used for the formatted timestamp. */
	private static DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	/** Timestamp in milliseconds from epoch. */
	@JsonProperty(TIMESTAMP_PROPERTY_NAME)
	private long timestamp;

	/** Constructor. */
	protected TimestampedObjectBase(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns timestamp in milliseconds from epoch. */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the timestamp in milliseconds from epoch.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns formatted timestamp. */
	public String getTimestampFormatted() {
		// The timestamp is rendered with the time zone chosen by DateUtils, formatted as
		// year/month/day hour:minute:second.
		return DATE_TIME_FORMAT.format(DateUtils.createZonedDateTimeForTimestamp(timestamp));
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(TimestampedObjectBase other) {
		// Orders by timestamp only; objects with equal timestamps compare as 0 whatever their
		// other content.
		return Long.compare(this.timestamp, other.timestamp);
	}
}
