/*
 * Turns notification requests from NotificationServiceBase and INotificationService into IntelliJ
 * balloons and text notifications. Titles and texts are looked up through MessageBundles by key,
 * with display strings of resources or mapping roots filled in. Configuration warnings link either
 * to the server settings page or to the mapping settings page, depending on what must be fixed.
 * The pre-commit info balloon reacts to a click by enabling result fetching in the project's
 * UiPreferences and opening the results tool window. The same instance also acts as the
 * plugin-wide logger and forwards messages to an IntelliJ Logger created under the plugin id.
 */
package com.melnevo.ide.intellij.notification.services;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.plugin.util.PluginLogger;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.mappings.settings.MappingSettingsPage;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.util.Collection;

/**
 * Handles showing notifications to the user. Provides informational notifications (e.g. on pre-commit results) and
 * warning/error notifications that indicate some kind of (configuration) problem. It also implements the logging
 * delegation methods mandated by {@link PluginLogger}.
 */
public class IntellijNotificationService extends NotificationServiceBase {

	/**
	 * Used both as the plugin identifier and as the category name of the IntelliJ logger below.
	 */
	public static final String PLUGIN_ID = "com.melnevo.ide.intellij";
	private static final Logger LOGGER = Logger.getInstance(PLUGIN_ID);

	public IntellijNotificationService() {
		// Hands this instance to PluginLogger at construction, so logging calls made through
		// PluginLogger end up in the delegation methods at the end of this class.
		PluginLogger.setLogger(this);
	}

	@Override
	public void showPreCommitResultsAvailableInfo(TargetSlot txSlot, Collection<FindingUpdate> findingUpdates) {
		// The title summarizes the target slot. The body joins the finding-update summaries with
		// single spaces and inserts them into the bundle message.
		String title = INotificationService.summarize(txSlot);
		String content = MessageBundles.getMessage(getClass(), "IntellijNotificationService.preCommitResultsAvailableInfo.message",
				String.join(" ", INotificationService.summarize(findingUpdates)));
		NotificationUtils.displayInfoBalloonWithClickListener(title, content, project -> {
			// The click listener receives the project the balloon was clicked in. Fetching is
			// switched on before the window opens, so the tool window can load results when it is
			// shown.
			project.getComponent(UiPreferences.class).setFetchPreCommitResults(true);
			ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Pre-Commit Results");
			// open the tool window
			toolWindow.show(null);
		});
	}

	@Override
	public void showConnectionError(String message) {
		// The message is logged first and then shown to the user, so connection problems also
		// appear in the IDE log.
		warn(message);
		// The cast goes through the raw Class type so that MelnevoSettingsPage.class is accepted
		// where a Configurable class is expected.
		NotificationUtils.displayErrorBalloonWithSettingsDialog(
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.connectionError.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.connectionError.content", message),
				(Class<? extends Configurable>) (Class) MelnevoSettingsPage.class);
	}

	@Override
	protected void showResourceOutsideMappingRootWarning(ResourceReference resource) {
		// This warning only shows text and offers no settings link, unlike the balloon warnings
		// below.
		NotificationUtils.displayWarningTextNotification(
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.resourceOutsideMappingRoot.message", resource.toDisplayString()));
	}

	@Override
	protected void showNoServersConfiguredWarning() {
		NotificationUtils.displayWarningBalloonWithSettingsDialog(MessageBundles.getMessage(getClass(), "IntellijNotificationService.noServersConfiguredConfiguredBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noServersConfiguredConfiguredBalloon.message"),
				(Class<? extends Configurable>) (Class) MelnevoSettingsPage.class);
	}

	@Override
	protected void showMelnevoServerUnknownWarning() {
		NotificationUtils.displayWarningBalloonWithSettingsDialog(MessageBundles.getMessage(getClass(), "IntellijNotificationService.melnevoServerUnknownBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.melnevoServerUnknownBalloon.message"),
				(Class<? extends Configurable>) (Class) MelnevoSettingsPage.class);
	}

	@Override
	protected void showNoMelnevoServerWarning(ResourceReference mappingRoot) {
		// Problems with server, project or mapping configuration for a mapping root open the
		// mapping settings page rather than the server settings page.
		NotificationUtils.displayWarningBalloonWithSettingsDialog(MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMelnevoServerBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMelnevoServerBalloon.message", mappingRoot.toDisplayString()),
				MappingSettingsPage.class);
	}

	@Override
	protected void showNoMelnevoProjectWarning(ResourceReference mappingRoot) {
		NotificationUtils.displayWarningBalloonWithSettingsDialog(MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMelnevoProjectBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMelnevoProjectBalloon.message", mappingRoot.toDisplayString()),
				MappingSettingsPage.class);
	}

	@Override
	protected void showMappingRootNotConfiguredWarning(ResourceReference mappingRoot) {
		NotificationUtils.displayWarningBalloonWithSettingsDialog(MessageBundles.getMessage(getClass(), "IntellijNotificationService.mappingRootNotConfiguredBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.mappingRootNotConfiguredBalloon.message", mappingRoot.toDisplayString()),
				MappingSettingsPage.class);
	}

	@Override
	protected void showNoMappingFoundWarning(ResourceReference resource, ResourceReference mappingRoot) {
		NotificationUtils.displayWarningBalloonWithSettingsDialog(MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMappingFoundBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMappingFoundBalloon.message", mappingRoot.toDisplayString()),
				MappingSettingsPage.class);
	}

	@Override
	public void reportUserFriendlyError(String errorMessage) {
		// The message is shown exactly as given, without a bundle lookup.
		NotificationUtils.displayErrorTextNotification(errorMessage);
	}

	@Override
	public void reportUserFriendlyWarning(String errorMessage) {
		NotificationUtils.displayWarningTextNotification(errorMessage);
	}

	@Override
	public void reportUserFriendlyInfo(String infoMessage) {
		NotificationUtils.displayInfoTextNotification(infoMessage);
	}

	@Override
	public void showServerIdNotFoundError(String serverName) {
		// The bundle message is built once and reused for both the log entry and the error
		// notification.
		String errorMessage = MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverIdNotFoundError.content", serverName);
		warn(errorMessage);
		reportUserFriendlyError(errorMessage);
	}

	// Implementation of logging delegation methods

	@Override
	public void debug(Object message) {
		// The message must be non-null, since its toString() result is what gets logged. The same
		// holds for every delegation method below.
		LOGGER.debug(message.toString());
	}

	@Override
	public void debug(Object message, Throwable t) {
		LOGGER.debug(message.toString(), t);
	}

	@Override
	public void info(Object message) {
		LOGGER.info(message.toString());
	}

	@Override
	public void info(Object message, Throwable t) {
		LOGGER.info(message.toString(), t);
	}

	@Override
	public void warn(Object message) {
		LOGGER.warn(message.toString());
	}

	@Override
	public void warn(Object message, Throwable t) {
		LOGGER.warn(message.toString(), t);
	}

	@Override
	public void error(Object message) {
		LOGGER.warn(message.toString());
	}

	@Override
	public void error(Object message, Throwable t) {
		LOGGER.warn(message.toString(), t);
	}
}
