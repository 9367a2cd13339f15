// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import com.intellij.openapi.project.Project;

/** A notification; the stand-in shows none: notify() logs it and records it for the host. */
public class Notification {

	private static final Logger LOGGER = Logger.getLogger(Notification.class.getName());

	private static final List<Notification> DELIVERED = new CopyOnWriteArrayList<>();

	private final NotificationGroup group;

	private final String title;

	private final String content;

	private final NotificationType type;

	private final NotificationListener listener;

	private volatile boolean expired;

	/* package */ Notification(NotificationGroup group, String title, String content, NotificationType type,
			NotificationListener listener) {
		this.group = group;
		this.title = title;
		this.content = content;
		this.type = type;
		this.listener = listener;
	}

	/** The notifications delivered so far, oldest first. */
	public static List<Notification> getDelivered() {
		return new ArrayList<>(DELIVERED);
	}

	/** Delivers the notification (the project may be null): logs and records it. */
	public void notify(Project project) {
		NotificationDisplayType displayType = NotificationsConfiguration.getNotificationsConfiguration()
				.getDisplayType(group);
		LOGGER.info(() -> String.format("[%s %s %s] %s: %s", group.getDisplayId(), displayType, type, title, content));
		DELIVERED.add(this);
	}

	/** Marks the notification as done with. */
	public void expire() {
		// Only sets a flag in this stub, unlike the platform, where expiring also hides a balloon
		// already shown.
		expired = true;
	}

	/** Whether the notification was expired. */
	public boolean isExpired() {
		return expired;
	}

	/** The title. */
	public String getTitle() {
		return title;
	}

	/** The content. */
	public String getContent() {
		return content;
	}

	/** The type. */
	public NotificationType getType() {
		return type;
	}

	/** The listener for link clicks, or null. */
	public NotificationListener getListener() {
		return listener;
	}
}
