package com.melnevo.index;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;

/**
 * The server as the README starts it (the runner with {@link MelnevoStarter} and a settings file), in a JVM of its
 * own on a free port, started once for all tests of a run (or one of its own with further arguments) and logged in as
 * the default user.
 */
public final class StartedServer {

	/** The one server of this test run. */
	private static StartedServer instance;

	/** Directory the server runs in (settings file and output). */
	public final Path directory;

	/** Port the server listens on. */
	public final int port;

	/** Base URL of the server, ending in a slash. */
	public final String base;

	/** The forked server. */
	private final Process process;

	/** Client holding the session cookie of the admin login. */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** Returns the started server, starting it and logging in on the first call. */
	public static synchronized StartedServer get() throws Exception {
		if (instance == null) {
			instance = new StartedServer();
		}
		return instance;
	}

	/** Starts a server of its own with the given further arguments of the start (e.g. {@code -l <file>}). */
	public static StartedServer start(String... arguments) throws Exception {
		return new StartedServer(arguments);
	}

	/** Starts the server with the given further arguments, waits until it is up and logs in as admin. */
	private StartedServer(String... arguments) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		directory = Files.createTempDirectory("melnevo-server");
		Path settings = directory.resolve("melnevo.properties");
		Files.writeString(settings, "server.port=" + port
				+ "\nserver.bind-hostname=127.0.0.1\nengine.workers=1\ndatabase.type=memory\n");
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), SolmeRioRunnableBase.class.getName(),
				MelnevoStarter.class.getName(), "-c", settings.toString()));
		command.addAll(List.of(arguments));
		process = new ProcessBuilder(command).directory(directory.toFile())
				.redirectErrorStream(true).redirectOutput(directory.resolve("output.txt").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
		long deadline = System.currentTimeMillis() + 120_000;
		while (!output().contains("Melnevo started successfully")) {
			assertThat(process.isAlive()).as(output()).isTrue();
			assertThat(System.currentTimeMillis()).as("start timed out").isLessThan(deadline);
			Thread.sleep(200);
		}
		base = "http://127.0.0.1:" + port + "/";
		assertThat(send("POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}").body()).isEqualTo("success");
	}

	/**
	 * Creates a project through the create-project service, with a file-system connector on the given folder reading
	 * its Java files (without a licence it is never analysed, but its configuration and indexes exist).
	 */
	public void createProject(String id, Path folder) throws Exception {
		String configuration = "{\"name\":\"" + id + "\",\"id\":\"" + id
				+ "\",\"profile\":\"Melnevo Default\",\"connectors\":[{\"type\":\"File System\",\"options\":{"
				+ "\"Input directory\":\"" + folder.toString().replace("\\", "\\\\")
				+ "\",\"Included file names\":\"**.java\"}}]}";
		assertThat(send("PUT", "create-project", configuration).body()).contains("\"message\":\"success\"");
	}

	/**
	 * Creates a user without roles through the users API (with the user name as password) and returns a client logged
	 * in as it.
	 */
	public HttpClient logInNewUser(String username) throws Exception {
		assertThat(send("PUT", "api/users/" + username, "{\"username\":\"" + username + "\",\"firstName\":\"\","
				+ "\"lastName\":\"\",\"emailAddress\":\"\",\"aliases\":[],\"groupIds\":[],\"authenticator\":"
				+ "\"HashedStored\",\"newPassword\":\"" + username + "\"}").statusCode()).isLessThan(300);
		HttpClient user = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertThat(send(user, "POST", "login/", "{\"username\":\"" + username + "\",\"password\":\"" + username + "\"}")
				.body()).isEqualTo("success");
		return user;
	}

	/** Asserts that the service answered with the given text. */
	public static void assertAnswer(HttpResponse<String> response, String expected) {
		assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
		assertThat(response.body()).contains(expected);
	}

	/** Asserts that the service refused the request with the given status and message. */
	public static void assertError(HttpResponse<String> response, int status, String message) {
		assertThat(response.statusCode()).isEqualTo(status);
		assertThat(response.body()).contains(message);
	}

	/** Returns what the server printed so far. */
	public String output() throws Exception {
		return Files.readString(directory.resolve("output.txt"));
	}

	/**
	 * Sends a request as the logged-in admin with the given method, path (relative to the base URL) and JSON body (may
	 * be null).
	 */
	public HttpResponse<String> send(String method, String path, String json) throws Exception {
		return send(client, method, path, json);
	}

	/** Sends a request through the given client, as {@link #send(String, String, String)} does. */
	public HttpResponse<String> send(HttpClient through, String method, String path, String json) throws Exception {
		return send(through, base, method, path, json);
	}

	/** Sends a request through the given client to the server with the given base URL (ending in a slash). */
	public static HttpResponse<String> send(HttpClient through, String base, String method, String path, String json)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept",
				"application/json");
		if (json == null) {
			request.method(method, HttpRequest.BodyPublishers.noBody());
		} else {
			request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json));
		}
		return through.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
