// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.webservices;

/** Identifiers of the groups every TFS collection has. */
public final class GroupWellKnownSIDConstants {

	/** SID of the group of all valid users of a collection ("Everyone"). */
	public static final String EVERYONE_GROUP_SID = "S-1-9-1551374245-1204400969-2402986413-2179408616-0-0-0-0-3";

	private GroupWellKnownSIDConstants() {
	}
}
