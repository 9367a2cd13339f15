// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

/** A property event of a virtual file. */
public class VirtualFilePropertyEvent extends VirtualFileEvent {

	/** Creates the event. */
	public VirtualFilePropertyEvent(VirtualFile file, boolean fromRefresh) {
		super(file, fromRefresh);
	}
}
