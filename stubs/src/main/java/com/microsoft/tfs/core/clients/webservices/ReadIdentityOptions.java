// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.webservices;

/** Options of reading identities. */
public enum ReadIdentityOptions {

	/** No options. */
	NONE
}
