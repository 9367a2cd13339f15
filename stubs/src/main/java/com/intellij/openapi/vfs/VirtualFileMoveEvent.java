// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

/** A move event of a virtual file. */
public class VirtualFileMoveEvent extends VirtualFileEvent {

	/** Creates the event. */
	public VirtualFileMoveEvent(VirtualFile file, boolean fromRefresh) {
		super(file, fromRefresh);
	}
}
