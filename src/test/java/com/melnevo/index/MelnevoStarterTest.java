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
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;

/**
 * Starts the server the way the README does (the runner with {@link MelnevoStarter} and a settings file), in a JVM of
 * its own on a free port, and asks one of its services.
 */
class MelnevoStarterTest {

	/** Starts the server, logs in as the default user and reads the service API info. */
	@Test
	void startsAndAnswersServiceRequests(@TempDir Path directory) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path settings = directory.resolve("melnevo.properties");
		Files.writeString(settings, "server.port=" + port
				+ "\nserver.bind-hostname=127.0.0.1\nengine.workers=1\ndatabase.type=memory\n");
		Path output = directory.resolve("output.txt");
		Process process = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), SolmeRioRunnableBase.class.getName(),
				MelnevoStarter.class.getName(), "-c", settings.toString())).directory(directory.toFile())
				.redirectErrorStream(true).redirectOutput(output.toFile()).start();
		try {
			long deadline = System.currentTimeMillis() + 120_000;
			while (!Files.readString(output).contains("Melnevo started successfully")) {
				assertThat(process.isAlive()).as(Files.readString(output)).isTrue();
				assertThat(System.currentTimeMillis()).as("start timed out").isLessThan(deadline);
				Thread.sleep(200);
			}
			assertThat(Files.readString(output)).contains("Listening on HTTP port " + port);

			HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String base = "http://127.0.0.1:" + port + "/";
			assertThat(client.send(HttpRequest.newBuilder(URI.create(base + "service-api-info")).build(),
					HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(401);
			assertThat(post(client, base + "login/", "{\"username\":\"admin\",\"password\":\"wrong\"}").body())
					.isEqualTo("Invalid user name or password");
			assertThat(post(client, base + "login/", "{\"username\":\"admin\",\"password\":\"admin\"}").body())
					.isEqualTo("success");

			HttpResponse<String> info = client.send(HttpRequest.newBuilder(URI.create(base + "service-api-info"))
					.build(), HttpResponse.BodyHandlers.ofString());
			assertThat(info.statusCode()).isEqualTo(200);
			assertThat(info.body()).contains("<apiVersion>").contains("<no admin contact provided>".replace("<", "&lt;")
					.replace(">", "&gt;"));
		} finally {
			process.destroyForcibly().waitFor();
		}
	}

	/** Posts the given JSON to the URL. */
	private static HttpResponse<String> post(HttpClient client, String url, String json) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
