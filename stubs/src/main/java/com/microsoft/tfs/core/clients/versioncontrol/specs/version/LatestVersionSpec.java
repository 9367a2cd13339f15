// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** The latest version. */
public final class LatestVersionSpec extends VersionSpec {

	/** The only instance. */
	public static final LatestVersionSpec INSTANCE = new LatestVersionSpec();

	private LatestVersionSpec() {
	}
}