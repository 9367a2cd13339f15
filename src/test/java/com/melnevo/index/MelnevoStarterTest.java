package com.melnevo.index;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Starts the server the way the README does (the runner with {@link MelnevoStarter} and a settings file), in a JVM of
 * its own on a free port, and asks one of its services.
 */
class MelnevoStarterTest {

	/**
	 * The server announces its port, refuses requests (leaving no temporary file of an upload's parts) and wrong
	 * passwords without login and answers after login.
	 */
	@Test
	void startsAndAnswersServiceRequests() throws Exception {
		StartedServer server = StartedServer.get();
		assertThat(server.output()).contains("Listening on HTTP port " + server.port);

		HttpClient anonymous = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertThat(server.send(anonymous, "GET", "service-api-info", null).statusCode()).isEqualTo(401);
		long partFiles = countPartFiles();
		assertThat(anonymous.send(HttpRequest.newBuilder(URI.create(server.base + "p/demo/external-report")).header(
				"Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(
						"--b\r\nContent-Disposition: form-data; name=\"report\"; filename=\"big.info\"\r\n\r\n"
								+ "x".repeat(2_000_000) + "\r\n--b--\r\n")).build(), HttpResponse.BodyHandlers.ofString())
				.statusCode()).isEqualTo(401);
		assertThat(countPartFiles()).isEqualTo(partFiles);
		assertThat(server.send(anonymous, "POST", "login/", "{\"username\":\"admin\",\"password\":\"wrong\"}").body())
				.isEqualTo("Invalid user name or password");

		HttpResponse<String> info = server.send("GET", "service-api-info", null);
		assertThat(info.statusCode()).isEqualTo(200);
		assertThat(info.body()).contains("apiVersion").contains("no admin contact provided");
	}

	/** Counts the temporary files that the server writes for large parts of multipart requests. */
	private static long countPartFiles() throws IOException {
		try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			return files.filter(file -> file.getFileName().toString().startsWith("MultiPart")).count();
		}
	}
}
