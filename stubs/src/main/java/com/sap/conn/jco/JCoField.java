// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** A parameter of a function. */
public interface JCoField {

	/** Returns the name. */
	String getName();
}
