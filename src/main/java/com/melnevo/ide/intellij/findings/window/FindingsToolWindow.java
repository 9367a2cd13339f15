/*
 * Shows the findings for the file selected in the IDE in a tree table, with one node per remote
 * resource and one leaf per finding. A 100 ms Swing timer checks the selection and starts a
 * background fetch task when following the selection is enabled and the file changed. Explicit
 * refreshes, cache invalidations and preference changes also start fetches. Each fetch records its
 * resource as the in-flight one, and the cache listener accepts results only for that resource, so
 * results for a file the user has left are dropped. initToolWindow creates the timer and registers
 * the listeners that dispose stops and removes.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.ide.CommonActionsManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.PopupHandler;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.intellij.actions.StatusAction;
import com.melnevo.ide.intellij.findings.actions.RefreshFindingsAction;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.plugin.util.TasksCallbacks;
import com.melnevo.ide.intellij.util.SelectionUtils;
import com.melnevo.ide.intellij.util.ide.DefaultTreeExpander;
import com.melnevo.ide.intellij.util.ui.DoubleClickOpenHandler;
import com.melnevo.ide.intellij.util.ui.TreeColumnToolWindowBase;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Tool window displaying Melnevo findings for the currently selected file. */
public class FindingsToolWindow extends TreeColumnToolWindowBase
		implements IFindingsListener, RefreshFindingsAction.IRefreshFindingsListener, DefaultTreeExpander, DataProvider {

	/**
	 * Delay in milliseconds between calls to checkUpdate.
	 */
	private static final int POLLING_INTERVAL = 100;

	private final Project project;
	private final MessageBusConnection messageBusConnection;
	private final IServiceRegistry serviceRegistry;
	private final IFindingsCacheService findingsCache;
	private final ITaskExecutor taskExecutor;

	/**
	 * Last file whose findings were requested. It is compared with the current selection so an
	 * unchanged file is not fetched again, and getData returns it as the VIRTUAL_FILE.
	 */
	@Nullable
	private VirtualFile currentlySelectedFile;

	/**
	 * Resource of the most recent fetch; updates and invalidations for any other resource are
	 * ignored. It stays null until the first fetch, so nothing is accepted before then.
	 */
	private IPhysicalResource inFlightResource;

	/** Periodically checks whether the selected file changed and fetches its findings. */
	private Timer timer;

	public FindingsToolWindow(@NotNull Project project) {
		super(project, "findingsWindowColumns", FindingsColumnInfos.TREE, FindingsColumnInfos.CATEGORY,
				FindingsColumnInfos.GROUP, FindingsColumnInfos.LINES);
		this.project = project;
		// Kept so dispose can disconnect the refresh-topic subscription made in initToolWindow.
		messageBusConnection = project.getMessageBus().connect();
		// Services are looked up once from the application-level registry and reused for every
		// fetch.
		serviceRegistry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		findingsCache = serviceRegistry.getService(IFindingsCacheService.class);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	protected void initToolWindow(@NotNull ToolWindow toolWindow) {
		super.initToolWindow(toolWindow);
		installToolBar("com.melnevo.ide.intellij.actionGroups.findingsFetching", "FindingsToolWindow");
		PopupHandler.installPopupHandler(panel.getTreeTable(), "com.melnevo.ide.intellij.actionGroups.melnevoResults",
				"FindingsToolWindow");
		DoubleClickOpenHandler.installDoubleClickHandler(panel.getTreeTable(),
				"com.melnevo.ide.intellij.actionGroups.melnevoResults", "FindingsToolWindow");

		// Each registration here and the timer are undone in dispose.
		findingsCache.addFindingsListener(this);
		messageBusConnection.subscribe(RefreshFindingsAction.REFRESH_FINDINGS_TOPIC, this);
		// A Swing timer fires on the event dispatch thread, so checkUpdate reads the selection and
		// touches the panel on the UI thread.
		timer = UIUtil.createNamedTimer(getClass().getName(), POLLING_INTERVAL, e -> checkUpdate());
		timer.start();
	}

	@Override
	public void dispose() {
		// Stopping the timer first ends the checkUpdate calls before the listeners and the base
		// window are torn down.
		timer.stop();
		messageBusConnection.disconnect();
		findingsCache.removeFindingsListener(this);
		super.dispose();
	}

	/**
	 * Builds a vertical toolbar (horizontal is false): the status action, the action group
	 * registered under groupId, and expand/collapse-all actions that call back into this window's
	 * expandAll and collapseAll.
	 */
	private void installToolBar(String groupId, String place) {
		var actionManager = ActionManager.getInstance();
		var actionGroup = new DefaultActionGroup();
		actionGroup.add(new StatusAction(project));
		actionGroup.addSeparator();
		actionGroup.add(actionManager.getAction(groupId));
		actionGroup.addSeparator();
		actionGroup.addAction(CommonActionsManager.getInstance().createExpandAllAction(this, panel));
		actionGroup.addAction(CommonActionsManager.getInstance().createCollapseAllAction(this, panel));
		var toolbar = actionManager.createActionToolbar(place, actionGroup, false);
		panel.setToolbar(toolbar.getComponent());
	}

	@Override
	public void onUpdateFindings(ResourceReference resource, List<Finding> findings) {
		// Comparison is on resource references. If a fetch for file A is followed by one for B,
		// A's late results are ignored here.
		if (inFlightResource == null || !inFlightResource.toReference().equals(resource)) {
			return;
		}

		// the tree is updated on the event dispatch thread
		ApplicationManager.getApplication().invokeLater(() -> doUpdateFindings(findings));
	}

	@Override
	public void onInvalidateFindings(ResourceReference resource, String branch) {
		if (inFlightResource == null || !inFlightResource.toReference().equals(resource)) {
			return;
		}

		// we only update pre-commit results if we are configured to ask for these
		if (PreCommitUtils.isPreCommitBranch(branch) && !uiPreferences.isFetchPreCommitResults()) {
			return;
		}

		// Goes through refreshFindings, so the invalidated file is fetched again even though the
		// selection did not change.
		refreshFindings();
	}

	/**
	 * Rebuilds the whole tree by grouping findings by remote resource. For example, three findings
	 * in two remote files give two resource nodes with two leaves and one leaf. Finding nodes are
	 * created with allowsChildren false so they act as leaves. An empty list leaves only the root.
	 */
	private void doUpdateFindings(List<Finding> findings) {
		var findingsByRemoteResource = findings.stream()
											   .collect(Collectors.groupingBy(Finding::getRemoteResource));

		var rootNode = panel.getRootNode();
		// Old children are removed first, so findings of a previously shown file do not remain.
		rootNode.removeAllChildren();

		for (Map.Entry<RemoteResourceReference, List<Finding>> entry : findingsByRemoteResource.entrySet()) {
			var remoteResource = entry.getKey();
			var remoteResourceNode = new DefaultMutableTreeNode(remoteResource);
			for (var finding : entry.getValue()) {
				remoteResourceNode.add(new DefaultMutableTreeNode(finding, false));
			}
			rootNode.add(remoteResourceNode);
		}

		// Reload publishes the rebuilt structure; the busy indicator set in doFetchFindings is
		// cleared only after it.
		panel.reload();
		panel.setPaintBusy(false);

		// The expansion state follows the last expand-all or collapse-all choice, which expandAll
		// and collapseAll store.
		if (uiPreferences.isFindingsWindowAutoExpanded()) {
			TreeUtil.expandAll(panel.getTreeTable().getTree());
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// followSelectedResource re-runs the selection check at once. fetchPreCommitResults
		// refetches the current file, unforced, and passes the event's new value directly instead
		// of reading it from the preferences. Other properties go to the base class.
		switch (event.getPropertyName()) {
			case "followSelectedResource":
				checkUpdate();
				break;
			case "fetchPreCommitResults":
				fetchFindingsForCurrentFile(false, INotificationService.ECause.DIRECT, (boolean) event.getNewValue());
				break;
			default:
				super.propertyChange(event);
		}
	}

	@Nullable
	@Override
	public Object getData(String dataId) {
		// Supplies the last requested file as VIRTUAL_FILE to actions invoked from this window;
		// other keys yield null.
		if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
			return currentlySelectedFile;
		}

		return null;
	}

	@Override
	public void refreshFindings() {
		// Forced, so the current file is fetched again even when the selection has not changed.
		fetchFindingsForCurrentFile(true, INotificationService.ECause.DIRECT);
	}

	private void checkUpdate() {
		// Polling does nothing unless following the selected resource is enabled.
		if (!uiPreferences.isFollowSelectedResource()) {
			return;
		}

		// Unforced, so a tick with an unchanged selection returns early in
		// fetchFindingsForCurrentFile.
		fetchFindingsForCurrentFile(false, INotificationService.ECause.INDIRECT);
	}

	private void fetchFindingsForCurrentFile(boolean forceFetch, INotificationService.ECause causeForFindingsFetch) {
		var selection = SelectionUtils.getCurrentlySelectedFile(project,
				toolWindow.getComponent());
		// With nothing selected, the previous file and tree are kept.
		if (!selection.isPresent()) {
			return;
		}

		VirtualFile selectedFile = selection.get();

		// a forced fetch refetches the findings even if the selected file did not change
		if (!forceFetch && selectedFile.equals(currentlySelectedFile)) {
			return;
		}

		// Recorded before fetching, so the next timer tick sees the same file and does not start a
		// second fetch.
		currentlySelectedFile = selectedFile;

		fetchFindingsForCurrentFile(forceFetch, causeForFindingsFetch, uiPreferences.isFetchPreCommitResults());
	}

	/**
	 * Fetches for currentlySelectedFile with an explicit pre-commit choice. It returns without
	 * fetching while no file has been recorded, for example on a preference change before any
	 * selection.
	 */
	private void fetchFindingsForCurrentFile(boolean forceFetch, INotificationService.ECause causeForFindingsFetch,
			boolean usePreCommitBranch) {
		if (currentlySelectedFile == null) {
			return;
		}

		doFetchFindings(new IntellijResource(currentlySelectedFile, project), forceFetch, causeForFindingsFetch,
				usePreCommitBranch);
	}

	private void doFetchFindings(IPhysicalResource resource, boolean forceFetch,
			INotificationService.ECause causeForFindingsFetch, boolean usePreCommitBranch) {
		// Set before the task is submitted, so onUpdateFindings accepts this resource's results
		// and ignores those of any earlier fetch.
		inFlightResource = resource;

		// The busy indicator is cleared by doUpdateFindings on success, or by the error callback,
		// which runs later on the UI thread.
		panel.setPaintBusy(true);
		taskExecutor.execute(new FetchFindingsTask(serviceRegistry, inFlightResource, forceFetch, causeForFindingsFetch,
				usePreCommitBranch, TasksCallbacks.onErrorInvokeLater(e -> panel.setPaintBusy(false))));
	}

	/**
	 * Also stores the choice, so trees rebuilt by later updates open fully expanded.
	 */
	@Override
	public void expandAll() {
		TreeUtil.expandAll(panel.getTreeTable().getTree());
		uiPreferences.setFindingsWindowAutoExpanded(true);
	}

	/**
	 * Also stores the choice, so later rebuilt trees are no longer auto-expanded.
	 */
	@Override
	public void collapseAll() {
		TreeUtil.collapseAll(panel.getTreeTable().getTree(), 0);
		uiPreferences.setFindingsWindowAutoExpanded(false);
	}
}
