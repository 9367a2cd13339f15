/*
 * Shows pre-commit analysis results in a tool window as a tree of target slots, then remote
 * resources, then finding updates. The window listens to the results store, and each callback is
 * posted to the UI thread, where the tree is rebuilt. A slot node that does not allow children
 * marks an analysis still running: the start callback creates one, and the finish callback turns
 * it into a parent with findings. The busy indicator stays on while any such node remains. The
 * expand-all and collapse-all actions store the user's choice, which later decides whether new
 * results are auto-expanded.
 */
package com.melnevo.ide.intellij.precommit.window;

import com.intellij.ide.CommonActionsManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.PopupHandler;
import com.intellij.util.ui.tree.TreeUtil;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsListener;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.intellij.util.ide.DefaultTreeExpander;
import com.melnevo.ide.intellij.util.ui.DoubleClickOpenHandler;
import com.melnevo.ide.intellij.util.ui.TreeColumnToolWindowBase;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

public class PreCommitResultsToolWindow extends TreeColumnToolWindowBase
		implements IPreCommitResultsListener, DefaultTreeExpander {

	/**
	 * Both services are resolved when the instance is constructed, so the service registry must
	 * already be available by then.
	 */
	private final IServiceRegistry serviceRegistry = ApplicationManager.getApplication()
			.getComponent(IServiceRegistry.class);
	private final IPreCommitResultsStore preCommitResultsStore = serviceRegistry
			.getService(IPreCommitResultsStore.class);

	public PreCommitResultsToolWindow(@NotNull Project project) {
		super(project, "preCommitResultsWindowColumns", PreCommitResultsColumnInfos.TREE,
				PreCommitResultsColumnInfos.CATEGORY, PreCommitResultsColumnInfos.GROUP,
				PreCommitResultsColumnInfos.LINES);
	}

	@Override
	protected void initToolWindow(@NotNull ToolWindow toolWindow) {
		super.initToolWindow(toolWindow);
		installToolBar("com.melnevo.ide.intellij.actionGroups.preCommitResultsViewing", "PreCommitResultsToolWindow");
		PopupHandler.installPopupHandler(panel.getTreeTable(),
				"com.melnevo.ide.intellij.actionGroups.melnevoResults", "PreCommitResultsToolWindow");
		DoubleClickOpenHandler.installDoubleClickHandler(panel.getTreeTable(),
				"com.melnevo.ide.intellij.actionGroups.melnevoResults", "PreCommitResultsToolWindow");
		// Replays the results already in the store through the same two callbacks, so slots
		// analysed before the window opened still appear.
		for (TargetSlot slot : preCommitResultsStore.getStoredSlots()) {
			preCommitAnalysisStarted(slot);
			preCommitAnalysisFinished(slot, preCommitResultsStore.getResults(slot));
		}
		// Registered only after the replay, so the live callbacks come after the stored snapshot
		// in the UI queue.
		preCommitResultsStore.addPreCommitResultsListener(this);
	}

	@Override
	public void dispose() {
		// Unregistered before the base class disposes, so the store no longer calls back into a
		// disposed panel.
		preCommitResultsStore.removePreCommitResultsListener(this);
		super.dispose();
	}

	private void installToolBar(String groupId, String place) {
		ActionManager actionManager = ActionManager.getInstance();
		DefaultActionGroup actionGroup = new DefaultActionGroup();
		actionGroup.addAction(actionManager.getAction(groupId));
		// Both actions are bound to this window as the expander, so they run the overridden
		// expandAll and collapseAll and update the stored preference.
		actionGroup.addAction(CommonActionsManager.getInstance().createExpandAllAction(this, panel));
		actionGroup.addAction(CommonActionsManager.getInstance().createCollapseAllAction(this, panel));
		ActionToolbar toolbar = actionManager.createActionToolbar(place, actionGroup, false);
		panel.setToolbar(toolbar.getComponent());
	}

	@Override
	public void preCommitAnalysisStarted(TargetSlot targetSlot) {
		// Listener calls may come from any thread, so the tree is changed only inside invokeLater
		// on the UI thread.
		ApplicationManager.getApplication().invokeLater(() -> doPreCommitAnalysisStarted(targetSlot));
	}

	private void doPreCommitAnalysisStarted(TargetSlot targetSlot) {
		DefaultMutableTreeNode rootNode = panel.getRootNode();
		DefaultMutableTreeNode existingSlotNode = findChild(rootNode, withUserObject(targetSlot)).orElse(null);

		if (existingSlotNode != null) {
			// A rerun for the same slot replaces the old node, dropping its earlier findings, and
			// the new node is appended at the end.
			existingSlotNode.removeFromParent();
		}

		DefaultMutableTreeNode newSlotNode = new DefaultMutableTreeNode(targetSlot);
		// Disallowing children is the loading marker that the renderer and the busy check both
		// read.
		newSlotNode.setAllowsChildren(false);
		rootNode.add(newSlotNode);
		panel.reload();
		panel.setPaintBusy(true);
	}

	@Override
	public void preCommitAnalysisFinished(TargetSlot targetSlot, Collection<FindingUpdate> results) {
		ApplicationManager.getApplication().invokeLater(() -> doPreCommitAnalysisFinished(targetSlot, results));
	}

	private void doPreCommitAnalysisFinished(TargetSlot targetSlot, Collection<FindingUpdate> results) {
		DefaultMutableTreeNode rootNode = panel.getRootNode();
		DefaultMutableTreeNode slotNode = findChild(rootNode, withUserObject(targetSlot)).orElse(null);

		// Handles a finish callback that arrives without a matching started node by creating the
		// slot node here.
		if (slotNode == null) {
			slotNode = new DefaultMutableTreeNode(targetSlot);
			rootNode.add(slotNode);
		}
		slotNode.setAllowsChildren(true);

		// Groups the updates by the remote resource of each updated finding. For example, three
		// updates, two in file A and one in B, give two resource nodes with two and one leaves.
		// groupingBy rejects null keys, so every finding needs a non-null remote resource.
		Map<RemoteResourceReference, List<FindingUpdate>> remoteResources = results.stream()
				.collect(Collectors.groupingBy(update -> update.getUpdatedFinding().getRemoteResource()));

		for (RemoteResourceReference resourceReference : remoteResources.keySet()) {
			DefaultMutableTreeNode resourceReferenceNode = new DefaultMutableTreeNode(resourceReference);
			slotNode.add(resourceReferenceNode);

			for (FindingUpdate findingUpdate : remoteResources.get(resourceReference)) {
				DefaultMutableTreeNode findingUpdateNode = new DefaultMutableTreeNode(findingUpdate);
				resourceReferenceNode.add(findingUpdateNode);
			}
		}

		panel.reload();
		
		// Stays busy while another slot is still loading. For example, if two slots have started
		// and one has finished, the remaining childless-marked node keeps the indicator on.
		panel.setPaintBusy(findChild(rootNode, 
				treeNode -> !treeNode.getAllowsChildren()).isPresent());

		if (uiPreferences.isPreCommitResultsWindowAutoExpanded()) {
			// Expands only this slot's path and its descendants, so the other slots keep their
			// current expansion.
			expandSubtree(panel.getTreeTable().getTree(), new TreePath(new TreeNode[] {
					panel.getRootNode(), slotNode}));
		}
	}

	/**
	 * Scans only the direct children and returns the first match.
	 */
	private static Optional<DefaultMutableTreeNode> findChild(DefaultMutableTreeNode parent,
			Predicate<DefaultMutableTreeNode> predicate) {
		for (Enumeration children = parent.children(); children.hasMoreElements();) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();

			if (predicate.test(child)) {
				return Optional.of(child);
			}
		}

		return Optional.empty();
	}

	private static <T> Predicate<DefaultMutableTreeNode> withUserObject(T userObject) {
		// Matching uses equals, so a slot is found again only if the TargetSlot instances compare
		// as equal.
		return node -> Objects.equals(node.getUserObject(), userObject);
	}

	/**
	 * Expands the subtree starting at the given path. This is in contrast to {@link TreeUtil#expandAll(JTree)}
	 * which would expand all nodes.
	 */
	private static void expandSubtree(@NotNull JTree tree, @NotNull TreePath path) {
		// Expands the given path, then recurses depth-first into each child, so every node under
		// the path is opened. On a leaf, expandPath has no effect.
		tree.expandPath(path);

		TreeNode node = (TreeNode) path.getLastPathComponent();

		for (Enumeration children = node.children(); children.hasMoreElements();) {
			expandSubtree(tree, path.pathByAddingChild(children.nextElement()));
		}
	}

	@Override
	public void expandAll() {
		TreeUtil.expandAll(panel.getTreeTable().getTree());
		uiPreferences.setPreCommitResultsWindowAutoExpanded(true);
	}

	@Override
	public void collapseAll() {
		TreeUtil.collapseAll(panel.getTreeTable().getTree(), 0);
		uiPreferences.setPreCommitResultsWindowAutoExpanded(false);
	}

}
