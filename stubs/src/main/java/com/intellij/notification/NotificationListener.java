// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

/** Called when a link in a notification is clicked. */
@FunctionalInterface
public interface NotificationListener {

	/** Handles the click. */
	void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}
