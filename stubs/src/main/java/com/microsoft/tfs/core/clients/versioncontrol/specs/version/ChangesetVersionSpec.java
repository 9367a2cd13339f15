// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** The version at a changeset. */
public class ChangesetVersionSpec extends VersionSpec {

	private final int changeset;

	/** Constructor. */
	public ChangesetVersionSpec(int changeset) {
		this.changeset = changeset;
	}

	/** Returns the changeset ID. */
	public int getChangeset() {
		return changeset;
	}
}