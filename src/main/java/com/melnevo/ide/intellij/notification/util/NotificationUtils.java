package com.melnevo.ide.intellij.notification.util;

import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

/**
 * Bundles the notifications of the plugin under a uniform utility. Notifications are either sent through a balloon
 * notification group or through a log-only notification group.
 */
public class NotificationUtils {

    /**
     * The display ids of both groups are read from the message bundle, so
     * registerNotificationSettings must use the same ids or its settings apply to no group.
     */
    private static final NotificationGroup BALLOON_NOTIFICATION_GROUP = NotificationGroup
            .balloonGroup(MessageBundles.getMessage(NotificationUtils.class, "NotificationUtils.balloonGroup.displayId"));

    private static final NotificationGroup TEXT_ONLY_NOTIFICATION_GROUP = NotificationGroup
            .logOnlyGroup(
                    MessageBundles.getMessage(NotificationUtils.class, "NotificationUtils.textOnlyGroup.displayId"));

    private static final String MELNEVO = "Melnevo";

    /**
     * Configures the balloon group to be displayed as balloons and the log-only group to be displayed nowhere but in
     * the log.
     */
    public static void registerNotificationSettings() {
        // The two boolean arguments are passed unchanged to the platform for both groups; only the
        // display type differs between them.
        NotificationsConfiguration notificationsConfiguration = NotificationsConfiguration
                .getNotificationsConfiguration();
        notificationsConfiguration
                .changeSettings(BALLOON_NOTIFICATION_GROUP.getDisplayId(), NotificationDisplayType.BALLOON,
                        true,
                        false);
        // NONE keeps this group out of balloons while still recording its entries in the event
        // log.
        notificationsConfiguration
                .changeSettings(TEXT_ONLY_NOTIFICATION_GROUP.getDisplayId(), NotificationDisplayType.NONE,
                        true,
                        false);
    }

    /**
     * Displays an error balloon, which - when clicked - displays the given settings dialog.
     */
    public static void displayErrorBalloonWithSettingsDialog(String title, String content,
            Class<? extends Configurable> settingsDialogClass) {
        displayBalloonWithSettingsDialog(title, content, NotificationType.ERROR,
                project -> ShowSettingsUtil.getInstance().showSettingsDialog(project, settingsDialogClass));
    }

    /**
     * Displays a warning balloon, which - when clicked - displays the given settings dialog.
     */
    public static void displayWarningBalloonWithSettingsDialog(String title, String content,
            Class<? extends Configurable> settingsDialogClass) {
        displayBalloonWithSettingsDialog(title, content, NotificationType.WARNING,
                project -> ShowSettingsUtil.getInstance().showSettingsDialog(project, settingsDialogClass));
    }

    /**
     * Displays a balloon, which - when clicked - displays the settings dialog opened by the given click listener.
     */
    private static void displayBalloonWithSettingsDialog(String title, String content,
            NotificationType notificationType, Consumer<Project> clickListener) {
        displayBalloonWithClickListener(title, content, notificationType, clickListener);
    }

    /**
     * Display a corner balloon warning notification.
     */
    public static void displayWarningBalloonWithClickListener(String title, String content,
            Consumer<Project> clickListener) {
        displayBalloonWithClickListener(title, content, NotificationType.WARNING, clickListener);
    }

    /**
     * Display a corner balloon information notification.
     */
    public static void displayInfoBalloonWithClickListener(String title, String content,
            Consumer<Project> clickListener) {
        displayBalloonWithClickListener(title, content, NotificationType.INFORMATION, clickListener);
    }

    /**
     * Displays a balloon, which - when clicked - passes the focused project to the given click listener and expires.
     */
    private static void displayBalloonWithClickListener(String title, String content,
            NotificationType notificationType, Consumer<Project> clickListener) {
        // The project is looked up when the balloon is clicked, not when it is created, so the
        // click acts on whichever project has focus at that moment.
        NotificationListener listener = (notification, event) -> {
            // getResult() is read straight away instead of through a callback, so the data context
            // must already be resolved when the click arrives.
            DataContext dataContext = DataManager.getInstance().getDataContextFromFocus().getResult();
            // The project may be null if nothing focused belongs to a project; the listener
            // receives it unchanged.
            Project project = dataContext.getData(PlatformDataKeys.PROJECT);
            clickListener.consume(project);
            // Expiring after the click keeps a second click on the same balloon from running the
            // listener again.
            notification.expire();
        };

        displayBalloonNotification(title, content, notificationType, listener);
    }

    /**
     * Display a corner balloon error notification.
     */
    public static void displayErrorBalloonNotification(String title, String content, NotificationListener listener) {
        displayBalloonNotification(title, content, NotificationType.ERROR, listener);
    }

    /**
     * Displays a notification of the balloon notification group.
     */
    private static void displayBalloonNotification(String title, String content, NotificationType notificationType,
            NotificationListener listener) {

        Notification notification = BALLOON_NOTIFICATION_GROUP.createNotification(title, content, notificationType,
                listener);
        notifyProject(notification);
    }

    /**
     * Displays a log-only error.
     */
    public static void displayErrorTextNotification(String message) {
        displayTextOnlyNotification(MELNEVO, message, NotificationType.ERROR);
    }

    /**
     * Displays a log-only warning.
     */
    public static void displayWarningTextNotification(String message) {
        displayTextOnlyNotification(MELNEVO, message, NotificationType.WARNING);
    }

    /**
     * Displays a log-only information.
     */
    public static void displayInfoTextNotification(String message) {
        displayTextOnlyNotification(MELNEVO, message, NotificationType.INFORMATION);
    }

    /**
     * Displays a notification of the log-only notification group.
     */
    private static void displayTextOnlyNotification(String title, String content,
            NotificationType notificationType) {
        // A null listener makes log-only entries inert; clicking them does nothing.
        Notification notification = TEXT_ONLY_NOTIFICATION_GROUP.createNotification(title, content, notificationType,
                null);
        notifyProject(notification);
    }

    /**
     * Shared by both groups: every notification is attached to the project of the focused
     * component, not to a caller-supplied project.
     */
    private static void notifyProject(Notification notification) {
        Consumer<DataContext> projectNotifier = dataContext -> {
            // A null project is passed through to notify, which then shows the notification
            // without binding it to a project.
            Project project = dataContext.getData(PlatformDataKeys.PROJECT);
            notification.notify(project);
        };

        // acquires the data context of the focused component on the EDT to determine the project to notify
        ApplicationManager.getApplication()
                .invokeLater(() -> DataManager.getInstance().getDataContextFromFocus().doWhenDone(projectNotifier));
    }

}
