// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** Connection settings of an SAP system. */
public interface JCoDestination {

	/** Returns the function repository of the system. */
	JCoRepository getRepository() throws JCoException;

	/** Checks that the system can be reached. */
	void ping() throws JCoException;

	/** Confirms a committed unit so the system may forget it. */
	void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException;

	/** Returns the state of the bgRFC unit with the given identifier in the system. */
	JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException;
}
