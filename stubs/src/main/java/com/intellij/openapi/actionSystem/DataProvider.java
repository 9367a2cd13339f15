// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

/** A component that gives data to the data contexts of its descendants. */
@FunctionalInterface
public interface DataProvider {

	/** The data for the id, or null. */
	Object getData(String dataId);
}
