// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** Failure of a JCo call. */
public class JCoException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Error group of a failed destination configuration or connection. */
	public static final int JCO_ERROR_CONFIGURATION = 121;

	/** Constructor with the error group (not kept by this stand-in) and the message. */
	public JCoException(int group, String message) {
		super(message);
	}
}
