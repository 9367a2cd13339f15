// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

/** A copy event of a virtual file. */
public class VirtualFileCopyEvent extends VirtualFileEvent {

	/** Creates the event. */
	public VirtualFileCopyEvent(VirtualFile file, boolean fromRefresh) {
		super(file, fromRefresh);
	}
}
