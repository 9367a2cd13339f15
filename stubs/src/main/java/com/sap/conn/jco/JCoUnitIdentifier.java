// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** Identifier of a bgRFC unit. */
public record JCoUnitIdentifier(String getID, Type getType) {

	/** Kind of a unit. */
	public enum Type {

		/** Queued unit (processed in order). */
		TYPE_Q
	}
}
