// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The source of a merge. */
public interface MergeSource {

	/** Returns the server path of the source. */
	String getServerItem();

	/** Returns the first merged changeset. */
	int getVersionFrom();

	/** Returns the last merged changeset. */
	int getVersionTo();
}