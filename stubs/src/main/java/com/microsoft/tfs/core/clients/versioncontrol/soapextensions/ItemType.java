// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Kind of an item. */
public enum ItemType {

	/** A file. */
	FILE,

	/** A folder. */
	FOLDER
}