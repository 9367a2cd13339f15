package org.solmerio.engine.index.option;

/** Parameter type for options. */
public enum EOptionParameterType {

	/** Value is of type integer */
	INTEGER,

	/** Value is of type double */
	DOUBLE,

	/** Value is of type string */
	STRING,

	/** Value is of type boolean */
	BOOLEAN,

	/** Value is of type string, but is a password that should be hidden */
	PASSWORD,

	/**
	 * Value is of type string, but is a multiline string. It might be treated differently by the external
	 * interface.
	 */
	MULTILINE,

	/** Value is of type long, but represents a date. */
	DATE,

	/** The value is a cron pattern to schedule a trigger. */
	SCHEDULE,

	/** The value has a custom (structured) type, edited by a dedicated editor (see {@link ACustomTypeOption}). */
	CUSTOM
}
