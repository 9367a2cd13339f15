// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** A remote function module call. */
public interface JCoFunction {

	/** Returns the name of the function module. */
	String getName();

	/** Executes the function in the system. */
	void execute(JCoDestination destination) throws JCoException;

	/** Returns the import parameters. */
	JCoParameterList getImportParameterList();

	/** Returns the export parameters. */
	JCoParameterList getExportParameterList();
}
