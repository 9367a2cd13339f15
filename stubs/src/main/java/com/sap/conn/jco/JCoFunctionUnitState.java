// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** State of a bgRFC unit in the SAP system. */
public enum JCoFunctionUnitState {

	/** Received and committed. */
	COMMITTED,

	/** Being processed. */
	IN_PROCESS,

	/** Confirmed by the sender. */
	CONFIRMED,

	/** Rolled back. */
	ROLLED_BACK,

	/** Unknown to the system. */
	NOT_FOUND
}
