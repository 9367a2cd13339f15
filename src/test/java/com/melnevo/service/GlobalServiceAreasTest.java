package com.melnevo.service;

import static com.melnevo.index.StartedServer.assertAnswer;
import static com.melnevo.index.StartedServer.assertError;
import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.index.StartedServer;

/**
 * Through the started server, sends for each global service area of {@code com.melnevo.service} (and the landing
 * page's registration) one request the service answers and one it rejects.
 */
class GlobalServiceAreasTest {

	/** The started server. */
	private static StartedServer server;

	/** Starts the server (once for the test run). */
	@BeforeAll
	static void startServer() throws Exception {
		server = StartedServer.get();
	}

	/**
	 * Admin: no backup exports yet; an unknown backup is not found (and a user without roles may not download one); a
	 * backup import needs a POST.
	 */
	@Test
	void admin() throws Exception {
		assertAnswer(send("GET", "backup-export-summary", null), "{}");
		assertError(send("GET", "backup-export-status/nosuch", null), 404, "No backup with id nosuch");
		assertError(send("GET", "backup-download/nosuch", null), 400, "Unknown file id: nosuch");
		assertError(server.send(server.logInNewUser("backupuser"), "GET", "backup-download/nosuch", null), 403,
				"doesn't have the global permission BACKUP");
		assertError(send("GET", "import-backup", null), 405, "Unsupported method for query: GET");
	}

	/** Authentication: the (empty) lists of authentication servers; a user import needs a server. */
	@Test
	void authenticate() throws Exception {
		assertAnswer(send("GET", "list-authentication-servers", null), "\"ldap\":[]");
		assertError(send("GET", "import-user", null), 400, "Missing value for parameter server-name");
	}

	/** System: the parse log overview; the performance trend needs its time span. */
	@Test
	void system() throws Exception {
		assertAnswer(send("GET", "parse-log-overview", null), "[]");
		assertError(send("GET", "performance-metrics-trend", null), 400, "Missing value for parameter max-seconds");
	}

	/** Users: the admin is found by the autocompletion, which needs a token. */
	@Test
	void users() throws Exception {
		assertAnswer(send("GET", "user-search-autocomplete?token=adm", null), "Default Administrator [admin]");
		assertError(send("GET", "user-search-autocomplete", null), 400, "Missing value for parameter token");
	}

	/** Rules: the analysis groups of Java; an unknown language is refused. */
	@Test
	void rules() throws Exception {
		assertAnswer(send("GET", "language-analysis-groups?language=JAVA", null), "\"Method Length\"");
		assertError(send("GET", "language-rules?language=NOPE", null), 400,
				"Currently this language is not supported: NOPE");
	}

	/** Documentation: the default analysis profile is documented; the threshold documentation needs its name. */
	@Test
	void documentation() throws Exception {
		assertAnswer(send("GET", "analysis-profile-documentation?profile=Melnevo%20Default", null),
				"# Analysis Profile: Melnevo Default");
		assertError(send("GET", "threshold-configuration-documentation", null), 400,
				"No parameter 'threshold' provided.");
	}

	/** Search: nothing found in the (empty) code; the autocompletion of a token. */
	@Test
	void search() throws Exception {
		assertAnswer(send("GET", "code-search?query=A", null), "\"numberOfHits\":0");
		assertAnswer(send("GET", "search-autocomplete?token=A", null), "[]");
	}

	/** Help: a JavaScript error of the UI is logged; an unknown documentation file is refused. */
	@Test
	void help() throws Exception {
		assertAnswer(send("PUT", "report-javascript-error",
				"{\"project\":\"\",\"errorMessage\":\"x\",\"url\":\"u\",\"userAgent\":\"a\"}"), "success");
		assertError(send("GET", "documentation/nosuch.pdf", null), 400, "Unknown documentation file");
	}

	/** The JavaScript error log, oldest first with a limit, starts at the oldest error of the range. */
	@Test
	void javaScriptErrorLogOldestFirst() throws Exception {
		long from = System.currentTimeMillis();
		String error = "{\"project\":\"\",\"errorMessage\":\"%s\",\"url\":\"u\",\"userAgent\":\"a\"}";
		assertAnswer(send("PUT", "report-javascript-error", error.formatted("early")), "success");
		Thread.sleep(1500);
		assertAnswer(send("PUT", "report-javascript-error", error.formatted("late")), "success");
		String query = "&newestEntriesFirst=false&from=" + from + "&to=" + System.currentTimeMillis();
		assertThat(send("GET", "javascript-error-log?max-results=1" + query, null).body()).contains("early")
				.doesNotContain("late");
	}

	/** Webhooks: no GitHub installations; a hook call without its event header is refused. */
	@Test
	void webhooks() throws Exception {
		assertThat(send("GET", "github-installations", null).statusCode()).isEqualTo(200);
		assertError(send("POST", "github-hook", "{}"), 400, "Event header missing!");
	}

	/** Landing: registration is not enabled (its option is registered only with the demo landing page). */
	@Test
	void landingRegistration() throws Exception {
		assertError(send("PUT", "register", "{}"), 404, "User registration not enabled.");
	}

	/**
	 * External metrics: a custom metric is defined and listed; a metric reusing its name under another id, or with an
	 * aggregation its value type does not support, is refused.
	 */
	@Test
	void externalMetrics() throws Exception {
		assertAnswer(send("PUT", "external-metric", externalMetric("reviews", "reviews", "SUM")), "success");
		assertAnswer(send("GET", "external-metric", null), "\"metricId\":\"reviews\"");
		assertError(send("PUT", "external-metric", externalMetric("reviewers", "reviews", "SUM")), 400,
				"the name reviews of metric reviewers is already used by metric reviews");
		assertError(send("PUT", "external-metric", externalMetric("reviewers", "reviewers", "UNION")), 400,
				"metric reviewers of type NUMERIC does not support UNION aggregation");
	}

	/** Returns the JSON of a list holding one numeric external metric of the group Reviews. */
	private static String externalMetric(String id, String name, String aggregation) {
		return "[{\"metricId\":\"" + id + "\",\"analysisGroup\":\"Reviews\",\"metricDefinition\":{\"name\":\"" + name
				+ "\",\"description\":\"Reviews\",\"aggregation\":\"" + aggregation
				+ "\",\"valueType\":\"NUMERIC\",\"properties\":[]}}]";
	}

	/** Sends a request as the logged-in admin. */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return server.send(method, path, json);
	}

}
