// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** Functions that are executed together in the background (bgRFC). */
public interface JCoFunctionUnit {

	/** Adds a function. */
	void addFunction(JCoFunction function);

	/** Adds the queue the unit is processed in. */
	void addQueueName(String queueName);

	/** Returns the identifier of the unit. */
	JCoUnitIdentifier getIdentifier();

	/** Sends the unit to the system. */
	void commit(JCoDestination destination) throws JCoException;
}
