// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ide;

import javax.swing.Icon;
import javax.swing.JComponent;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

/** Makes common actions. */
public class CommonActionsManager {

	private static final CommonActionsManager INSTANCE = new CommonActionsManager();

	/** The manager. */
	public static CommonActionsManager getInstance() {
		return INSTANCE;
	}

	/** An action that expands the tree; the component would get its shortcut, which the stand-in has not. */
	public AnAction createExpandAllAction(TreeExpander expander, JComponent component) {
		return new ExpanderAction("Expand All", AllIcons.Actions.Expandall, expander, true);
	}

	/** An action that collapses the tree; the component would get its shortcut, which the stand-in has not. */
	public AnAction createCollapseAllAction(TreeExpander expander, JComponent component) {
		return new ExpanderAction("Collapse All", AllIcons.Actions.Collapseall, expander, false);
	}

	private static final class ExpanderAction extends AnAction {

		private final TreeExpander expander;

		private final boolean expand;

		private ExpanderAction(String text, Icon icon, TreeExpander expander, boolean expand) {
			super(text, text, icon);
			this.expander = expander;
			this.expand = expand;
		}

		@Override
		public void update(AnActionEvent e) {
			e.getPresentation().setEnabled(expand ? expander.canExpand() : expander.canCollapse());
		}

		@Override
		public void actionPerformed(AnActionEvent e) {
			if (expand) {
				expander.expandAll();
			} else {
				expander.collapseAll();
			}
		}
	}
}
