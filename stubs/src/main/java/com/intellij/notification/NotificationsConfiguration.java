// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The display type chosen for each notification group. */
public class NotificationsConfiguration {

	private static final NotificationsConfiguration INSTANCE = new NotificationsConfiguration();

	private final Map<String, NotificationDisplayType> displayTypes = new ConcurrentHashMap<>();

	/** The configuration. */
	public static NotificationsConfiguration getNotificationsConfiguration() {
		return INSTANCE;
	}

	/** Sets the display type of the group; logging and reading aloud are not kept by the stand-in. */
	public void changeSettings(String groupDisplayName, NotificationDisplayType displayType, boolean shouldLog,
			boolean shouldReadAloud) {
		displayTypes.put(groupDisplayName, displayType);
	}

	/* package */ NotificationDisplayType getDisplayType(NotificationGroup group) {
		return displayTypes.getOrDefault(group.getDisplayId(), group.getDefaultDisplayType());
	}
}
