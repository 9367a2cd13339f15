package com.melnevo.ide.intellij.util.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.treeStructure.treetable.TreeTable;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Executes an action when double-clicking on a component. This action can be directly executed if it has no children
 * or be a dynamic action group which asks its children whether they should be executed.
 */
public class DoubleClickOpenHandler extends DoubleClickListener {
	private final String actionId;
	private final String place;

	/**
	 * Use {@link #installDoubleClickHandler(Component, String, String)}
	 * 
	 * @param actionId The action or dynamic (placed-targeted) action group which should be executed
	 * @param place The place of the menu
	 */
	private DoubleClickOpenHandler(@NotNull String actionId, @NotNull String place) {
		this.actionId = actionId;
		this.place = place;
	}

	/**
	 * Installs the double-click listener on the supplied component which is then executed on a double click.
	 * <br>
	 * Note that:
	 * <ul>
	 * <li>the supplied component needs to be displayable</li>
	 * <li>the listener needs to be uninstalled</li>
	 * </ul>
	 * For both points refer to the documentation of {@link DoubleClickListener}.
	 *
	 * @param component The component that listens to double clicks.
	 * @param actionId The action or dynamic (placed-targeted) action group which should be executed
	 * @param place The place of the menus
	 */
	public static void installDoubleClickHandler(@NotNull Component component, @NotNull String actionId, @NotNull String place) {
		new DoubleClickOpenHandler(actionId, place).installOn(component);
	}

	@Override
	protected boolean onDoubleClick(@NotNull MouseEvent event) {
		// Lets the tree's own double-click expand or collapse run instead of the action.
		if (needToSuppressAction(event)) {
			return false;
		}

		AnAction action = ActionManager.getInstance().getAction(actionId);
		// An unregistered action id makes the double click a no-op.
		if (action == null) {
			return false;
		}

		// The top-level group counts as upper level, so it is searched even when it is a popup
		// group.
		return handle(event, action, true);
	}

	private boolean handle(@NotNull MouseEvent event, @NotNull AnAction action, boolean upperLevel) {
		if (action instanceof ActionGroup) {
			return handleActionGroup(event, (ActionGroup) action, upperLevel);
		} else if (action instanceof Separator) {
			return false;
		} else {
			return handleSingleAction(event, action);
		}
	}

	private boolean handleActionGroup(@NotNull MouseEvent event, @NotNull ActionGroup actionGroup, boolean upperLevel) {
		// Only the top-level group may be a popup; popup groups nested inside it are skipped.
		if (actionGroup.isPopup() && !upperLevel) {
			// nested popup groups are not searched for an action to execute
			return false;
		}
		AnActionEvent actionEvent = getActionEvent(event, actionGroup, place);

		// Children are asked in order and the search stops at the first one that handles the
		// click, including disabled but visible actions.
		for (AnAction action : actionGroup.getChildren(actionEvent)) {
			boolean handled = handle(event, action, false);
			if (handled) {
				// only handle one
				return true;
			}
		}

		return false;
	}

	private boolean handleSingleAction(@NotNull MouseEvent event, @NotNull AnAction singleAction) {
		AnActionEvent actionEvent = getActionEvent(event, singleAction, place);
		return performActionIfVisible(singleAction, actionEvent);
	}

	@NotNull
	private AnActionEvent getActionEvent(@NotNull MouseEvent event, @NotNull AnAction action, @NotNull String place) {
		DataContext context = DataManager.getInstance().getDataContext(event.getComponent());

		return AnActionEvent.createFromAnAction(action, event, place, context);
	}

	private boolean needToSuppressAction(@NotNull MouseEvent e) {
		Component clickedOnComponent = e.getComponent();

		JTree tree = getTree(clickedOnComponent);
		if (tree == null) {
			return false;
		}

		// Suppression applies only when the tree itself toggles nodes on a double click.
		if (tree.getToggleClickCount() != 2) {
			return false;
		}

		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			// A click outside any row is suppressed as well, so no action runs on empty tree
			// space.
			return true;
		}

		TreeNode clickedOnNode = (TreeNode) path.getLastPathComponent();
		// Nodes that can have children are left to the tree's expand or collapse; only leaf-like
		// nodes run the action.
		return clickedOnNode.getAllowsChildren();
	}

	@Nullable
	private JTree getTree(@NotNull Component component) {
		// A TreeTable reports itself as the event source, so its inner tree is used for the row
		// lookup.
		if (component instanceof TreeTable) {
			TreeTable treeTable = (TreeTable) component;
			return treeTable.getTree();
		}

		if (component instanceof JTree) {
			return (JTree) component;
		}
		return null;
	}

	private boolean performActionIfVisible(@NotNull AnAction action, @NotNull AnActionEvent actionEvent) {
		// update must run first so the presentation reflects the action's current visibility and
		// enabled state.
		action.update(actionEvent);
		if (!actionEvent.getPresentation().isVisible()) {
			return false;
		}

		// A visible but disabled action still counts as handled, which stops the search without
		// executing anything.
		if (!actionEvent.getPresentation().isEnabled()) {
			return true;
		}

		action.actionPerformed(actionEvent);
		return true;
	}
}
