package org.solmerio.engine.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.StartedServer;

/**
 * Through the started server, creates a project on a file-system folder (without a licence it is never analysed, but
 * its configuration and indexes exist) and sends for each project service area one request the service answers and
 * one it rejects.
 */
class ProjectServiceAreasTest {

	/** Id of the project the tests create. */
	private static final String PROJECT = "service-areas";

	/** The folder the project's file-system connector reads. */
	@TempDir
	static Path code;

	/** The started server. */
	private static StartedServer server;

	/** Starts the server (once for the test run) and creates the project. */
	@BeforeAll
	static void createProject() throws Exception {
		server = StartedServer.get();
		Files.writeString(code.resolve("A.java"), "class A {\n}\n");
		server.createProject(PROJECT, code);
	}

	/** The project has the triggers of its configuration and no analysis progress yet; an unknown project is refused. */
	@Test
	void triggersAndProgress() throws Exception {
		HttpResponse<String> triggers = send("GET", "p/" + PROJECT + "/triggers", null);
		assertThat(triggers.statusCode()).isEqualTo(200);
		assertThat(triggers.body()).contains("\"TypeIndexSynchronizer\"", "\"TestGapSynchronizer\"");
		assertThat(send("GET", "p/" + PROJECT + "/analysis-progress", null).body()).isEqualTo("[]");

		HttpResponse<String> unknown = send("GET", "p/nosuchproject/triggers", null);
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Storage schema not found for project 'nosuchproject'");
	}

	/** A baseline is stored and listed (also by the legacy path); unknown baselines and findings are not found. */
	@Test
	void findingsAndBaselines() throws Exception {
		String baselines = "api/projects/" + PROJECT + "/baselines";
		assertThat(send("PUT", baselines + "/b1", "{\"name\":\"b1\",\"description\":\"d\",\"timestamp\":1000}")
				.statusCode()).isEqualTo(204);
		assertThat(send("GET", baselines, null).body()).isEqualTo("[{\"name\":\"b1\",\"description\":\"d\",\"timestamp\":1000}]");
		assertThat(send("GET", "p/" + PROJECT + "/baselines", null).body()).isEqualTo("[\"b1\"]");

		assertThat(send("GET", baselines + "/nosuch", null).statusCode()).isEqualTo(404);
		HttpResponse<String> finding = send("GET", "api/projects/" + PROJECT + "/findings/nosuch", null);
		assertThat(finding.statusCode()).isEqualTo(404);
		assertThat(finding.body()).contains("No finding with ID nosuch");
	}

	/** The resource services answer for the empty project (root directory, metric schema); a metric distribution needs its metric. */
	@Test
	void resources() throws Exception {
		assertThat(send("GET", "p/" + PROJECT + "/dir/", null).body()).isEqualTo("{\"uniformPath\":\"\",\"children\":{}}");
		assertThat(send("GET", "p/" + PROJECT + "/metric-schema", null).body()).contains("{\"name\":\"Files\"");

		HttpResponse<String> distribution = send("GET", "p/" + PROJECT + "/metric-distribution/", null);
		assertThat(distribution.statusCode()).isEqualTo(400);
		assertThat(distribution.body()).contains("Missing value for parameter principal-metric-index");
	}

	/**
	 * Branches, the repository summary and a file's log show no commits yet (the log and the metric history search
	 * the whole history); the branches of an unknown project are not found.
	 */
	@Test
	void repository() throws Exception {
		assertThat(send("GET", "api/projects/" + PROJECT + "/branches", null).body()).startsWith("{\"liveBranches\":[]");
		assertThat(send("GET", "p/" + PROJECT + "/repository-summary", null).body()).contains("\"commitsOverall\":0");
		assertThat(send("GET", "p/" + PROJECT + "/repository-log-file/A.java", null).body()).isEqualTo("[]");
		assertThat(send("GET", "p/" + PROJECT + "/metric-history-commits/1000", null).body())
				.isEqualTo("[{\"branchName\":\"default\",\"timestamp\":1000}]");

		HttpResponse<String> unknown = send("GET", "api/projects/nosuchproject/branches", null);
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Project nosuchproject doesn't exist!");
	}

	/** The task services (API, legacy path, summary) list no tasks; an unknown task is not found. */
	@Test
	void tasks() throws Exception {
		assertThat(send("GET", "api/projects/" + PROJECT + "/tasks", null).body()).isEqualTo("[]");
		assertThat(send("GET", "p/" + PROJECT + "/tasks", null).body()).isEqualTo("[]");
		assertThat(send("GET", "p/" + PROJECT + "/task-summary", null).body()).contains("\"OPEN\":0");

		HttpResponse<String> unknown = send("GET", "api/projects/" + PROJECT + "/tasks/1", null);
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Task with ID 1 does not exist.");
	}

	/** A file without coverage has no content; a malformed commit is a bad request. */
	@Test
	void testCoverage() throws Exception {
		String coverage = "api/projects/" + PROJECT + "/test-coverage/A.java";
		assertThat(send("GET", coverage, null).statusCode()).isEqualTo(204);

		HttpResponse<String> badCommit = send("GET", coverage + "?t=abc", null);
		assertThat(badCommit.statusCode()).isEqualTo(400);
		assertThat(badCommit.body()).contains("Invalid timestamp format: abc");
	}

	/** The project's service log lists a refused request of the project; an unknown detail entry is a bad request. */
	@Test
	void projectLogs() throws Exception {
		send("GET", "api/projects/" + PROJECT + "/findings/logged", null);
		assertThat(send("GET", "api/projects/" + PROJECT + "/logs/service", null).body())
				.contains("\"target\":\"api/projects/" + PROJECT + "/findings/logged\"");

		HttpResponse<String> unknown = send("GET", "api/projects/" + PROJECT + "/logs/service/details/5", null);
		assertThat(unknown.statusCode()).isEqualTo(400);
		assertThat(unknown.body()).contains("Tried to load a detailed log that does not exist for timestamp 5");
	}

	/** Sends a request as the logged-in admin. */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return server.send(method, path, json);
	}
}
