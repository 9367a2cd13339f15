// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.notification;

/** How notifications of a group are shown. */
public enum NotificationDisplayType {
	/** Not shown, only logged. */
	NONE,
	/** Shown in a balloon. */
	BALLOON
}
