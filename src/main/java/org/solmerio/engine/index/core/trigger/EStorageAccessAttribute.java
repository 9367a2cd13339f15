package org.solmerio.engine.index.core.trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * Trigger configuration attributes for store access, each with the name used in the index
 * specification.
 */
public enum EStorageAccessAttribute {
	/** Name of attribute for trigger configuration: read-only store of current parent. */
	READ_ONLY_INDEX_ATTRIBUTE_NAME("r-index"),

	/** Name of attribute for trigger configuration: read-only store of previous parent. */
	READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME("r-prev-index"),

	/** Name of attribute for trigger configuration: read-only store of all parents. */
	READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME("r-all-parent-indexes"),

	/** Name of attribute for trigger configuration: read-write store. */
	READ_WRITE_INDEX_ATTRIBUTE_NAME("rw-index"),

	/** Name of attribute for trigger configuration: read-only raw store. */
	RAW_STORE_ATTRIBUTE_NAME("raw-store"),

	/** Name of attribute for trigger configuration: read-only delta input. */
	DELTA_ATTRIBUTE_NAME("delta"),

	/** Name of attribute for trigger configuration: read-only access to a global store. */
	READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME("r-global"),

	/** Name of attribute for trigger configuration: read-write access to a global store. */
	READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME("rw-global");

	/** The name of the attribute used in the index specification */
	private final String attributeName;

	/** Map of the names of the enums */
	private static final Map<String, EStorageAccessAttribute> byName = new HashMap<>();

	/** Private constructor */
	private EStorageAccessAttribute(String attributeName) {
		this.attributeName = attributeName;
	}

	/** Returns the name of the parameter (in the scheduling specification) */
	public String getAttributeName() {
		return attributeName;
	}

	/** Returns the enum for the given string or null */
	public static EStorageAccessAttribute getByAttributeName(String attributeName) {
		// The map is filled lazily on first use without synchronization, so concurrent first calls
		// can both fill it or read it half-filled.
		if (byName.isEmpty()) {
			for (EStorageAccessAttribute value : values()) {
				byName.put(value.getAttributeName(), value);
			}
		}

		// An unknown attribute name gives null.
		return byName.get(attributeName);
	}
}
