package org.solmerio.engine.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.index.StartedServer;

/**
 * Through the started server (the runner with {@code MelnevoStarter}, logged in as the default user), sends for a few
 * global service areas one request the service answers and one it rejects.
 */
class ServiceAreasTest {

	/** The started server. */
	private static StartedServer server;

	/** Starts the server (once for the test run). */
	@BeforeAll
	static void startServer() throws Exception {
		server = StartedServer.get();
	}

	/** The users API lists the default admin, answers nothing for an unknown user and refuses to delete the last admin. */
	@Test
	void usersApi() throws Exception {
		HttpResponse<String> all = send("GET", "api/users", null);
		assertThat(all.statusCode()).isEqualTo(200);
		assertThat(all.body()).contains("\"username\":\"admin\"").contains("\"groupIds\":[\"Administrators\"]")
				.contains("\"authenticator\":\"HashedStored:anonymized\"");
		assertThat(send("GET", "api/users/nosuchuser", null).statusCode()).isEqualTo(204);

		HttpResponse<String> delete = send("DELETE", "api/users/admin", null);
		assertThat(delete.statusCode()).isEqualTo(400);
		assertThat(delete.body()).contains("Can't delete all users of group Administrators.");

		HttpResponse<String> leave = send("PUT", "api/users/admin", "{\"username\":\"admin\",\"firstName\":\"\","
				+ "\"lastName\":\"\",\"emailAddress\":\"\",\"aliases\":[],\"groupIds\":[]}");
		assertThat(leave.body()).contains("Users aren't allowed to remove themselves from the group Administrators.");
		assertThat(send("GET", "api/users/admin", null).body()).contains("\"groupIds\":[\"Administrators\"]");
	}

	/**
	 * A user who is no administrator may not see the store overview, changes the own password and logs in with the new
	 * one.
	 */
	@Test
	void userChangesOwnPassword() throws Exception {
		String user = "{\"username\":\"pwuser\",\"firstName\":\"\",\"lastName\":\"\",\"emailAddress\":\"\","
				+ "\"aliases\":[],\"groupIds\":[],\"authenticator\":\"HashedStored\",\"newPassword\":";
		assertThat(send("PUT", "api/users/pwuser", user + "\"first\"}").statusCode()).isLessThan(300);
		HttpClient pwuser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertThat(server.send(pwuser, "POST", "login/", "{\"username\":\"pwuser\",\"password\":\"first\"}").body())
				.isEqualTo("success");
		assertThat(server.send(pwuser, "GET", "store-overview", null).statusCode()).isEqualTo(403);

		assertThat(server.send(pwuser, "PUT", "api/users/pwuser", user + "\"second\"}").statusCode()).isLessThan(300);
		assertThat(server.send(HttpClient.newHttpClient(), "POST", "login/",
				"{\"username\":\"pwuser\",\"password\":\"second\"}").body()).isEqualTo("success");
	}

	/** The projects API lists the projects (other tests of the run may have created some) and answers 404 for an unknown project, without the session cookie. */
	@Test
	void projectsApi() throws Exception {
		HttpResponse<String> all = send("GET", "api/projects", null);
		assertThat(all.statusCode()).isEqualTo(200);
		assertThat(all.body()).startsWith("[").endsWith("]");

		HttpResponse<String> unknown = send("GET", "api/projects/nosuchproject", null);
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Project nosuchproject doesn't exist!").doesNotContain("melnevo-session");
	}

	/** The server option service reads one option and all options of category server and answers 404 for an unknown option. */
	@Test
	void serverOptions() throws Exception {
		HttpResponse<String> option = send("GET", "options/server?name=ts.shadow-mode", null);
		assertThat(option.statusCode()).isEqualTo(200);
		assertThat(option.body()).isEqualTo("{\"enabled\":false}");

		HttpResponse<String> all = send("GET", "options/server", null);
		assertThat(all.statusCode()).isEqualTo(200);
		assertThat(all.body()).contains("\"ts.data-privacy\":{\"limitDevelopersLogToOwnCommits\":false}");

		HttpResponse<String> schema = send("GET", "options", null);
		assertThat(schema.statusCode()).isEqualTo(200);
		assertThat(schema.body()).contains("{\"name\":\"limitDevelopersLogToOwnCommits\",\"description\":\"Limit log to own commits for developers\",\"type\":\"BOOLEAN\"}");

		HttpResponse<String> unknown = send("GET", "options/server?name=nosuchoption", null);
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Unknown option name: nosuchoption");
	}

