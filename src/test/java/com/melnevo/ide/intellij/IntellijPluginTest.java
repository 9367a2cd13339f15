package com.melnevo.ide.intellij;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

import com.intellij.ide.plugins.PluginHost;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.treeStructure.treetable.TreeColumnInfo;
import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.mappings.settings.MappingSettingsPage;
import com.melnevo.ide.intellij.model.IntellijIDEProject;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;
import com.melnevo.ide.intellij.util.ui.TreeTablePanel;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/**
 * The plug-in loaded from its plugin.xml by the stand-in host ({@link PluginHost}) for a clone of the repository of an
 * analysed project ({@link AnalysedGitProject}: its commits analysed, its checks' findings tracked, served by a
 * ServiceServer), run as the host's example runs it: each job works on the server's data.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IntellijPluginTest {

	/** The analysed project and its server. */
	private static AnalysedGitProject analysed;

	/** The project's Python file. */
	private static final String SCRIPT = "src/shop.py";

	/** The host with the loaded plug-in. */
	private static PluginHost host;

	/** The server's URL as a user enters it (without a closing slash). */
	private static String url;

	/** The access key of admin the plug-in uses (a new one would replace it). */
	private static String accessKey;

	/** The clone's file that breaks several checks. */
	private static VirtualFile file;

	/** The findings of the file as the server tracked them on the analysed branch, one per line: line, message. */
	private static String tracked;

	/**
	 * Analyses the project (the file with findings and a Python file, then a line added to the first), loads the
	 * plug-in for a clone of its repository, configures the server with a new access key of admin and opens the file
	 * that has findings.
	 */
	@BeforeAll
	static void loadPlugin(@TempDir Path folder) throws Exception {
		analysed = new AnalysedGitProject(folder, "**.java, **.py", List.of(new AnalysedGitProject.Commit("Alice",
				"Add shop", Map.of(AnalysedGitProject.BAD_FILE, AnalysedGitProject.badFile(""), SCRIPT, "import os\n")),
				new AnalysedGitProject.Commit("Alice", "Describe shop",
						Map.of(AnalysedGitProject.BAD_FILE, AnalysedGitProject.badFile("// Shop of the demo.\n")))));
		url = analysed.baseUrl.substring(0, analysed.baseUrl.length() - 1);
		host = PluginHost.load(PluginHost.cloneGitProject(AnalysedGitProject.PROJECT,
				analysed.repository.toUri().toString(), folder.resolve("clone")));
		accessKey = PluginHost.createAccessKey(url, "admin", "admin");
		host.configure(url, "admin", accessKey, AnalysedGitProject.PROJECT);
		PluginHost.answerDialogsWithOk("Not a problem here");
		file = host.file(AnalysedGitProject.BAD_FILE);
		List<TrackedFinding> findings = analysed.project().openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readHead(AnalysedGitProject.BRANCH)).getValue(AnalysedGitProject.BAD_FILE);
		tracked = findings.stream().sorted(Comparator.comparing(IntellijPluginTest::line)
				.thenComparing(TrackedFinding::getMessage)).map(finding -> line(finding) + ": " + finding.getMessage())
				.collect(Collectors.joining("\n"));
		host.openFile(file);
	}

	/** The first line of the finding's text region (0 for a finding on the whole file). */
	private static int line(TrackedFinding finding) {
		return finding.getLocation() instanceof TextRegionLocation region ? region.getRawStartLine() : 0;
	}

	/** The findings of the file the plug-in cached on the analysed branch. */
	private static List<Finding> cached() {
		return ApplicationManager.getApplication().getComponent(IServiceRegistry.class)
				.getService(IFindingsCacheService.class)
				.getFindings(AnalysedGitProject.BRANCH, new IntellijResource(file, host.project).toReference());
	}

	/** plugin.xml declares the action groups the code asks for and the tool windows, which their factories filled. */
	@Test
	void pluginXml() {
		for (String group : new String[] { Actions.GroupIds.FINDINGS_FETCHING, Actions.GroupIds.PRE_COMMIT_RESULTS_VIEWING,
				Actions.GroupIds.EDITOR_FINDINGS, Actions.GroupIds.MELNEVO_RESULTS }) {
			assertThat(ActionManager.getInstance().getAction(group)).as(group).isInstanceOf(ActionGroup.class);
		}
		for (String toolWindow : new String[] { "Findings", "Pre-Commit Results" }) {
			assertThat(ToolWindowManager.getInstance(host.project).getToolWindow(toolWindow).getContentManager()
					.getContents()).as(toolWindow).hasSize(1);
		}
	}

	/**
	 * Opening the file fetched its findings from the server (its default branch, the findings tracked there) and cached
	 * them with their messages and lines; with the file selected in the project view, Refresh makes the Findings tool
	 * window list them.
	 */
	@Test
	@Order(1)
	void findingsOfAFile() throws Exception {
		assertThat(tracked).contains("Empty block: catch");
		assertThat(host.cachedFindings(file, AnalysedGitProject.BRANCH)).isEqualTo(tracked);
		int logged = PluginHost.PLUGIN_LOG.size();
		host.selectInProjectView(file);
		host.perform("com.melnevo.ide.intellij.actions.RefreshFindings", Map.of());
		assertThat(PluginHost.PLUGIN_LOG.subList(logged, PluginHost.PLUGIN_LOG.size()))
				.contains("com.melnevo.ide.commons.findings.tasks.FetchFindingsTask started for Shop.java, forced=true");
		assertThat(host.listedFindings()).isEqualTo(tracked);
	}

	/**
	 * The finding opens in the editor at its line; the file, the finding and the finding's remote resource open in the
	 * browser, which tells the address, as there is no browser here.
	 */
	@Test
	@Order(2)
	void opening() throws Exception {
		Finding finding = cached().getFirst();
		host.perform("com.melnevo.ide.intellij.actions.OpenFindingInEditor", Map.of(PlatformDataKeys.SELECTED_ITEM, finding));
		assertThat(FileEditorManager.getInstance(host.project).isFileOpen(file)).isTrue();
		assertThat(FileEditorManager.getInstance(host.project).getSelectedLine()).isEqualTo(finding.getFirstLine() - 1);

		String metrics = "WARNING Melnevo: No web browser available. Please open " + url
				+ "/metrics.html#/shop/src/Shop.java?t=master%3AHEAD";
		assertThat(notificationsOf("OpenInBrowser", Map.of(CommonDataKeys.VIRTUAL_FILE, file))).isEqualTo(metrics);
		assertThat(notificationsOf("OpenRemoteResourceInBrowser",
				Map.of(PlatformDataKeys.SELECTED_ITEM, finding.getRemoteResource()))).isEqualTo(metrics);
		assertThat(notificationsOf("OpenFindingInBrowser", Map.of(PlatformDataKeys.SELECTED_ITEM, finding))).isEqualTo(
				"WARNING Melnevo: No web browser available. Please open " + url + "/findings.html#details/shop?id="
						+ finding.getId() + "&t=master%3AHEAD");
	}

	/**
	 * One finding flagged as false positive and another as tolerated: the server accepts both and the plug-in drops them
	 * from its cache; once the blacklist's scheduled jobs ran, the server answers each as blacklisted with the rationale
	 * typed in the dialog.
	 */
	@Test
	@Order(3)
	void flagging() throws Exception {
		List<Finding> findings = cached();
		int count = Notification.getDelivered().size();
		for (int i = 0; i < 2; i++) {
			host.perform("com.melnevo.ide.intellij.actions.FlagFindingAs" + (i == 0 ? "FalsePositive" : "Tolerated"),
					Map.of(PlatformDataKeys.SELECTED_ITEM, findings.get(i)));
		}
		assertThat(PluginHost.notificationsSince(count)).isEmpty();
		assertThat(cached()).hasSize(findings.size() - 2);
		analysed.runExternallyStartedTriggers();
		for (int i = 0; i < 2; i++) {
			FindingBlacklistInfo stored = new ServiceClient().getFindingBlacklistInfo(AnalysedGitProject.PROJECT,
					findings.get(i).getId(), AnalysedGitProject.BRANCH, new ServerDetails(url, "admin", accessKey));
			assertThat(stored.getFindingId() + " " + stored.getType() + " " + stored.getRationale()).isEqualTo(
					findings.get(i).getId() + (i == 0 ? " FALSE_POSITIVE" : " TOLERATION") + " Not a problem here");
		}
	}

	/**
	 * After a local change adding two kinds of findings to each file (Java: an unwanted call, a TODO; Python: a FIXME, a
	 * comparison with None), the pre-commit upload finds the clone's head among the server's commits and uploads the
	 * changed files based on that commit, which the server stores on admin's pre-commit branch. The server answers the
	 * upload once its Scheduler took the rollback job the upload sends it (the test runs the Scheduler's step, which on
	 * a server waits for a licence); the plug-in then polls for the results of the pre-commit analysis, scheduled work
	 * too (the user would cancel after a while if none came), and keeps and announces all four findings the change
	 * added in both files and the five in the code it changed (the method parse, and the class outside its methods). For a project that holds no commits, no base commit is found and nothing is uploaded.
	 */
	@Test
	@Order(4)
	void preCommit() throws Exception {
		Path local = Path.of(host.project.getBasePath(), AnalysedGitProject.BAD_FILE);
		Files.writeString(local, Files.readString(local).replace("\t\treturn 0;",
				"\t\tSystem.err.println(value);\n\t\treturn 0;") + "// TODO check the total\n");
		Path script = Path.of(host.project.getBasePath(), SCRIPT);
		Files.writeString(script, Files.readString(script) + "# FIXME check the platform\nif os == None:\n    pass\n");
		int count = Notification.getDelivered().size();
		Thread scheduling = new Thread(() -> {
			try {
				while (!Thread.interrupted()) {
					analysed.runSchedulerUntilIdle();
				}
			} catch (Exception e) {
				// Interrupted while the step slept: scheduling ends.
			}
		});
		scheduling.start();
		host.performAndCancelAfter("com.melnevo.ide.intellij.actions.UploadProjectForPreCommit", Map.of(), 30000);
		scheduling.interrupt();
		scheduling.join();
		assertThat(PluginHost.notificationsSince(count))
				.isEqualTo("INFORMATION Pre-commit results for shop @ local: 4 findings added. 5 findings in changed code. "
						+ "Click to show the results.");
		assertThat(ApplicationManager.getApplication().getComponent(IServiceRegistry.class)
				.getService(IPreCommitResultsStore.class)
				.getResults(new TargetSlot(PluginHost.SERVER_NAME, AnalysedGitProject.PROJECT, "__precommit__admin"))
				.stream().map(update -> update.getType() + " " + PluginHost.describe(List.of(update.getUpdatedFinding()))))
				.containsExactlyInAnyOrder("ADDED 14: Call of unwanted method `System.err.println`",
						"ADDED 153: Task tag: TODO check the total", "ADDED 2: Task tag: FIXME check the platform",
						"ADDED 3: `None` should not be compared with `==`, use `is` instead",
						"MISSED 4: Interface comment missing for Shop", "MISSED 6: Interface comment missing for parse",
						"MISSED 9: Empty block: catch", "MISSED 11: Empty block: if",
						"MISSED 13: Task tag: TODO handle other formats");
		PreCommitUploadCommit upload = analysed.project().openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHead("__precommit__admin")).getCommitInfo();
		assertThat(upload.getParentCommit().getTimestamp()).isEqualTo(analysed.commits.getLast().getTimestamp());
		assertThat(upload.getChangedFiles().extractFirstList()).containsExactlyInAnyOrder(
				AnalysedGitProject.BAD_FILE, SCRIPT);

		PluginHost.createProject(url, "admin", "admin", "demo", Path.of(host.project.getBasePath()));
		host.configure(url, "admin", accessKey, "demo");
		count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions.UploadProjectForPreCommit", Map.of());
		assertThat(PluginHost.notificationsSince(count))
				.isEqualTo("ERROR Melnevo pre-commit analysis failed: Could not determine base commit. Possible Reasons: "
						+ "Local branch is more than 10 commits ahead of the server.  Or the server has not finished the "
						+ "analysis");
		host.configure(url, "admin", accessKey, AnalysedGitProject.PROJECT);
	}

	/** The notifications the plug-in gave while the action ran with the data. */
	private static String notificationsOf(String action, Map<DataKey<?>, Object> data) throws Exception {
		int count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions." + action, data);
		return PluginHost.notificationsSince(count);
	}

	/** The Findings tool window's toolbar: each toggle flips its preference (Refresh: see findingsOfAFile). */
	@Test
	void findingsToolbar() throws Exception {
		UiPreferences preferences = host.uiPreferences();
		for (boolean state : new boolean[] { false, true }) {
			host.perform("com.melnevo.ide.intellij.actions.ToggleFollowSelection", Map.of());
			assertThat(preferences.isFollowSelectedResource()).isEqualTo(state);
			host.perform("com.melnevo.ide.intellij.actions.ToggleFetchPreCommitResults", Map.of());
			assertThat(preferences.isFetchPreCommitResults()).isEqualTo(!state);
		}
	}

	/**
	 * Configure asks for the Melnevo settings page; there the user types a new access key, tests the connection and
	 * applies, and the key is stored. On the project mappings page the user disables Melnevo for the project and
	 * applies, and that is stored with the server and project the page read.
	 */
	@Test
	void settingsPages() throws Exception {
		host.perform("com.melnevo.ide.intellij.actions.ConfigurePlugin", Map.of());
		assertThat(ShowSettingsUtil.getInstance().getRequestedPages()).last().isEqualTo(MelnevoSettingsPage.class.getName());
		Configurable serversPage = host.openSettings(MelnevoSettingsPage.class.getName());
		JComponent servers = serversPage.createComponent();
		accessKey = PluginHost.createAccessKey(url, "admin", "admin");
		host.onEventThread(() -> {
			PluginHost.find(servers, JList.class).setSelectedIndex(0);
			PluginHost.type(PluginHost.find(servers, JPasswordField.class), accessKey);
			PluginHost.find(servers, JButton.class, button -> button.getText().equals("Test Connection")).doClick();
		});
		assertThat(PluginHost.find(servers, JList.class).getModel().getElementAt(0)).hasToString("(local, REACHABLE)");
		assertThat(serversPage.isModified()).isTrue();
		host.onEventThread(serversPage::apply);
		IServiceRegistry registry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		assertThat(registry.getService(IMelnevoServerManager.class).getServer(PluginHost.SERVER_NAME).getPassword())
				.isEqualTo(accessKey);

		Configurable mappingPage = host.openSettings(MappingSettingsPage.class.getName());
		JComponent mappings = mappingPage.createComponent();
		host.onEventThread(() -> PluginHost.find(mappings, JCheckBox.class).doClick());
		host.onEventThread(mappingPage::apply);
		IDEProjectSettings settings = registry.getService(IIDEProjectSettingsService.class)
				.getSettings(new IntellijIDEProject(host.project));
		assertThat(settings.isMelnevoEnabled()).isFalse();
		assertThat(settings.getMelnevoServer() + " " + settings.getMelnevoProject()).isEqualTo("local shop");
		// Enabled again for the other tests.
		host.configure(url, "admin", accessKey, AnalysedGitProject.PROJECT);
	}

	/** On the project mappings page the user disables Melnevo, resets and applies: the stored settings stay as they were. */
	@Test
	void mappingPageReset() throws Exception {
		Configurable mappingPage = host.openSettings(MappingSettingsPage.class.getName());
		JComponent mappings = mappingPage.createComponent();
		host.onEventThread(() -> PluginHost.find(mappings, JCheckBox.class).doClick());
		host.onEventThread(mappingPage::reset);
		host.onEventThread(mappingPage::apply);
		IDEProjectSettings settings = ApplicationManager.getApplication().getComponent(IServiceRegistry.class)
				.getService(IIDEProjectSettingsService.class).getSettings(new IntellijIDEProject(host.project));
		// Configured again for the other tests before the settings are checked.
		host.configure(url, "admin", accessKey, AnalysedGitProject.PROJECT);
		assertThat(settings.isMelnevoEnabled() + " " + settings.getMelnevoServer() + " " + settings.getMelnevoProject())
				.isEqualTo("true local shop");
	}

	/** A column without fixed width or sample text, hidden at first, gets a usable width once it is shown. */
	@Test
	void hiddenColumnShownAgain() throws Exception {
		ColumnInfo<Object, String> plain = new ColumnInfo<>("Plain") {
			@Override
			public String valueOf(Object item) {
				return "x";
			}
		};
		ColumnInfo<Object, Object> tree = new TreeColumnInfo("Tree");
		TableColumn[] column = new TableColumn[1];
		host.onEventThread(() -> {
			TreeTablePanel panel = new TreeTablePanel("table", List.of(tree, plain), List.of(tree));
			panel.updateVisibleColumns(List.of(tree, plain));
			column[0] = panel.getTreeTable().getColumnModel().getColumn(1);
		});
		assertThat(column[0].getMaxWidth()).isPositive();
		assertThat(column[0].getPreferredWidth()).isPositive();
	}
}
