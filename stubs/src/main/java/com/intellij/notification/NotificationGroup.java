// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.notification;

/** A group of notifications with a default display type. */
public final class NotificationGroup {

	private final String displayId;

	private final NotificationDisplayType defaultDisplayType;

	/**
	 * This stub keeps no registry, unlike the platform, which registers each group under its id.
	 */
	private NotificationGroup(String displayId, NotificationDisplayType defaultDisplayType) {
		this.displayId = displayId;
		this.defaultDisplayType = defaultDisplayType;
	}

	/** A group shown in balloons. */
	public static NotificationGroup balloonGroup(String displayId) {
		return new NotificationGroup(displayId, NotificationDisplayType.BALLOON);
	}

	/** A group that is only logged. */
	public static NotificationGroup logOnlyGroup(String displayId) {
		return new NotificationGroup(displayId, NotificationDisplayType.NONE);
	}

	/** The group id. */
	public String getDisplayId() {
		return displayId;
	}

	/* package */ NotificationDisplayType getDefaultDisplayType() {
		return defaultDisplayType;
	}

	/** Creates a notification of this group. */
	public Notification createNotification(String title, String content, NotificationType type,
			NotificationListener listener) {
		return new Notification(this, title, content, type, listener);
	}
}
