package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;

import java.net.MalformedURLException;
import java.net.URI;

/**
 * Opens the file of a {@link Finding} in an editor.
 */
public class OpenFindingInEditorAction extends SelectedItemActionBase<Finding> {

	public OpenFindingInEditorAction() {
		super(OpenFindingInEditorAction.class, Finding.class);
	}

	@Override
	protected void performAction(Finding finding, AnActionEvent event) {
		// Converts the local path to a URL because the virtual file system looks files up by URL.
		URI uri = finding.getLocalResource().toUri();
		VirtualFile file;
		try {
			file = VfsUtil.findFileByURL(uri.toURL());
		} catch (MalformedURLException e) {
			// A path-derived URI should always form a valid URL, so failure is treated as a
			// programming error.
			throw new IllegalStateException(uri.toString(), e);
		}
		if (file == null) {
			// The file could not be found.
			return;
		}

		// the finding line numbers are 1 based, but the OpenFileDescriptor is 0
		// based.
		int startLine = Math.max(0, finding.getFirstLine() - 1);
		new OpenFileDescriptor(event.getProject(), file, startLine, 0)
				.navigateInEditor(event.getProject(), true);
	}

}
