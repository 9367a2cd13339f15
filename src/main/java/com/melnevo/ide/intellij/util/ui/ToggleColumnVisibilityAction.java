/*
 * Builds a group of toggle actions, one per column, that show or hide columns of an IColumnOwner.
 * The owner holds the visibility state: isSelected reads it and refreshes the description text,
 * and setSelected writes the new state back, so each action stores only its column and owner.
 */
package com.melnevo.ide.intellij.util.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.util.ui.ColumnInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ToggleColumnVisibilityAction extends ToggleAction {
	private final ColumnInfo column;
	private final IColumnOwner owner;

	private ToggleColumnVisibilityAction(IColumnOwner owner, ColumnInfo column) {
		super(MessageBundles.getMessage(ToggleColumnVisibilityAction.class, "ToggleColumnVisibilityAction.text.pattern",
				column.getName()));
		this.column = column;
		this.owner = owner;
	}

	@Override
	public boolean isSelected(AnActionEvent e) {
		// The description switches between the enabled and disabled message on every query, so it
		// follows visibility changes made outside this action.
		boolean shouldColumnBeVisible = owner.isVisible(column);
		if (shouldColumnBeVisible) {
			e.getPresentation().setDescription(
					MessageBundles.getMessage(getClass(), "ToggleColumnVisibilityAction.enabledText", column.getName()));
		} else {
			e.getPresentation().setDescription(
					MessageBundles.getMessage(getClass(), "ToggleColumnVisibilityAction.disabledText", column.getName()));
		}
		return shouldColumnBeVisible;
	}

	@Override
	public void setSelected(AnActionEvent e, boolean state) {
		owner.setVisible(column, state);
	}

	@NotNull
	public static ActionGroup createActions(IColumnOwner owner, List<ColumnInfo> columnInfos) {
		DefaultActionGroup columnVisibilityActions = new DefaultActionGroup();
		// An empty list leaves the group empty with no separator; otherwise a titled separator
		// precedes the toggles in list order.
		if (!columnInfos.isEmpty()) {
			columnVisibilityActions.addSeparator(
					MessageBundles.getMessage(ToggleColumnVisibilityAction.class, "ToggleColumnVisibilityAction.columnsSeparator.text"));

			for (ColumnInfo columnInfo : columnInfos) {
				columnVisibilityActions.add(new ToggleColumnVisibilityAction(owner, columnInfo));
			}
		}
		return columnVisibilityActions;
	}
}
