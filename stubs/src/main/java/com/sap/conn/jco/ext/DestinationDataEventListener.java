// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco.ext;

/** Is notified when the properties of a destination change. */
public interface DestinationDataEventListener {

	/** The properties of the destination have been changed. */
	void updated(String destinationName);

	/** The destination has been deleted. */
	void deleted(String destinationName);
}
