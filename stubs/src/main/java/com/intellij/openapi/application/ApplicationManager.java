// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.application;

/** Gives the one application. */
public final class ApplicationManager {

	private static final Application APPLICATION = new Application();

	private ApplicationManager() {
	}

	/** The application. */
	public static Application getApplication() {
		return APPLICATION;
	}
}
