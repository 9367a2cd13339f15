// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

import java.util.EventObject;

/** A change of a virtual file. */
public class VirtualFileEvent extends EventObject {

	private final boolean fromRefresh;

	/** Creates an event; fromRefresh tells that the change was made outside the IDE. */
	public VirtualFileEvent(VirtualFile file, boolean fromRefresh) {
		super(file);
		this.fromRefresh = fromRefresh;
	}

	/** The changed file. */
	public VirtualFile getFile() {
		return (VirtualFile) getSource();
	}

	/** Whether the change was found by refreshing from the disk. */
	public boolean isFromRefresh() {
		return fromRefresh;
	}
}
