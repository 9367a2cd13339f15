// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** Metadata of the functions of an SAP system. */
public interface JCoRepository {

	/** Returns the function with the given name or null. */
	JCoFunction getFunction(String functionName) throws JCoException;
}
