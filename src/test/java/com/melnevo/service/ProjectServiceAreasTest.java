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

	/** Architecture: the default profile enables the analysis for the project; an unknown project is not found. */
	@Test
	void architecture() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/architecture-analysis-enablement"), "true");
		assertError(send("GET", "p/nosuchproject/architecture-analysis-enablement"), 404,
				"Storage schema not found for project 'nosuchproject'");
	}

	/** Test gap: no partitions yet; source maps need the JavaScript profiler as coverage tool; the table needs an end. */
	@Test
	void testGap() throws Exception {
		assertAnswer(send("GET", "p/" + PROJECT + "/test-partitions"), "[]");
		assertError(send("GET", "p/" + PROJECT + "/javascript-source-map-upload?version=1&generatedFile=a.js&t=1000"), 412,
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

	/** A dashboard whose widget names its project under a capitalized key is stored and listed for that project. */
	@Test
	void dashboardWithCapitalizedProjectKey() throws Exception {
		String widgets = "{\\\"widgets\\\":[{\\\"Path\\\":{\\\"Project\\\":\\\"" + PROJECT + "\\\"}}]}";
		assertAnswer(server.send("PUT", "dashboards/admin/capitalized",
				"{\"name\":\"capitalized\",\"owner\":\"admin\",\"author\":\"admin\",\"comment\":\"\",\"userAccessEntries\":[],"
						+ "\"groupAccessEntries\":[],\"projectAccessEntries\":[],\"descriptorJSON\":\"" + widgets + "\"}"), "success");
		assertAnswer(send("GET", "dashboards?project=" + PROJECT), "admin/capitalized");
		assertAnswer(send("DELETE", "dashboards/admin/capitalized"), "success");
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
		assertError(send("DELETE", "p/" + PROJECT + "/finding-blacklist/nosuchid"), 400, "Unknown finding ID: nosuchid");
		assertAnswer(send("GET", "p/" + PROJECT + "/finding-churn-count/"), "[]");
		assertAnswer(send("GET", "p/" + PROJECT + "/code-changes/A.java"), "[]");
		assertAnswer(send("GET", "p/" + PROJECT + "/parse-log-detailed"), "[]");
		assertAnswer(send("GET", "code-search?query=price&project=" + PROJECT), "\"numberOfHits\":0");
		assertAnswer(send("GET", "p/" + PROJECT + "/external-analysis?message=m&partition=p&t=1000"), "");
		assertError(send("GET", "p/nosuchproject/findings/"), 404, "Storage schema not found");
		assertError(send("GET", "p/nosuchproject/task-summary"), 404, "Storage schema not found");
		assertError(send("GET", "p/" + PROJECT + "/external-result-upload"), 405, "Unsupported method for query: GET");
	}

	/**
	 * Analysis reports: an LCOV report is added to an upload session opened by external-analysis; an unknown format is
	 * refused.
	 */
	@Test
	void externalReportUpload() throws Exception {
		String session = send("GET", "p/" + PROJECT + "/external-analysis?message=m&partition=reports&t=1000").body();
		assertAnswer(uploadReport("format=lcov&session=" + session, "SF:A.java\nDA:2,1\nend_of_record\n"), "success");
		assertError(uploadReport("format=nosuch&message=m&partition=reports&t=1000", "x"), 400,
				"Upload format is not supported: nosuch");
	}

	/** Debug: the git information dump needs a git connector with the given repository identifier. */
	@Test
	void debugGitInformation() throws Exception {
		assertError(send("GET", "p/" + PROJECT + "/debug-dump-git-information/repo1"), 400,
				"Could not find connector with name repo1");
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

	/** The project has the triggers of its configuration and no analysis progress yet; an unknown project is refused. */
	@Test
	void triggersAndProgress() throws Exception {
		HttpResponse<String> triggers = send("GET", "p/" + PROJECT + "/triggers");
		assertThat(triggers.statusCode()).isEqualTo(200);
		assertThat(triggers.body()).contains("\"TypeIndexSynchronizer\"", "\"TestGapSynchronizer\"");
		assertThat(send("GET", "p/" + PROJECT + "/analysis-progress").body()).isEqualTo("[]");

		HttpResponse<String> unknown = send("GET", "p/nosuchproject/triggers");
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Storage schema not found for project 'nosuchproject'");
	}

	/** A baseline is stored and listed (also by the legacy path); unknown baselines and findings are not found. */
	@Test
	void findingsAndBaselines() throws Exception {
		String baselines = "api/projects/" + PROJECT + "/baselines";
		assertThat(server.send("PUT", baselines + "/b1", "{\"name\":\"b1\",\"description\":\"d\",\"timestamp\":1000}")
				.statusCode()).isEqualTo(204);
		assertThat(send("GET", baselines).body()).isEqualTo("[{\"name\":\"b1\",\"description\":\"d\",\"timestamp\":1000}]");
		assertThat(send("GET", "p/" + PROJECT + "/baselines").body()).isEqualTo("[\"b1\"]");

		assertThat(send("GET", baselines + "/nosuch").statusCode()).isEqualTo(404);
		HttpResponse<String> finding = send("GET", "api/projects/" + PROJECT + "/findings/nosuch");
		assertThat(finding.statusCode()).isEqualTo(404);
		assertThat(finding.body()).contains("No finding with ID nosuch");
	}

	/** A baseline stored by a path name that differs in case from its body name is deleted by that path name. */
	@Test
	void baselineDeletion() throws Exception {
		String baseline = "api/projects/" + PROJECT + "/baselines/Release";
		assertThat(server.send("PUT", baseline, "{\"name\":\"release\",\"description\":\"d\",\"timestamp\":2000}")
				.statusCode()).isEqualTo(204);
		assertThat(send("DELETE", baseline).statusCode()).isEqualTo(204);
		assertThat(send("GET", baseline).statusCode()).isEqualTo(404);
	}

	/** The resource services answer for the empty project (root directory, metric schema); a metric distribution needs its metric. */
	@Test
	void engineResources() throws Exception {
		assertThat(send("GET", "p/" + PROJECT + "/dir/").body()).isEqualTo("{\"uniformPath\":\"\",\"children\":{}}");
		assertThat(send("GET", "p/" + PROJECT + "/metric-schema").body()).contains("{\"name\":\"Files\"");

		HttpResponse<String> distribution = send("GET", "p/" + PROJECT + "/metric-distribution/");
		assertThat(distribution.statusCode()).isEqualTo(400);
		assertThat(distribution.body()).contains("Missing value for parameter principal-metric-index");
	}

	/**
	 * Branches, the repository summary and a file's log show no commits yet (the log and the metric history search
	 * the whole history); the branches of an unknown project are not found.
	 */
	@Test
	void repository() throws Exception {
		assertThat(send("GET", "api/projects/" + PROJECT + "/branches").body()).startsWith("{\"liveBranches\":[]");
		assertThat(send("GET", "p/" + PROJECT + "/repository-summary").body()).contains("\"commitsOverall\":0");
		assertThat(send("GET", "p/" + PROJECT + "/repository-log-file/A.java").body()).isEqualTo("[]");
		assertThat(send("GET", "p/" + PROJECT + "/metric-history-commits/1000").body())
				.isEqualTo("[{\"branchName\":\"default\",\"timestamp\":1000}]");

		HttpResponse<String> unknown = send("GET", "api/projects/nosuchproject/branches");
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Project nosuchproject doesn't exist!");
	}

	/** The task services (API, legacy path, summary) list no tasks; an unknown task is not found. */
	@Test
	void tasks() throws Exception {
		assertThat(send("GET", "api/projects/" + PROJECT + "/tasks").body()).isEqualTo("[]");
		assertThat(send("GET", "p/" + PROJECT + "/tasks").body()).isEqualTo("[]");
		assertThat(send("GET", "p/" + PROJECT + "/task-summary").body()).contains("\"OPEN\":0");

		HttpResponse<String> unknown = send("GET", "api/projects/" + PROJECT + "/tasks/1");
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Task with ID 1 does not exist.");
	}

	/** A developer (view rights only) of the project may read its tasks but not create one by the legacy path. */
	@Test
	void developerCannotWriteTasks() throws Exception {
		HttpClient developer = login("taskdev", "Developer");
		assertThat(server.send(developer, "GET", "p/" + PROJECT + "/tasks", null).statusCode()).isEqualTo(200);
		assertError(server.send(developer, "PUT", "p/" + PROJECT + "/tasks/0", "{\"id\":0,\"subject\":\"s\",\"author\":"
				+ "\"taskdev\",\"description\":\"\",\"assignee\":\"\",\"created\":0,\"updated\":0,\"status\":\"OPEN\","
				+ "\"resolution\":\"NONE\",\"findings\":[],\"tags\":[],\"lastStatusUpdate\":0}"), 403,
				"doesn't have permission EDIT_TASKS on project " + PROJECT);
	}

	/** A user without rights on the project gets neither random files nor its languages, nor any account's branches. */
	@Test
	void userWithoutRightsIsRefused() throws Exception {
		HttpClient outsider = login("outsider", null);
		assertError(server.send(outsider, "GET", "p/" + PROJECT + "/random-file-picker", null), 403,
				"doesn't have permission VIEW on project " + PROJECT);
		assertError(server.send(outsider, "GET", "project-languages?project=" + PROJECT, null), 403,
				"doesn't have permission VIEW on project " + PROJECT);
		assertError(server.send(outsider, "POST", "branches-retriever",
				"{\"name\":\"x\",\"id\":\"x\",\"profile\":\"Melnevo Default\",\"connectors\":[{\"type\":\"nosuch\","
						+ "\"options\":{\"Account\":\"nosuch\"}}]}"), 403, "User can't configure projects.");
	}

	/** A file without coverage has no content; a malformed commit is a bad request. */
	@Test
	void testCoverage() throws Exception {
		String coverage = "api/projects/" + PROJECT + "/test-coverage/A.java";
		assertThat(send("GET", coverage).statusCode()).isEqualTo(204);

		HttpResponse<String> badCommit = send("GET", coverage + "?t=abc");
		assertThat(badCommit.statusCode()).isEqualTo(400);
		assertThat(badCommit.body()).contains("Invalid timestamp format: abc");
	}

	/** The project's service log lists a refused request of the project; an unknown detail entry is a bad request. */
	@Test
	void projectLogs() throws Exception {
		send("GET", "api/projects/" + PROJECT + "/findings/logged");
		assertThat(send("GET", "api/projects/" + PROJECT + "/logs/service").body())
				.contains("\"target\":\"api/projects/" + PROJECT + "/findings/logged\"");

		HttpResponse<String> unknown = send("GET", "api/projects/" + PROJECT + "/logs/service/details/5");
		assertThat(unknown.statusCode()).isEqualTo(400);
		assertThat(unknown.body()).contains("Tried to load a detailed log that does not exist for timestamp 5");
	}

	/** A JavaScript error reported for the project keeps its whole stack trace in the project's error log. */
	@Test
	void projectJavaScriptErrorLog() throws Exception {
		assertAnswer(server.send("PUT", "report-javascript-error", "{\"project\":\"" + PROJECT
				+ "\",\"errorMessage\":\"TypeError: x\\n at f (a.js:1)\",\"url\":\"u\",\"userAgent\":\"a\"}"), "success");
		assertThat(send("GET", "javascript-error-log?project=" + PROJECT).body()).contains("TypeError: x\n at f (a.js:1)");
	}

	/** Posts the report as the multi-part parameter report to the project's external-report service. */
	private static HttpResponse<String> uploadReport(String parameters, String report) throws Exception {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		server.send(client, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		String body = "--b\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n\r\n" + report
				+ "\r\n--b--\r\n";
		return client.send(HttpRequest.newBuilder(URI.create(server.base + "p/" + PROJECT + "/external-report?" + parameters))
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Creates the user (no administrator), gives it the project role of the given name on the project unless that is
	 * null, and returns a client logged in as that user.
	 */
	private static HttpClient login(String user, String projectRole) throws Exception {
		HttpClient client = server.logInNewUser(user);
		if (projectRole != null) {
			assertAnswer(server.send("PUT", "project-roles/" + PROJECT, "{\"globalChange\":{\"addedRoles\":[],"
					+ "\"removedRoles\":[]},\"instanceChange\":{\"addedRoles\":[{\"subjectType\":\"USER\",\"subjectId\":\""
					+ user + "\",\"roleName\":\"" + projectRole + "\"}],\"removedRoles\":[]}}"), "success");
		}
		return client;
	}

	/** Sends a request as the logged-in admin. */
	private static HttpResponse<String> send(String method, String path) throws Exception {
		return server.send(method, path, null);
	}

}
