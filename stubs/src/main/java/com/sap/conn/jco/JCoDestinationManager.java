// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** Looks up destinations (SAP systems) by name. */
public final class JCoDestinationManager {

	private JCoDestinationManager() {
	}

	/** Throws, as the SAP JCo library is not part of this build. */
	public static JCoDestination getDestination(String destinationName) throws JCoException {
		throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Cannot open destination " + destinationName
				+ ": the SAP JCo library is not available in this build of Melnevo.");
	}
}
