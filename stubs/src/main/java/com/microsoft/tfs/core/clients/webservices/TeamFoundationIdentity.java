// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.webservices;

/** A user or group known to TFS. */
public interface TeamFoundationIdentity {

	/** Returns the descriptor. */
	IdentityDescriptor getDescriptor();

	/** Returns the display name. */
	String getDisplayName();

	/** Returns the unique name. */
	String getUniqueName();

	/** Returns whether this is a group. */
	boolean isContainer();

	/** Returns the members (if read with membership). */
	IdentityDescriptor[] getMembers();

	/** Returns an extended property or null. */
	Object getProperty(String name);
}
