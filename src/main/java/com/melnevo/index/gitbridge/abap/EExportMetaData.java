package com.melnevo.index.gitbridge.abap;

/** Enumerates the elements of the export_meta_data.xml file. */
public enum EExportMetaData {

	/**
	 * The record element that wraps one row of values in the XML file.
	 */
	item,

	/** Unique ID of the SAP system */
	SYSID,

	/** If true every object is exported, otherwise only some */
	IS_FULL_EXPORT,

	/** Denotes the time point, until which data has been exported. */
	TO_DATE,
	/**
	 * Time part that pairs with TO_DATE.
	 */
	TO_TIME,

	/** Denotes the time zone offset of the SAP server */
	TIMEZONE,

	/** Denotes the time point when exporting data to the file finished. */
	FINISHED_DATE,
	/**
	 * Time part that pairs with FINISHED_DATE.
	 */
	FINISHED_TIME,
	
}
