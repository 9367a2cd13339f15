package org.solmerio.engine.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;

import com.melnevo.index.MelnevoStarter;

/**
 * Starts the server once (the runner with {@link MelnevoStarter}, in a JVM of its own on a free port), logs in as the
 * default user and, for a few global service areas, sends one request the service answers and one it rejects.
 */
class ServiceAreasTest {

	/** Directory for the settings file and the server output. */
	@TempDir
	static Path directory;

	/** The forked server. */
	private static Process process;

	/** Client holding the session cookie of the login. */
	private static HttpClient client;

	/** Base URL of the server. */
	private static String base;

	/** Starts the server, waits until it is up and logs in as admin. */
	@BeforeAll
	static void startServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path settings = directory.resolve("melnevo.properties");
		Files.writeString(settings, "server.port=" + port
				+ "\nserver.bind-hostname=127.0.0.1\nengine.workers=1\ndatabase.type=memory\n");
		Path output = directory.resolve("output.txt");
		process = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), SolmeRioRunnableBase.class.getName(),
				MelnevoStarter.class.getName(), "-c", settings.toString())).directory(directory.toFile())
				.redirectErrorStream(true).redirectOutput(output.toFile()).start();
		long deadline = System.currentTimeMillis() + 120_000;
		while (!Files.readString(output).contains("Melnevo started successfully")) {
			assertThat(process.isAlive()).as(Files.readString(output)).isTrue();
			assertThat(System.currentTimeMillis()).as("start timed out").isLessThan(deadline);
			Thread.sleep(200);
		}
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		base = "http://127.0.0.1:" + port + "/";
		assertThat(send("POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}").body()).isEqualTo("success");
	}

	/** Stops the server. */
	@AfterAll
	static void stopServer() throws Exception {
		if (process != null) {
			process.destroyForcibly().waitFor();
		}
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

	/** Sends a request with the given method, path (relative to the base URL) and JSON body (may be null). */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept",
				"application/json");
		if (json == null) {
			request.method(method, HttpRequest.BodyPublishers.noBody());
		} else {
			request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
