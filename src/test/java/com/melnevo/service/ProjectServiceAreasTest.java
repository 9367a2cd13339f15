package com.melnevo.service;

import static com.melnevo.index.StartedServer.assertAnswer;
import static com.melnevo.index.StartedServer.assertError;
import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.StartedServer;

/**
 * Through the started server, creates a project (a file-system connector on a temporary folder; without a licence no
 * analysis runs) and sends for each project service area one request the service answers and one it rejects.
 */
class ProjectServiceAreasTest {

	/** The id of the project the tests create. */
	private static final String PROJECT = "svc-areas";

	/** The folder the project's connector reads. */
	@TempDir
	static Path code;

	/** The started server. */
	private static StartedServer server;

	/** Starts the server (once for the test run) and creates the project through the create-project service. */
	@BeforeAll
	static void createProject() throws Exception {
		server = StartedServer.get();
		Files.writeString(code.resolve("A.java"), "public class A {\n\tint f() { return 1; }\n}\n");
		server.createProject(PROJECT, code);
	}

	/** Projects: the stored configuration and the project's options are returned; an invalid project id is refused. */
	@Test
	void projects() throws Exception {
		assertAnswer(send("GET", "create-project/" + PROJECT), "\"id\":\"" + PROJECT + "\"");
		assertThat(send("GET", "p/" + PROJECT + "/project-options/").statusCode()).isEqualTo(200);
		assertThat(server.send("PUT", "create-project",
				"{\"name\":\"x\",\"id\":\"a b\",\"profile\":\"Melnevo Default\",\"connectors\":[]}").body())
				.contains("Invalid project id! May only contain alphanumeric characters");
	}

