// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.webservices;

/** Scope of the extended properties read with identities. */
public enum IdentityPropertyScope {

	/** No properties. */
	NONE
}