	/**
	 * The health check reports all checks or the one it is asked for in NAGIOS form (without a licence the scheduler
	 * stores no summary: it counts as down, and the licence check fails) and rejects an unknown check name; the health
	 * metrics then report no scheduler metrics.
	 */
	@Test
	void healthCheck() throws Exception {
		HttpResponse<String> all = send("GET", "health-check", null);
		assertThat(all.statusCode()).isEqualTo(200);
		assertThat(all.body()).startsWith("Status summary: CRITICAL (RC: 2)\nSCHEDULER CRITICAL - Scheduler is down\n")
				.contains("LICENSE CRITICAL - No valid license found!");

		HttpResponse<String> metrics = send("GET", "health-metrics?prefix=m", null);
		assertThat(metrics.statusCode()).isEqualTo(200);
		assertThat(metrics.body()).contains("m.workers.count 1 ").doesNotContain("scheduler");

		HttpResponse<String> disk = send("GET", "health-check?check=disk", null);
		assertThat(disk.statusCode()).isEqualTo(200);
		// The disk status depends on the machine; the summary line repeats the status of the one check.
		assertThat(disk.body()).matches("(?s)Status summary: (OK|WARNING|CRITICAL) \\(RC: [012]\\)\nDISK \\1 - .+\n");

		HttpResponse<String> unknown = send("GET", "health-check?check=nosuch", null);
		assertThat(unknown.statusCode()).isEqualTo(400);
		assertThat(unknown.body()).contains("Unknown check name: nosuch");
	}

	/** The system info service describes the running configuration. */
	@Test
	void systemInfo() throws Exception {
		HttpResponse<String> info = send("GET", "system-info", null);
		assertThat(info.statusCode()).isEqualTo(200);
		assertThat(info.body()).contains("Melnevo Version and Configuration")
				.contains("{\"name\":\"Database\",\"value\":\"Memory\"");
	}

	/** The service log lists a refused request (API and timestamped service) and refuses unknown or incomplete log requests. */
	@Test
	void logs() throws Exception {
		assertThat(send("GET", "options/server?name=nosuchoption", null).statusCode()).isEqualTo(404);
		assertThat(send("GET", "api/logs/service", null).body()).contains("\"target\":\"options/server\"");
		HttpResponse<String> shortLog = send("GET", "service-short-log?max-results=1000&from=0&to=" + Long.MAX_VALUE, null);
		assertThat(shortLog.statusCode()).isEqualTo(200);
		assertThat(shortLog.body()).contains("\"target\":\"options/server\"");

		HttpResponse<String> noDetail = send("GET", "api/logs/service/details/123", null);
		assertThat(noDetail.statusCode()).isEqualTo(400);
		assertThat(noDetail.body()).contains("Tried to load a detailed log that does not exist for timestamp 123");
		HttpResponse<String> incomplete = send("GET", "service-short-log?max-results=1&from=0", null);
		assertThat(incomplete.statusCode()).isEqualTo(400);
		assertThat(incomplete.body()).contains("Missing value for parameter to");
	}

	/** The permission services give the admin's permissions on users and reject an unknown permission scope. */
	@Test
	void permissions() throws Exception {
		HttpResponse<String> users = send("GET", "basic-permissions?permissionScope=USERS", null);
		assertThat(users.statusCode()).isEqualTo(200);
		assertThat(users.body()).contains("\"instanceSpecificPermissions\":{\"admin\":[\"VIEW\"]}");

		HttpResponse<String> unknown = send("GET", "basic-permissions?permissionScope=NOSUCH", null);
		assertThat(unknown.statusCode()).isEqualTo(400);
		assertThat(unknown.body()).contains("Unknown permission scope NOSUCH");
	}

	/**
	 * Without a licence the scheduler stores no state: the job queue is empty, scheduling is not paused, the licence
	 * info names the missing licence; an unknown execution status target is not found.
	 */
	@Test
	void schedulerAndLicense() throws Exception {
		assertThat(send("GET", "execution-status/queue", null).body()).isEqualTo("[]");
		assertThat(send("GET", "scheduler-pause", null).body()).startsWith("{\"schedulingMode\":\"ALL\"");
		assertThat(send("GET", "license-info", null).body()).isEqualTo("{\"errors\":[\"No license found!\"]}");

		HttpResponse<String> unknown = send("GET", "execution-status/nosuch", null);
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("No result for target nosuch known.");
	}

	/** The API description is served as JSON and not in another format. */
	@Test
	void apiDocumentation() throws Exception {
		HttpResponse<String> json = send("GET", "openapi.json", null);
		assertThat(json.statusCode()).isEqualTo(200);
		assertThat(json.body()).contains("\"openapi\" : \"3.0.1\"").contains("\"/api/projects/{project}/baselines/{baseline}\"");
		assertThat(send("GET", "openapi.xml", null).statusCode()).isEqualTo(404);
	}