	/** Architecture: the analysis is not enabled for the project; an unknown project is not found. */
	@Test
	void architecture() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/architecture-analysis-enablement"), "false");
		assertError(send("GET", "p/nosuchproject/architecture-analysis-enablement"), 404,
				"Storage schema not found for project 'nosuchproject'");
	}

	/** Test gap: no partitions yet; source maps need the JavaScript profiler as coverage tool; the table needs an end. */
	@Test
	void testGap() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/test-partitions"), "[]");
		assertError(send("GET", "p/" + PROJECT + "/javascript-source-map-upload?version=1&file=a.js&t=1000"), 412,
				"Upload failed.");
		assertError(send("GET", "p/" + PROJECT + "/tga-table"), 400, "Missing value for parameter end");
	}

	/** Test impact: no testwise coverage yet; the selection needs an end. */
	@Test
	void testImpact() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/methods-with-testwise-coverage"), "null");
		assertError(send("GET", "p/" + PROJECT + "/test-impact"), 400, "Missing value for parameter end");
	}

	/** Tests: the history needs an existing test execution, the executions service a target. */
	@Test
	void tests() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/stacktrace"), "null");
		assertError(send("GET", "p/" + PROJECT + "/test-executions"), 400, "GET requires a target");
	}

	/** Metrics: the metric table of the (empty) root; the table needs a threshold configuration. */
	@Test
	void metrics() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/metric-table?configurationName=Melnevo%20Default"),
				"\"name\":\"Files\"");
		assertError(send("GET", "p/" + PROJECT + "/metric-table"), 400,
				"Missing value for parameter configurationName");
	}

	/**
	 * Audit: the exception hierarchy with its root types; the audit export and the external X-clone detection need an
	 * audit licence.
	 */
	@Test
	void audit() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/exceptions-hierarchy-object"), "\"name\":\"Exception\"");
		assertError(send("GET", "p/" + PROJECT + "/audit-data-export"), 404, "Audit support not licensed!");
		assertError(send("GET", "p/" + PROJECT + "/external-x-clones"), 403, "needs an audit enabled license");
	}

	/** Resources: the outline of a file not yet analysed is empty; the Simulink comparison needs its paths. */
	@Test
	void resources() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/code-outline/A.java"), "[]");
		assertError(send("GET", "p/" + PROJECT + "/simulink-compare/"), 400, "Missing value for parameter left-path");
	}

	/** Commits: the repository log is empty, a commit has no alerts; the churn needs a time span. */
	@Test
	void commits() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/repository-log-list/"), "[]");
		assertAnswer(send("GET", "p/" + PROJECT + "/commit-alerts/default:1000"), "[null]");
		assertError(send("GET", "p/" + PROJECT + "/repository-churn"), 400,
				"Either t1 or max-milliseconds must be given");
	}

	/** Merge requests: the parent info needs a source; a cached merge base that is not stored needs the commits. */
	@Test
	void mergeRequests() throws Exception {
		assertError(send("GET", "p/" + PROJECT + "/merge-request-repository-churn?source=master:HEAD&target=master:HEAD"
				+ "&merge-base-cache-key=x"), 400, "Could not find actual commit for branch master");
		assertError(send("GET", "p/" + PROJECT + "/merge-request-parent-info"), 400,
				"Missing value for parameter source");
	}

	/** Dashboards: no dashboards yet; a code city needs its metrics. */
	@Test
	void dashboards() throws Exception {
		assertAnswer(send("GET", "dashboards"), "[]");
		assertError(send("GET", "p/" + PROJECT + "/code-city"), 400, "Missing value for parameter area-metric");
	}

	/** Reviews: a file without review; the status needs a path. */
	@Test
	void reviews() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/review-status/A.java"), "null");
		assertError(send("GET", "p/" + PROJECT + "/review-status"), 400, "No uniform path provided in query");
	}

	/** Pre-commit: no pre-commit results; the server limits are answered globally. */
	@Test
	void precommit() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/pre-commit"), "null");
		assertAnswer(send("GET", "pre-commit-server-limits"), "\"timeLimitInSeconds\":5");
		assertError(send("GET", "p/nosuchproject/pre-commit"), 404, "Storage schema not found");
	}

	/** Issues: a query is validated; the hierarchy needs an issue id. */
	@Test
	void issues() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/issue-query-validate?query=x"), "false");
		assertError(send("GET", "p/" + PROJECT + "/issue-hierarchy/"), 400, "No issue id provided");
	}

	/**
	 * Findings, their blacklist and churn, code changes, the parse log, the code search and an external upload session
	 * answer on the stores the Melnevo core configuration creates (nothing analysed yet); an unknown project is not
	 * found, a refused method is refused.
	 */
	@Test
	void findingsTasksExternal() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/findings/"), "[]");
		assertAnswer(send("GET", "p/" + PROJECT + "/finding-blacklist"), "[]");
		assertAnswer(send("GET", "p/" + PROJECT + "/finding-churn-count/"), "[]");
		assertAnswer(send("GET", "p/" + PROJECT + "/code-changes/A.java"), "[]");
		assertAnswer(send("GET", "p/" + PROJECT + "/parse-log-detailed"), "[]");
		assertAnswer(send("GET", "code-search?query=price&project=" + PROJECT), "\"numberOfHits\":0");
		assertAnswer(send("GET", "p/" + PROJECT + "/external-analysis?message=m&partition=p&t=1000"), "");
		assertError(send("GET", "p/nosuchproject/findings/"), 404, "Storage schema not found");
		assertError(send("GET", "p/nosuchproject/task-summary"), 404, "Storage schema not found");
		assertError(send("GET", "p/" + PROJECT + "/external-result-upload"), 405, "Unsupported method for query: GET");
	}

	/** UI, code perspective: the default hidden metrics of the code container; the option name is required. */
	@Test
	void codePerspectiveHiddenMetrics() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/default-hidden-metrics?optionName=code.container.metrics.visibility"),
				"\"Findings Density\"");
		assertError(send("GET", "p/" + PROJECT + "/default-hidden-metrics"), 400,
				"Missing value for parameter optionName");
	}

	/** Admin, force rollback: the page's form posts the commit to the service's own URL. */
	@Test
	void forceRollbackPage() throws Exception {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		server.send(client, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		String path = "api/projects/" + PROJECT + "/debug/force-rollback";
		HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(server.base + path))
				.header("Accept", "text/html").build(), HttpResponse.BodyHandlers.ofString());
		assertAnswer(page, "<form method=\"post\" action=\"" + server.base + path + "/\">");
	}

	/** Sends a request as the logged-in admin. */
	private static HttpResponse<String> send(String method, String path) throws Exception {
		return server.send(method, path, null);
	}

}
