// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Which items a query returns with regard to deletion. */
public enum DeletedState {

	/** Deleted and existing items. */
	ANY,

	/** Only existing items. */
	NON_DELETED
}