package org.solmerio.engine.persistence.index.keyed;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.js_export.NotExported;

/** Enum for types that describe data in a {@link IKeyedObjectIndex}. */
@ExportToTypeScript
public enum EKeyedObjectType {

	/** A plain string type. */
	STRING,
	/** A plain number type. */
	NUMBER,
	/** A plain date type. */
	DATE,
	/** A list of string type. */
	STRING_LIST,
	/** A list of number type. */
	NUMBER_LIST,
	/** A map with string keys and string values */
	STRING_MAP,
	/** A map with string keys and number values */
	NUMBER_MAP;

	/** Mapping our EKeyedObjectType to a binary representation */
	@NotExported
	private final byte[] binaryRepresentation = new byte[] { (byte) ordinal() };

	/** Returns a binary representation for this EKeyedObjectType. */
	public byte[] getBinaryRepresentation() {
		// The array is shared, so callers must not modify it.
		return binaryRepresentation;
	}

	/** Returns true if this instance describes a list type. */
	public boolean isList() {
		return this == STRING_LIST || this == NUMBER_LIST;
	}

	/** Returns true if this instance describes a map type. */
	public boolean isMap() {
		return this == STRING_MAP || this == NUMBER_MAP;
	}

	/** Returns true if this is a scalar (non-list, non-map) instance. */
	public boolean isScalar() {
		return !(isList() || isMap());
	}

	/** Returns the type of an element in a list/map. */
	public EKeyedObjectType getElementType() {
		return switch (this) {
		// Scalar types are their own element type.
		case STRING, NUMBER, DATE -> this;
		case STRING_LIST, STRING_MAP -> STRING;
		case NUMBER_LIST, NUMBER_MAP -> NUMBER;
		};
	}

	/** Creates an {@link EKeyedObjectType} from a binary representation */
	public static EKeyedObjectType fromBinaryRepresentation(byte[] value) {
		// Only the first byte is read, and it is the ordinal; reordering or inserting constants
		// would change how stored type bytes decode.
		return values()[value[0]];
	}

	/** Converts a timestamp (milliseconds since the epoch) to an ISO date string (e.g. "1970-01-02") in UTC. */
	public static String timestampToDateString(long timestamp) {
		return DateTimeFormatter.ISO_LOCAL_DATE
				.format(LocalDateTime.ofEpochSecond(Math.floorDiv(timestamp, 1000), 0, ZoneOffset.UTC).toLocalDate());
	}
}
