package com.melnevo.ide.intellij.util;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SelectionUtils {

	/**
	 * In contrast to {@link DataContext#getData(String)} this method does not
	 * provide access to the selected file within the editor. Instead,
	 * it provides access to the currently selected file within the project
	 * view or similar.
	 *
	 * @param contentComponent If not null, the current selection within this
	 *                         component is ignored (if any).
	 */
	public static Optional<VirtualFile> getCurrentlySelectedFile(@Nonnull Project targetProject, @Nullable JComponent contentComponent) {
		// Reads the global keyboard focus, so the result depends on which component holds focus at
		// call time, not on the given project.
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focusOwner == null) {
			return Optional.empty();
		}

		// Focus inside the excluded component (for example the editor) yields no file rather than
		// that component's selection.
		if (contentComponent != null && SwingUtilities.isDescendingFrom(focusOwner, contentComponent)) {
			return Optional.empty();
		}

		DataContext dataContext = DataManager.getInstance().getDataContext(focusOwner);

		Project project = CommonDataKeys.PROJECT.getData(dataContext);
		// A disposed project must not be queried further, so it is treated like no project.
		if (project == null || project.isDisposed()) {
			return Optional.empty();
		}

		// check if selected element belongs to targeted project
		if (!project.equals(targetProject)) {
			return Optional.empty();
		}

		// the file selected in the focused component (e.g. the project view)
		VirtualFile selectedFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
		// Empty when the focused component offers no single selected file.
		return Optional.ofNullable(selectedFile);
	}
}
