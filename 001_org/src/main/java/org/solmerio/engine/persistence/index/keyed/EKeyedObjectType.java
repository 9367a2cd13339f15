package org.solmerio.engine.persistence.index.keyed;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** The types of data that are supported by the index */
public enum EKeyedObjectType {
	/** String value */
	STRING,
	/** Integer value */
	NUMBER,
	/**
	 * Date value, stored as unix timestamp in UTC (milliseconds).
	 */
	DATE;

	/** binary representation of this enum value */
	private final byte[] binaryRepresentation;

	/** Constructor */
	private EKeyedObjectType() {
		// The stored type byte is the ordinal, so reordering or inserting constants changes how
		// persisted types are read back.
		binaryRepresentation = new byte[] { (byte) ordinal() };
	}

	/** Returns the binary representation of this enum value */
	public byte[] getBinaryRepresentation() {
		return binaryRepresentation;
	}

	/** Converts a binary value representation to the respective enum value */
	public static EKeyedObjectType fromBinaryRepresentation(byte[] value) {
		return EKeyedObjectType.values()[value[0]];
	}

	/** Converts a timestamp to an ISO string using UTC */
	public static String timestampToDateString(long timestamp) {
		// Milliseconds are cut to whole seconds; e.g. 86400000 becomes "1970-01-02".
		return DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDateTime
				.ofEpochSecond(timestamp / 1000, 0, ZoneOffset.UTC)
				.toLocalDate());
	}

}
