package com.melnevo.ide.intellij;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.Map;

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
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.melnevo.ide.commons.client.IdeServiceClient;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.intellij.model.IntellijResource;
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
	 * branch (the plug-in's CommitDescriptor refuses null). The client's findings request itself goes to routes the
	 * server does not have (api/version, api/projects/demo/findings/list/with-count), so it gets no findings either.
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
				CommitDescriptor.latestOnBranch("master"), false, details)).isNull();
	}

	/**
	 * Flagging a finding sends the blacklist entry to the project's finding-blacklist route, which fails (500) as the
	 * finding is not among the project's tracked findings (nothing is analysed): the permission check per finding
	 * meets null.
	 */
	@Test
	void flagging() throws Exception {
		Finding finding = new Finding("1", "Unused field", "Unused code", "Unused field", 2, 2, EAssessment.YELLOW,
				"master", new IntellijResource(file, host.project).toReference(), RemoteResourceReference
						.forFile(PluginHost.SERVER_NAME, "demo", "master", UniformPath.parse("src/Main.java")));
		int count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions.FlagFindingAsFalsePositive",
				Map.of(PlatformDataKeys.SELECTED_ITEM, finding));
		assertThat(PluginHost.notificationsSince(count)).isEqualTo("ERROR Melnevo: Request to '" + url
				+ "/p/demo/finding-blacklist/1?t=master%3AHEAD' was not successful: 500 Internal Server Error");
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

	/** Opening the file in the browser tells the address, as there is no browser here. */
	@Test
	void openInBrowser() throws Exception {
		int count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions.OpenInBrowser", Map.of(CommonDataKeys.VIRTUAL_FILE, file));
		assertThat(PluginHost.notificationsSince(count)).isEqualTo(
				"WARNING Melnevo: No web browser available. Please open " + url + "/metrics.html#/demo/src/Main.java?t=master%3AHEAD");
	}
}
