package org.solmerio.engine.index.run;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.core.LogIndexBase.EIndexLogLevel;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceClient;

import com.intellij.ide.plugins.PluginHost;
import com.melnevo.index.StartedServer;

/**
 * Code changes, findings in changed code and test gaps, as a user with a licence sees them (started behind the licence
 * checks, {@link AnalysedGitProject}): a file whose method {@code total} changes in the second commit, {@code discount}
 * is added and {@code name} stays untouched, and an LCOV report for the second commit covering {@code total} only.
 */
class TestGapAnalysisTest {

	/** Path of the analysed file. */
	private static final String FILE = "src/Cart.java";

	/** The file in the first commit. */
	private static final String FIRST = "package shop;\n\n/** A cart. */\npublic class Cart {\n\n"
			+ "\t/** Returns the total. */\n\tpublic int total(int count) {\n\t\t// TODO check the count\n\t\treturn count * 2;\n\t}\n\n"
			+ "\t/** Returns the name. */\n\tpublic String name() {\n\t\treturn \"cart\";\n\t}\n}\n";

	/** The file in the second commit: total changed (its task tag stays), discount added (lines 20-22). */
	private static final String SECOND = "package shop;\n\n/** A cart. */\npublic class Cart {\n\n"
			+ "\t/** Returns the total. */\n\tpublic int total(int count) {\n\t\t// TODO check the count\n\t\tif (count < 0) {\n\t\t}\n"
			+ "\t\treturn count * 3;\n\t}\n\n"
			+ "\t/** Returns the name. */\n\tpublic String name() {\n\t\treturn \"cart\";\n\t}\n\n"
			+ "\t/** Returns the discount. */\n\tpublic int discount(int count) {\n\t\treturn count / 10;\n\t}\n}\n";

	/** The analysed project. */
	private static AnalysedGitProject project;

	/** Client holding the session cookie of the admin login. */
	private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** Analyses the two commits, logs in and uploads the coverage of the second commit. */
	@BeforeAll
	static void analyse(@TempDir Path directory) throws Exception {
		project = new AnalysedGitProject(directory, "**.java", List.of(new Commit("Alice", "Add cart", Map.of(FILE,
				FIRST)), new Commit("Bob", "Change total, add discount", Map.of(FILE, SECOND))));
		send("POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		String report = "SF:" + FILE + "\nDA:9,1\nDA:11,1\nDA:21,0\nend_of_record\n";
		HttpResponse<String> upload = project.upload(CLIENT, "p/shop/external-report?format=LCOV&message=Coverage"
				+ "&partition=Unit&t=master:" + second(), "lcov.info", report);
		assertThat(upload.statusCode()).as(upload.body()).isEqualTo(200);
	}

	/**
	 * The changed and added methods are code changes of the second commit; the task tag kept in the changed method is a
	 * finding in changed code (kept among the file's findings after the baseline); test gaps count total as tested and
	 * discount as untested (name is unchanged); the tracker found its change regions.
	 */
	@Test
	void codeChangesAndTestGaps() throws Exception {
		String baseline = "&baseline=" + project.commits.get(0).getTimestamp();
		assertThat(send("GET", "p/shop/code-changes/" + FILE + "?t=master:HEAD" + baseline, null).body())
				.isEqualTo("[{\"start\":7,\"end\":12,\"lastChangeTimestamp\":" + second() + "},{\"start\":20,\"end\":22,"
						+ "\"lastChangeTimestamp\":" + second() + "}]");

		assertThat(send("GET", "p/shop/finding-delta/" + FILE + "?t1=master:" + project.commits.get(0).getTimestamp()
				+ "&t2=master:HEAD", null).body()).contains("\"findingsInChangedCode\":[{\"groupName\":\"Task tags\"");
		assertThat(send("GET", "p/shop/findings/" + FILE + "?t=master:HEAD" + baseline
				+ "&include-changed-code-findings=true", null).body()).contains("TODO check the count");

		String range = "?end=master:HEAD" + baseline + "&allPartitions=true";
		assertThat(send("GET", "p/shop/tga-percentage/" + range, null).body()).isEqualTo("0.5");
		// Tested changes are green, untested additions red, unchanged methods gray.
		assertThat(send("GET", "p/shop/tga-table/" + range, null).body()).contains(
				"\"value\":{\"GREEN\":1,\"RED\":1,\"GRAY\":1},\"figure\":\"TEST_GAP_STATES\"");
		assertThat(methodHistory("total")).containsSubsequence("\"message\":\"Coverage\"",
				"\"methodChangeType\":\"TESTED\"", "\"methodChangeType\":\"MODIFIED\"", "\"methodChangeType\":\"ADDED\"");
		assertThat(methodHistory("discount")).contains("\"methodChangeType\":\"ADDED\"").doesNotContain("TESTED");

		// The tracker logs an error for each file without change regions; neither it nor the code change synchronizer errs.
		assertThat(project.project().openProjectIndex(ProjectWorkerLogIndex.class, null).getEntries(
				EIndexLogLevel.ERROR, 0, Long.MAX_VALUE)).extracting(ShortWorkerLog::getTriggerName)
				.doesNotContain("FindingsTracker", "CodeChangeIndexSynchronizer");
	}

	/**
	 * The service client reads the coverage of the commit it names, also without method-level coverage: at the first
	 * commit, before the upload, the file's coverable lines are uncovered.
	 */
	@Test
	void serviceClientReadsCoverageOfGivenCommit() throws Exception {
		String url = project.baseUrl.substring(0, project.baseUrl.length() - 1);
		ServerDetails server = new ServerDetails(url, "admin", PluginHost.createAccessKey(url, "admin", "admin"));
		assertThat(new ServiceClient().getTestCoverage(FILE, AnalysedGitProject.PROJECT, server, false,
				project.commits.get(0)).getUncoveredLines()).containsExactly(9, 14);
	}

	/** Returns the method history of the method with the given name in the second commit (its region). */
	private static String methodHistory(String method) throws Exception {
		int start = SECOND.indexOf("\tpublic int " + method) + 1;
		return send("GET", "p/shop/method-history/" + FILE + "?t=master:HEAD&startOffset=" + start + "&endOffset="
				+ (SECOND.indexOf("\n\t}\n", start) + 2), null).body();
	}

	/** Returns the timestamp of the second commit. */
	private static long second() {
		return project.commits.get(1).getTimestamp();
	}

	/** Sends a request as the logged-in admin, with a JSON body (may be null). */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return StartedServer.send(CLIENT, project.baseUrl, method, path, json);
	}
}
