/*
 * Turns the current selection into a staging dialog and then into uploads. The selected virtual
 * files become a set of IntellijResource objects, which a CollectUploadItemsTask on the task
 * executor turns into a PreCommitSession. The task's callback is wrapped so that success and error
 * run on the EDT: success opens a StagingDialog, and error shows a balloon notification. If the
 * user confirms the dialog, one UploadUploadItemsTask is submitted per remaining upload target.
 * Subclasses change what is collected by overriding getSelectedResources and
 * isFailOnNonMelnevoResource.
 */
package com.melnevo.ide.intellij.precommit.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.precommit.tasks.CollectUploadItemsTask;
import com.melnevo.ide.commons.precommit.tasks.UploadUploadItemsTask;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.plugin.util.TasksCallbacks;
import com.melnevo.ide.intellij.precommit.staging.StagingDialog;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Uploads the currently selected files and directories for pre-commit analysis.
 */
public class UploadForPreCommitAction extends AnAction {

	private static final Logger LOGGER = LogManager.getLogger(UploadForPreCommitAction.class);

	private final IServiceRegistry serviceRegistry =
			ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
	/**
	 * Field initializers run in textual order, so serviceRegistry is already set when this lookup
	 * runs; moving this line above it would dereference null.
	 */
	private final ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);

	public UploadForPreCommitAction() {
		super(MessageBundles.getMessage(UploadForPreCommitAction.class, "UploadForPreCommitAction.text"),
				MessageBundles.getMessage(UploadForPreCommitAction.class, "UploadForPreCommitAction.description"),
				null);
	}

	/**
	 * Used by subclasses that supply their own text; unlike the no-argument constructor, it sets
	 * no description or icon.
	 */
	public UploadForPreCommitAction(String text) {
		super(text);
	}

	/** Returns the selected resources that should get collected for pre-commit. */
	protected List<VirtualFile> getSelectedResources(@NotNull AnActionEvent event) {
		// The event has no file array when nothing is selected; the empty list then starts a
		// collection task with an empty resource set.
		VirtualFile[] files = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
		if (files == null) {
			return Collections.emptyList();
		}
		return Arrays.asList(files);
	}

	/**
	 * Whether to cancel collecting if a resource cannot be mapped to a Melnevo project.
	 */
	protected boolean isFailOnNonMelnevoResource() {
		// Returning true aborts the whole collection when a single selected resource has no
		// Melnevo project.
		return true;
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent event) {
		Project project = event.getProject();
		Set<IPhysicalResource> resourceSet = new HashSet<>();
		List<VirtualFile> selectedResources = getSelectedResources(event);
		for (VirtualFile selectedResource : selectedResources) {
			resourceSet.add(new IntellijResource(selectedResource, project));
		}

		// The callback is wrapped with the default modality state, because both branches touch
		// Swing (dialog, notification) and the task may complete off the EDT.
		taskExecutor.execute(new CollectUploadItemsTask(serviceRegistry, resourceSet, isFailOnNonMelnevoResource(),
				TasksCallbacks.invokedLater(new ITaskCallback<PreCommitSession>() {
					@Override
					public void success(PreCommitSession session) {
						// The project captured from the event picks the parent window, so the
						// dialog is attached to the window the action was invoked from.
						Component parentWindow = WindowManager.getInstance().suggestParentWindow(project);
						showDialogAndStartUploads(new StagingDialog(parentWindow, session));
					}

					@Override
					public void error(Throwable exception) {
						// Only the exception's localized message reaches the user; the balloon
						// title comes from the bundle.
						NotificationUtils.displayErrorBalloonNotification(
								MessageBundles.getMessage(UploadForPreCommitAction.class,
										"UploadForPreCommitAction.balloonNotification" +
												".title"), exception.getLocalizedMessage(), null);
					}
				})));
	}

	private void showDialogAndStartUploads(StagingDialog stagingDialog) {
		LOGGER.debug("Opening pre-commit staging dialog");
		// The dialog is modal by default, so show() returns only after it closes, and the exit
		// code logged next is final.
		stagingDialog.show();
		LOGGER.debug("Pre-commit staging dialog closed with exit code {}", stagingDialog.getExitCode());

		if (!stagingDialog.isOK()) {
			// Cancelled by user, no uploads should be performed
			return;
		}

		// Only checked items survive here, and targets with no checked item are dropped. OK is
		// enabled only while validation reports nothing, so every item passed its size limit and
		// every target its count limit.
		PreCommitSession filteredSession = stagingDialog.getResultAsSession();
		for (UploadTarget uploadTarget : filteredSession.getUploadTargets()) {
			Collection<UploadItem> uploadItems = filteredSession.getUploadItems(uploadTarget);
			// Each target gets its own independently submitted task, so a failure in one target's
			// upload does not stop the tasks already queued for the others.
			taskExecutor.execute(new UploadUploadItemsTask(serviceRegistry, uploadTarget, uploadItems));
		}
	}

}
