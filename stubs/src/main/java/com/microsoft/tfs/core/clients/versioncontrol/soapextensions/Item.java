// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** A version-controlled file or folder. */
public interface Item {

	/** Returns the server path. */
	String getServerItem();

	/** Returns whether this is a file or a folder. */
	ItemType getItemType();

	/** Returns the URL the content can be downloaded from. */
	String getDownloadURL();

	/** Returns whether the item is a branch. */
	boolean isBranch();
}