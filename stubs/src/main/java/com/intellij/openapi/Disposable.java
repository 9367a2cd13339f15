// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi;

/** Something that frees its resources when disposed. */
public interface Disposable {

	/** Frees the resources. */
	void dispose();
}
