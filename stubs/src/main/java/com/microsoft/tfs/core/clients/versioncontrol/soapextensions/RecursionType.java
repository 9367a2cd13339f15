// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** How deep a query descends below a path. */
public enum RecursionType {

	/** Only the path itself. */
	NONE,

	/** The path and its direct children. */
	ONE_LEVEL,

	/** The whole tree. */
	FULL
}