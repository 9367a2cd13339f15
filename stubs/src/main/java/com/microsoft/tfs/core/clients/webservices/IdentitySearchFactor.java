// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.webservices;

/** Attribute an identity is searched by. */
public enum IdentitySearchFactor {

	/** The display name. */
	DISPLAY_NAME,

	/** The identifier (SID). */
	IDENTIFIER
}
