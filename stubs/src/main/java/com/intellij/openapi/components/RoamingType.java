// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.components;

/** Whether stored state roams between machines. */
public enum RoamingType {
	/** Roams (the default). */
	DEFAULT,
	/** Stays on this machine. */
	DISABLED
}
