// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

/** A file system of virtual files. */
public abstract class VirtualFileSystem {

	/** The URL protocol of the file system. */
	public abstract String getProtocol();
}
