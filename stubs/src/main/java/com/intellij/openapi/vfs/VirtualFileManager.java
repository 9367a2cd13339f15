// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

/** Keeps the virtual file listeners; the host reports content changes through it. */
public class VirtualFileManager {

	private static final VirtualFileManager INSTANCE = new VirtualFileManager();

	private final List<VirtualFileListener> listeners = new CopyOnWriteArrayList<>();

	/** The manager. */
	public static VirtualFileManager getInstance() {
		return INSTANCE;
	}

	/** Adds a listener. */
	public void addVirtualFileListener(VirtualFileListener listener) {
		listeners.add(listener);
	}

	/** Adds a listener that is removed when the parent is disposed. */
	public void addVirtualFileListener(VirtualFileListener listener, Disposable parent) {
		addVirtualFileListener(listener);
		Disposer.register(parent, () -> listeners.remove(listener));
	}

	/** Tells every listener that the content of a file changed (called by the host). */
	public void fireContentsChanged(VirtualFileEvent event) {
		// Only content changes are fired here; the platform fires every event kind.
		listeners.forEach(listener -> listener.contentsChanged(event));
	}
}
