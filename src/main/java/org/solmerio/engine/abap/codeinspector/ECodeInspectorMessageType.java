package org.solmerio.engine.abap.codeinspector;

/** The kinds (severities) of Code Inspector messages, as given in the result's KIND field. */
public enum ECodeInspectorMessageType {

	/** Error. */
	E,

	/** Warning. */
	W,

	/** Information. */
	N
}
