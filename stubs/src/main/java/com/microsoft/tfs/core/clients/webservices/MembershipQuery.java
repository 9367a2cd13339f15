// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.webservices;

/** How much membership an identity is read with. */
public enum MembershipQuery {

	/** No membership. */
	NONE,

	/** All direct and indirect members. */
	EXPANDED
}
