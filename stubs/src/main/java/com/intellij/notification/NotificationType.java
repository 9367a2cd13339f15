// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.notification;

/** The kind of a notification. */
public enum NotificationType {
	/** Information. */
	INFORMATION,
	/** Warning. */
	WARNING,
	/** Error. */
	ERROR
}
