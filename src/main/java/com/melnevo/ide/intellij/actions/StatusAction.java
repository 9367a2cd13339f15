/*
 * Shows the connection state of the Melnevo server mapped to one project as an action whose icon
 * and text follow that state. A click either checks the server again or opens the matching
 * settings page. The constructor registers the action with the server state broadcast service,
 * stateChanged stores the latest state for this project's server in status, and update reads that
 * field each time the platform refreshes the presentation. A click with no project settings, or
 * with an unknown mapped server, sets status to NOT_CONFIGURED and opens settings; otherwise a
 * ServerStateUpdateTask is queued.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.client.tasks.ServerStateUpdateTask;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.mappings.settings.MappingSettingsPage;
import com.melnevo.ide.intellij.model.IntellijIDEProject;
import com.melnevo.ide.intellij.servers.ServerStateIconLookup;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Action that display the current status of the Melnevo server / connection.
 */
@SuppressWarnings("ComponentNotRegistered")
public class StatusAction extends AnAction implements AnAction.TransparentUpdate, IServerStateChangeListener {

    public static final String ID = "com.melnevo.ide.status";

    private final Project project;

    /**
     * Starts as UNREACHABLE until stateChanged reports a state for the mapped server or a click
     * finds the project not configured.
     */
    private EMelnevoServerState status = EMelnevoServerState.UNREACHABLE;

    private final IServiceRegistry serviceRegistry;

    private final IMelnevoServerManager serverManager;

    private final IIDEProjectSettingsService settingsService;

    private final INotificationService notificationService;

    private final IIDEProjectSettingsService projectSettingsService;

    private final ITaskExecutor taskExecutor;

    private final IServerStateBroadcastService serverStateBroadcastService;

    public StatusAction(Project project) {
        // The text and icon given here are only initial values; update replaces them with the ones
        // for the current status.
        super(EMelnevoServerState.REACHABLE.getDescription(), EMelnevoServerState.REACHABLE.getDescription(),
                MelnevoIcons.States.REACHABLE);

        this.project = project;
        this.serviceRegistry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
        this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        this.settingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
        this.notificationService = serviceRegistry.getService(INotificationService.class);
        this.projectSettingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
        this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
        this.serverStateBroadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);

        // Registers for state changes of every server; stateChanged filters for this project's own
        // server.
        serverStateBroadcastService.addChangeListener(this);
    }

    @Override
    public void update(AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        // Icon, text and description all come from status alone, so a state change shows up on the
        // next presentation refresh.
        presentation.setIcon(ServerStateIconLookup.lookupIcon(status));
        String actionForState = getActionForState(status);
        presentation.setText(actionForState);
        presentation.setDescription(actionForState);
    }

    @Override
    public void actionPerformed(AnActionEvent anActionEvent) {
        final IDEProjectSettings projectSettings =
                projectSettingsService.getSettings(new IntellijIDEProject(project));
        if (projectSettings == null) {
            status = EMelnevoServerState.NOT_CONFIGURED;
            respondToServerState();
            return;
        }

        // A null result means no server is known under the mapped name, and it is handled the same
        // way as missing settings.
        final NamedServerDetails server = serverManager.getServer(projectSettings.getMelnevoServer());
        if (server == null) {
            status = EMelnevoServerState.NOT_CONFIGURED;
            respondToServerState();
            return;
        }

        // The outcome is not applied here; status changes only when stateChanged is called.
        taskExecutor.execute(new ServerStateUpdateTask(serviceRegistry, server));
    }

    private void respondToServerState() {
        String description = status.getDescription();

        // Each state has its own response: settings pages for DISABLED_FOR_PROJECT, NOT_CONFIGURED
        // and NOT_AUTHENTICATED, a notification for UNREACHABLE and API_VERSION_MISMATCH, and both
        // for REACHABLE. Any other state does nothing.
        switch (status) {
            case DISABLED_FOR_PROJECT:
                ShowSettingsUtil.getInstance().showSettingsDialog(project, MappingSettingsPage.class);
                break;
            case NOT_CONFIGURED:
                respondToNotConfiguredState();
                break;
            case NOT_AUTHENTICATED:
                ShowSettingsUtil.getInstance().showSettingsDialog(project,
                        MelnevoSettingsPage.class);
                break;
            case UNREACHABLE:
                notificationService.reportUserFriendlyWarning(description);
                break;
            case REACHABLE:
                notificationService.reportUserFriendlyInfo(description);
                ShowSettingsUtil.getInstance().showSettingsDialog(project,
                        MelnevoSettingsPage.class);
                break;
            case API_VERSION_MISMATCH:
                notificationService.reportUserFriendlyError(description);
                break;
            default:
        }
    }

    private void respondToNotConfiguredState() {
        // no Melnevo server has been set up
        if (!serverManager.hasServers()) {
            ShowSettingsUtil.getInstance().showSettingsDialog(project,
                    MelnevoSettingsPage.class);
        } else {
            // Servers exist, so the mapping settings page is opened instead of the server page.
            ShowSettingsUtil.getInstance().showSettingsDialog(project,
                    MappingSettingsPage.class);
        }
    }

    private String getActionForState(EMelnevoServerState state) {
        switch (state) {
            case DISABLED_FOR_PROJECT:
                // Only this message takes an argument, the project name.
                return MessageBundles
                        .getMessage(getClass(), "StatusAction.melnevoServerState.disabled", project.getName());
            case NOT_CONFIGURED:
                return MessageBundles.getMessage(getClass(), "StatusAction.melnevoServerState.notConfigured");
            case NOT_AUTHENTICATED:
                return MessageBundles.getMessage(getClass(), "StatusAction.melnevoServerState.notAuthenticated");
            case UNREACHABLE:
                return MessageBundles.getMessage(getClass(), "StatusAction.melnevoServerState.unreachable");
            case REACHABLE:
                return MessageBundles.getMessage(getClass(), "StatusAction.melnevoServerState.reachable");
            case API_VERSION_MISMATCH:
                return MessageBundles.getMessage(getClass(), "StatusAction.melnevoServerState.apiMismatch");
            default:
                // Every enum constant needs a case here, because update calls this on each refresh
                // and would throw for a state without one.
                throw new IllegalArgumentException("Unexpected state for plugin: " + state);
        }
    }

    @Override
    public void stateChanged(NamedServerDetails serverDetails, EMelnevoServerState state) {
        // Events can arrive after the project is closed, and settings are not looked up for a
        // disposed project.
        if (project.isDisposed()) {
            return;
        }

        IDEProjectSettings projectSettings = settingsService.getSettings(new IntellijIDEProject(project));
        // A project without settings or without a mapped server ignores all events, so status
        // keeps its last value.
        if (projectSettings == null || projectSettings.getMelnevoServer() == null) {
            return;
        }

        // For example, with the project mapped to prod, an event for staging leaves status
        // unchanged and an event for prod replaces it.
        if (serverDetails.getSymbolicName().equals(projectSettings.getMelnevoServer())) {
            // Only update the label when the event was fired for the same
            // server as the one mapped to this project!
            status = state;
        }
    }

}