	/** A new access key is stored for the user and read back; without login the key is refused. */
	@Test
	void accessKeys() throws Exception {
		String key = send("POST", "api/users/admin/access-key", null).body();
		assertThat(key).matches("\"[A-Za-z0-9]{32}\"");
		assertThat(send("GET", "api/users/admin/access-key", null).body()).isEqualTo(key);

		HttpClient anonymous = HttpClient.newHttpClient();
		assertThat(server.send(anonymous, "GET", "api/users/admin/access-key", null).statusCode()).isEqualTo(401);
	}

	/** Accounts and user groups list what exists and reject unknown names. */
	@Test
	void accountsAndGroups() throws Exception {
		assertThat(send("GET", "external-credentials", null).body()).isEqualTo("[]");
		assertThat(send("GET", "user-groups/Administrators", null).body()).contains("\"userNames\":[\"admin\"]");

		HttpResponse<String> account = send("GET", "external-credentials/nosuch", null);
		assertThat(account.statusCode()).isEqualTo(400);
		assertThat(account.body()).contains("Resource for nosuch doesn't exist.");
		assertThat(send("GET", "user-groups/nosuch", null).statusCode()).isEqualTo(400);
	}

	/** The rules of a language are listed; a missing or unknown language is a bad request. */
	@Test
	void languageRules() throws Exception {
		HttpResponse<String> java = send("GET", "language-rules?language=JAVA", null);
		assertThat(java.statusCode()).isEqualTo(200);
		assertThat(java.body()).contains("{\"name\":\"Long File\"");

		assertThat(send("GET", "language-rules", null).statusCode()).isEqualTo(400);
		HttpResponse<String> unknown = send("GET", "language-analysis-groups?language=NOSUCH", null);
		assertThat(unknown.statusCode()).isEqualTo(400);
		assertThat(unknown.body()).contains("Currently this language is not supported: NOSUCH");
	}

	/** The IDE project mapping maps a file to no project here and requires the file parameter. */
	@Test
	void ideProjectMapping() throws Exception {
		HttpResponse<String> mapping = send("GET", "project-mapping?file=src/A.java", null);
		assertThat(mapping.statusCode()).isEqualTo(200);
		assertThat(mapping.body()).isEqualTo("[]");

		HttpResponse<String> noFile = send("GET", "project-mapping", null);
		assertThat(noFile.statusCode()).isEqualTo(500);
		assertThat(noFile.body()).contains("Parameter 'file' may not be empty.");
	}

	/** The persistence debug services describe the in-memory storage; the admin user activity needs its parameters. */
	@Test
	void persistenceAndAdmin() throws Exception {
		assertThat(send("GET", "debug-storage-system-info", null).body()).startsWith("In-memory storage system");
		assertThat(send("GET", "store-overview", null).body()).startsWith("Global storage: ");

		HttpResponse<String> activity = send("GET", "unique-project-users", null);
		assertThat(activity.statusCode()).isEqualTo(400);
		assertThat(activity.body()).contains("Missing value for parameter projects");
	}

	/** The static findings badge is drawn without login from the counts (gray when all are 0); a non-numeric count is refused. */
	@Test
	void findingsBadge() throws Exception {
		HttpResponse<String> badge = anonymousSvg("api/badges/findings/static?added=2&removed=1");
		assertThat(badge.statusCode()).isEqualTo(200);
		assertThat(badge.body()).startsWith("<svg").contains(">2</text>", ">1</text>").doesNotContain("${");
		assertThat(anonymousSvg("api/badges/findings/static").body()).contains("#9f9f9f", ">0</text>");
		assertThat(anonymousSvg("api/badges/findings/static?added=x").statusCode()).isEqualTo(404);
	}

	/**
	 * The report services list the slide types, a default slide with its parameters and the (no) quality reports; a slide
	 * request without content is refused.
	 */
	@Test
	void reportSlides() throws Exception {
		assertThat(send("GET", "api/slides/slide-types", null).body())
				.contains("{\"userVisibleName\":\"Title\",\"slideServiceId\":\"title-slide\",");
		assertThat(send("GET", "api/slides/custom-slide", null).body()).contains("\"typeId\":\"CUSTOM\"")
				.contains("\"parameterDescriptors\":[{\"name\":");
		assertThat(send("GET", "quality-reports", null).body()).isEqualTo("[]");
		assertThat(send("POST", "api/slides/tasks-slide", "{}").statusCode()).isEqualTo(400);
	}

	/** Requests an SVG image without login. */
	private static HttpResponse<String> anonymousSvg(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.base + path))
				.header("Accept", "image/svg+xml").build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Sends a request as the logged-in admin. */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return server.send(method, path, json);
	}
}
