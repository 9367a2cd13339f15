package com.melnevo.ide.intellij.precommit.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.intellij.util.project.ProjectUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Uploads all files within the currently opened project for pre-commit analysis. */
public class UploadProjectForPreCommitAction extends UploadForPreCommitAction {

	public UploadProjectForPreCommitAction() {
		super(MessageBundles.getMessage(UploadProjectForPreCommitAction.class, "UploadProjectForPreCommitAction.text"));
	}

	@Override
	protected List<VirtualFile> getSelectedResources(@NotNull AnActionEvent event) {
		// Uses the project's content entries instead of the current selection, so the whole
		// project is collected.
		return ProjectUtils.getContentEntryFiles(event.getProject());
	}

	/**
	 * Project structures may contain directories that are not mapped to one of Melnevo's projects, so we cannot rely
	 * on 100% of the project files being mapped.
	 */
	@Override
	protected boolean isFailOnNonMelnevoResource() {
		// False lets unmapped directories be skipped instead of cancelling the upload.
		return false;
	}
}
