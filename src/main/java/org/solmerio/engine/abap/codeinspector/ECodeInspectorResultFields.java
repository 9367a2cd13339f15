package org.solmerio.engine.abap.codeinspector;

/**
 * The fields of the exported SAP Code Inspector results (one "item" record per result); the constant names are the
 * element names of the export.
 */
public enum ECodeInspectorResultFields {

	/** The record element. */
	item,

	/** ID of the inspection. */
	INSPECID,

	/** Version of the inspection. */
	INSPECVERS,

	/** User who ran the inspection. */
	CIUSER,

	/** Type of the inspected object. */
	OBJTYPE,

	/** Name of the inspected object. */
	OBJNAME,

	/** The test (class name of the Code Inspector test). */
	TEST,

	/** Number of errors. */
	ERRCNT,

	/** Consecutive number of the result. */
	CONSECCNT,

	/** Name of the sub object (e.g. include) of the result. */
	SOBJNAME,

	/** Type of the sub object of the result. */
	SOBJTYPE,

	/** Line of the result in the sub object. */
	LINE,

	/** Column of the result. */
	COL,

	/** Kind (message type: E, W or N). */
	KIND,

	/** Message code. */
	CODE,

	/** First message parameter. */
	PARAM1,

	/** Second message parameter. */
	PARAM2,

	/** Third message parameter. */
	PARAM3,

	/** Fourth message parameter. */
	PARAM4,

	/** The message text (may contain placeholders &1 to &4). */
	TEXT
}
