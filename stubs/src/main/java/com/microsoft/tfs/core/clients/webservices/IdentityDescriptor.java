// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.webservices;

/** Identifies an identity. */
public interface IdentityDescriptor {

	/** Returns the type of the identity. */
	String getIdentityType();

	/** Returns the identifier (SID). */
	String getIdentifier();
}
