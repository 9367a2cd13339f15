// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.intellij.openapi.Disposable;

/** Keeps the parent-child tree of disposables: disposing a parent disposes its children first. */
public final class Disposer {

	private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();

	private Disposer() {
	}

	/** Registers the child to be disposed with the parent. */
	public static synchronized void register(Disposable parent, Disposable child) {
		CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
	}

	/** Disposes the children of the disposable (last registered first), then the disposable. */
	public static void dispose(Disposable disposable) {
		List<Disposable> children;
		synchronized (Disposer.class) {
			children = CHILDREN.remove(disposable);
		}
		if (children != null) {
			for (int i = children.size() - 1; i >= 0; i--) {
				dispose(children.get(i));
			}
		}
		disposable.dispose();
	}
}
