// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.ui;

/** The message of a failed validation. */
public class ValidationInfo {

	/** The message. */
	public final String message;

	/** Creates the info. */
	public ValidationInfo(String message) {
		this.message = message;
	}
}
