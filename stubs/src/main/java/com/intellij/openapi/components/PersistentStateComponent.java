// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.components;

/** A component whose state the platform stores. */
public interface PersistentStateComponent<T> {

	/** The state to store. */
	T getState();

	/** Loads a stored state. */
	void loadState(T state);
}
