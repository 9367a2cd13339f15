package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Action to refresh the findings from the Melnevo server.
 */
public class RefreshFindingsAction extends DumbAwareAction {

	/**
	 * Dumb-aware so refreshing stays available while indexing is running.
	 */
	public RefreshFindingsAction() {
		super(MessageBundles.getMessage(RefreshFindingsAction.class, "RefreshFindingsAction.text"),
				MessageBundles.getMessage(RefreshFindingsAction.class,
						"RefreshFindingsAction.description"),
				MelnevoIcons.Actions.REFRESH);
	}

	/**
	 * An interface through which a {@link RefreshFindingsAction} can communicate to
	 * its listeners that it wants to reload findings from the Melnevo server.
	 */
	public static interface IRefreshFindingsListener {

		/**
		 * Reloads the findings from the Melnevo server based on current user settings
		 * (e.g. selected scheme, selected resource, etc.).
		 */
		public void refreshFindings();
	}

	/**
	 * Project-level message bus topic; every subscribed listener is notified when the action
	 * fires.
	 */
	public static final Topic<IRefreshFindingsListener> REFRESH_FINDINGS_TOPIC = Topic
			.create("Refresh Findings", IRefreshFindingsListener.class);

	@Override
	public void actionPerformed(AnActionEvent event) {
		Project project = event.getProject();
		// Without a project there is no message bus to publish to, so nothing happens.
		if (project == null) {
			return;
		}

		// The synchronous publisher calls all listeners on the current thread before returning.
		project.getMessageBus().syncPublisher(REFRESH_FINDINGS_TOPIC).refreshFindings();
	}

}
