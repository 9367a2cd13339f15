package com.melnevo.ide.intellij;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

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
import com.melnevo.ide.commons.client.IdeServiceClient;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.mappings.settings.MappingSettingsPage;
import com.melnevo.ide.intellij.model.IntellijIDEProject;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;
import com.melnevo.index.StartedServer;

/**
 * The plug-in loaded from its plugin.xml by the stand-in host ({@link PluginHost}) for a Git project mapped to the
 * Melnevo project {@code demo}, which the test creates on the started server, run as the host's example runs it. The
 * server has no licence, so it analyses nothing and holds no commits or findings of {@code demo}: each job goes as far
 * as the server lets it.
 */
class IntellijPluginTest {

	/** The host with the loaded plug-in. */
	private static PluginHost host;

	/** The server's URL as a user enters it (without a closing slash). */
	private static String url;

	/** The access key of admin the plug-in uses (a new one would replace it). */
	private static String accessKey;

	/** The changed file of the project. */
	private static VirtualFile file;

	/**
	 * A finding on line 2 of the file: the server holds none, so the host selects one as the Findings tool window
	 * would.
	 */
	private static Finding finding;

	/**
	 * Creates the project demo on the started server for a new Git project, loads the plug-in for it and configures the
	 * server with a new access key of admin.
	 */
	@BeforeAll
	static void loadPlugin(@TempDir Path folder) throws Exception {
		StartedServer server = StartedServer.get();
		url = server.base.substring(0, server.base.length() - 1);
		assertThat(server.send("PUT", "create-project", "{\"name\":\"Demo\",\"id\":\"demo\",\"profile\":\"Melnevo Default\","
				+ "\"connectors\":[{\"type\":\"File System\",\"options\":{\"Input directory\":\""
				+ folder.toString().replace("\\", "\\\\") + "\",\"Included file names\":\"**.java\"}}]}").body())
				.contains("\"message\":\"success\"");
		host = PluginHost.load(PluginHost.createGitProject("demo", folder));
		accessKey = PluginHost.createAccessKey(url, "admin", "admin");
		host.configure(url, "admin", accessKey, "demo");
		PluginHost.answerDialogsWithOk("Not a problem here");
		file = host.file("src/Main.java");
		finding = new Finding("1", "Unused field", "Unused code", "Unused field", 2, 2, EAssessment.YELLOW, "master",
				new IntellijResource(file, host.project).toReference(), RemoteResourceReference
						.forFile(PluginHost.SERVER_NAME, "demo", "master", UniformPath.parse("src/Main.java")));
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
	 * Opening the file starts the fetch of its findings, which stops before the findings request: demo has no analysed
	 * commit, so the server names no branch of it, not even a default one, and the fetch task fails on the missing
	 * branch (the plug-in's CommitDescriptor refuses null). The client's findings request itself, sent to a server of
	 * legacy API version 8 through the legacy findings service, gets the file's (no) findings.
	 */
	@Test
	void findingsOfAFile() throws Exception {
		host.openFile(file);
		assertThat(host.cachedFindings(file)).isEqualTo("no findings cached");
		ServerDetails details = new ServerDetails(url, "admin", accessKey);
		BranchesInfo branches = new IdeServiceClient().getBranches("demo", details);
		assertThat(branches.getAllBranchNames()).isEmpty();
		assertThat(branches.getDefaultBranchName()).isNull();
		assertThat(new IdeServiceClient().getFindings("src/Main.java", "demo", null,
				CommitDescriptor.latestOnBranch("master"), false, details).getFindings()).isEmpty();
	}

	/**
	 * Flagging a finding (as false positive or as tolerated) sends the blacklist entry to the project's
	 * finding-blacklist route, which fails (500) as the finding is not among the project's tracked findings (nothing
	 * is analysed): the permission check per finding meets null.
	 */
	@Test
	void flagging() throws Exception {
		for (String action : new String[] { "FlagFindingAsFalsePositive", "FlagFindingAsTolerated" }) {
			int count = Notification.getDelivered().size();
			host.perform("com.melnevo.ide.intellij.actions." + action, Map.of(PlatformDataKeys.SELECTED_ITEM, finding));
			assertThat(PluginHost.notificationsSince(count)).as(action).isEqualTo("ERROR Melnevo: Request to '" + url
					+ "/p/demo/finding-blacklist/1?t=master%3AHEAD' was not successful: 500 Internal Server Error");
		}
	}

	/**
	 * The pre-commit upload collects the changed file of the Git checkout and asks the server for the commits of its
	 * local revisions; the server knows none of them (nothing is analysed), so no base commit is found and nothing is
	 * uploaded.
	 */
	@Test
	void preCommit() throws Exception {
		int count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions.UploadProjectForPreCommit", Map.of());
		assertThat(PluginHost.notificationsSince(count))
				.isEqualTo("ERROR Melnevo pre-commit analysis failed: Could not determine base commit. Possible Reasons: "
						+ "Local branch is more than 10 commits ahead of the server.  Or the server has not finished the "
						+ "analysis");
	}

	/**
	 * The finding opens in the editor at its line; the file, the finding and the finding's remote resource open in the
	 * browser, which tells the address, as there is no browser here.
	 */
	@Test
	void opening() throws Exception {
		host.perform("com.melnevo.ide.intellij.actions.OpenFindingInEditor", Map.of(PlatformDataKeys.SELECTED_ITEM, finding));
		assertThat(FileEditorManager.getInstance(host.project).isFileOpen(file)).isTrue();
		assertThat(FileEditorManager.getInstance(host.project).getSelectedLine()).isEqualTo(1);

		String metrics = "WARNING Melnevo: No web browser available. Please open " + url
				+ "/metrics.html#/demo/src/Main.java?t=master%3AHEAD";
		assertThat(notificationsOf("OpenInBrowser", Map.of(CommonDataKeys.VIRTUAL_FILE, file))).isEqualTo(metrics);
		assertThat(notificationsOf("OpenRemoteResourceInBrowser",
				Map.of(PlatformDataKeys.SELECTED_ITEM, finding.getRemoteResource()))).isEqualTo(metrics);
		assertThat(notificationsOf("OpenFindingInBrowser", Map.of(PlatformDataKeys.SELECTED_ITEM, finding))).isEqualTo(
				"WARNING Melnevo: No web browser available. Please open " + url
						+ "/findings.html#details/demo?id=1&t=master%3AHEAD");
	}

	/** The notifications the plug-in gave while the action ran with the data. */
	private static String notificationsOf(String action, Map<DataKey<?>, Object> data) throws Exception {
		int count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions." + action, data);
		return PluginHost.notificationsSince(count);
	}

	/**
	 * The Findings tool window's toolbar: refresh makes the window fetch the findings of the file selected in the
	 * project view anew (forced); each toggle flips its preference.
	 */
	@Test
	void findingsToolbar() throws Exception {
		int logged = PluginHost.PLUGIN_LOG.size();
		host.selectInProjectView(file);
		host.perform("com.melnevo.ide.intellij.actions.RefreshFindings", Map.of());
		assertThat(PluginHost.PLUGIN_LOG.subList(logged, PluginHost.PLUGIN_LOG.size()))
				.contains("com.melnevo.ide.commons.findings.tasks.FetchFindingsTask started for Main.java, forced=true");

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
		assertThat(settings.getMelnevoServer() + " " + settings.getMelnevoProject()).isEqualTo("local demo");
		// Enabled again for the other tests.
		host.configure(url, "admin", accessKey, "demo");
	}
}
