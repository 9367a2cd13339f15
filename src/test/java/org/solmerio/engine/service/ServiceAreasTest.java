package org.solmerio.engine.service;

import static org.assertj.core.api.Assertions.assertThat;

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
	}

	/** The projects API lists no projects on a new server and answers 404 for an unknown project. */
	@Test
	void projectsApi() throws Exception {
		HttpResponse<String> all = send("GET", "api/projects", null);
		assertThat(all.statusCode()).isEqualTo(200);
		assertThat(all.body()).isEqualTo("[]");

		HttpResponse<String> unknown = send("GET", "api/projects/nosuchproject", null);
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Project nosuchproject doesn't exist!");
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

		HttpResponse<String> unknown = send("GET", "options/server?name=nosuchoption", null);
		assertThat(unknown.statusCode()).isEqualTo(404);
		assertThat(unknown.body()).contains("Unknown option name: nosuchoption");
	}

	/** The health check reports a check it is asked for in NAGIOS form and rejects an unknown check name. */
	@Test
	void healthCheck() throws Exception {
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

	/** Sends a request as the logged-in admin. */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return server.send(method, path, json);
	}
}
