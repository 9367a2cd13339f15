package org.solmerio.engine.index.migration;

/**
 * Acts as simple type versioning for Melnevo's storage system. Each change
 * of the storage system in such a way that older versions of Melnevo cannot
 * read the location anymore gets a new entry in this enum.
 * 
 * This is called the storage system version.
 * 
 * We never delete older storage system versions as we want all migrations to be
 * applicable to all versions.
 */
public enum EStorageSystemVersion {

	/** This also represent the ANY version */
	VERSION_1_0_0,

	/**
	 * Constants are compared by declaration order, so each new storage system version goes after
	 * every existing one and older entries stay in place.
	 */
	STORAGE_SYSTEM_V2,

	STORAGE_SYSTEM_V3,

	STORAGE_SYSTEM_V4,

	STORAGE_SYSTEM_V5,

	STORAGE_SYSTEM_V6,

	STORAGE_SYSTEM_V7,

	STORAGE_SYSTEM_V8,

	STORAGE_SYSTEM_V9,

	STORAGE_SYSTEM_V10,

	STORAGE_SYSTEM_V11,

	STORAGE_SYSTEM_V12,

	STORAGE_SYSTEM_V13,

	STORAGE_SYSTEM_V14,

	STORAGE_SYSTEM_V15,

	STORAGE_SYSTEM_V16,

	/**
	 * The B suffix still sits between V16 and V17 in ordinal order, so anything comparing ordinals
	 * treats it as newer than V16.
	 */
	STORAGE_SYSTEM_V16B,

	STORAGE_SYSTEM_V17,

	STORAGE_SYSTEM_V18,

	STORAGE_SYSTEM_V19,

	STORAGE_SYSTEM_V20,

	STORAGE_SYSTEM_V21,

	STORAGE_SYSTEM_V22,

	STORAGE_SYSTEM_V23,

	STORAGE_SYSTEM_V24,

	STORAGE_SYSTEM_V25,

	STORAGE_SYSTEM_V26,

	STORAGE_SYSTEM_V27,

	STORAGE_SYSTEM_V28,

	STORAGE_SYSTEM_V29,

	STORAGE_SYSTEM_V30,

	STORAGE_SYSTEM_V31,

	STORAGE_SYSTEM_V32,

	STORAGE_SYSTEM_V33,

	STORAGE_SYSTEM_V34,

	STORAGE_SYSTEM_V35,

	STORAGE_SYSTEM_V36,

	STORAGE_SYSTEM_V37,

	STORAGE_SYSTEM_V38,

	STORAGE_SYSTEM_V39,

	STORAGE_SYSTEM_V40,

	STORAGE_SYSTEM_V41,

	STORAGE_SYSTEM_V42,

	STORAGE_SYSTEM_V43,

	STORAGE_SYSTEM_V44,

	STORAGE_SYSTEM_V45,

	STORAGE_SYSTEM_V46,

	STORAGE_SYSTEM_V47,

	STORAGE_SYSTEM_V48,

	STORAGE_SYSTEM_V49,

	STORAGE_SYSTEM_V50,

	STORAGE_SYSTEM_V51,

	STORAGE_SYSTEM_V52,

	STORAGE_SYSTEM_V53,

	STORAGE_SYSTEM_V54,

	STORAGE_SYSTEM_V55,

	STORAGE_SYSTEM_V56,

	STORAGE_SYSTEM_V57,

	/**
	 * Consecutive entries with no gap between them behave exactly like the spaced ones, since only
	 * their order counts.
	 */
	STORAGE_SYSTEM_V58,
	STORAGE_SYSTEM_V59,
	STORAGE_SYSTEM_V60,
	STORAGE_SYSTEM_V61,

	STORAGE_SYSTEM_V62,

	STORAGE_SYSTEM_V63,

	STORAGE_SYSTEM_V64,

	/**
	 * CURRENT_VERSION is taken from the last constant, so new versions must be appended here,
	 * after this one, and never inserted earlier or reordered.
	 */
	STORAGE_SYSTEM_V65;
	
	/** The current version, i.e. the last one declared. */
	public static final EStorageSystemVersion CURRENT_VERSION = EStorageSystemVersion
			.values()[EStorageSystemVersion.values().length - 1];

}
