// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** A change of a changeset. */
public interface Change {

	/** Returns the changed item. */
	Item getItem();

	/** Returns the sources the change was merged from, or null. */
	MergeSource[] getMergeSources();
}