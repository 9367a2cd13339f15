// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Provides the connection properties of JCo destinations (SAP systems) by destination name. */
public interface DestinationDataProvider {

	/** Property key: application server host. */
	String JCO_ASHOST = "jco.client.ashost";

	/** Property key: system number. */
	String JCO_SYSNR = "jco.client.sysnr";

	/** Property key: message server host. */
	String JCO_MSHOST = "jco.client.mshost";

	/** Property key: message server service (port). */
	String JCO_MSSERV = "jco.client.msserv";

	/** Property key: logon group. */
	String JCO_GROUP = "jco.client.group";

	/** Property key: SAP router string. */
	String JCO_SAPROUTER = "jco.client.saprouter";

	/** Property key: SAP client. */
	String JCO_CLIENT = "jco.client.client";

	/** Property key: user. */
	String JCO_USER = "jco.client.user";

	/** Property key: password. */
	String JCO_PASSWD = "jco.client.passwd";

	/** Property key: SNC mode (0 or 1). */
	String JCO_SNC_MODE = "jco.client.snc_mode";

	/** Property key: SNC partner name. */
	String JCO_SNC_PARTNERNAME = "jco.client.snc_partnername";

	/** Property key: own SNC name. */
	String JCO_SNC_MYNAME = "jco.client.snc_myname";

	/** Property key: path of the SNC library. */
	String JCO_SNC_LIBRARY = "jco.client.snc_lib";

	/** Property key: whether SNC single sign-on is used (0 or 1). */
	String JCO_SNC_SSO = "jco.client.snc_sso";

	/** Returns the properties of the destination with the given name, or null if it is unknown. */
	Properties getDestinationProperties(String destinationName);

	/** Returns whether the provider notifies about changed destinations. */
	boolean supportsEvents();

	/** Sets the listener to notify about changed destinations. */
	void setDestinationDataEventListener(DestinationDataEventListener listener);
}
