// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol;

/** Options of an item query. */
public enum GetItemsOptions {

	/** Also return whether items are branches. */
	INCLUDE_BRANCH_INFO
}