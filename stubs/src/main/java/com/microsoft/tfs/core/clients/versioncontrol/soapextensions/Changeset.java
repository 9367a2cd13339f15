// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import java.util.Calendar;

/** A changeset. */
public interface Changeset {

	/** Returns the ID. */
	int getChangesetID();

	/** Returns the date of the changeset. */
	Calendar getDate();

	/** Returns the name of the owner (author) of the changeset. */
	String getOwner();

	/** Returns the comment (commit message) of the changeset. */
	String getComment();
}
