// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.ui.components.JBScrollPane;

/** Puts a list or table into a scroll pane under a toolbar with add, edit and remove buttons. */
public final class ToolbarDecorator {

	private final JComponent component;

	private AnActionButtonRunnable addAction;

	private AnActionButtonRunnable editAction;

	private AnActionButtonRunnable removeAction;

	private ToolbarDecorator(JComponent component) {
		this.component = component;
	}

	/** A decorator for the table. */
	public static ToolbarDecorator createDecorator(JTable table) {
		return new ToolbarDecorator(table);
	}

	/** A decorator for the list. */
	public static ToolbarDecorator createDecorator(JList<?> list) {
		return new ToolbarDecorator(list);
	}

	/** Drops the up and down buttons; the stand-in has none anyway. */
	public ToolbarDecorator disableUpDownActions() {
		return this;
	}

	/** Sets what the add button does. */
	public ToolbarDecorator setAddAction(AnActionButtonRunnable action) {
		this.addAction = action;
		return this;
	}

	/** Sets what the edit button does. */
	public ToolbarDecorator setEditAction(AnActionButtonRunnable action) {
		this.editAction = action;
		return this;
	}

	/** Sets what the remove button does. */
	public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) {
		this.removeAction = action;
		return this;
	}

	/** Makes the panel with a button for each action set. */
	public JPanel createPanel() {
		DefaultActionGroup group = new DefaultActionGroup();
		if (addAction != null) {
			group.add(new AnActionButton("Add", addAction));
		}
		if (editAction != null) {
			group.add(new AnActionButton("Edit", editAction));
		}
		if (removeAction != null) {
			group.add(new AnActionButton("Remove", removeAction));
		}
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(ActionManager.getInstance().createActionToolbar("ToolbarDecorator", group, true).getComponent(),
				BorderLayout.NORTH);
		panel.add(new JBScrollPane(component), BorderLayout.CENTER);
		return panel;
	}
}
