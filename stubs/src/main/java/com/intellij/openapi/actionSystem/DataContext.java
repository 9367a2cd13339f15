// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

/** Gives data by id for an action. */
@FunctionalInterface
public interface DataContext {

	/** The data for the id, or null. */
	Object getData(String dataId);

	/** The data for the key, or null. */
	default <T> T getData(DataKey<T> key) {
		return key.getData(this);
	}
}
