/*
 * Serves fixed JSON answers and a ZIP download from a local HTTP server on a free loopback port,
 * and points the repository client at it. The test checks that the client lists repositories, runs
 * an item search and unpacks the downloaded archive. The search handler records each request body
 * so the query text can be checked after the call.
 */
package com.melnevo.index.repository.artifactory;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/**
 * Tests the Artifactory connector's client against a stand-in Artifactory on the loopback interface that answers the
 * repository list, an item search and an archive download.
 */
class SimpleArtifactoryClientTest {

	/** The client finds the repository, the uploaded archive and the files inside it; its search names the repository. */
	@Test
	void readsRepositoryItemsAndArchive() throws Exception {
		List<String> searches = new ArrayList<>();
		// Port 0 lets the system pick a free port and backlog 0 takes the default; the chosen port
		// is read back for the client's base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only the key reports is listed, so an existence check for any other name must come out
		// false.
		server.createContext("/artifactory/api/repositories", exchange -> answer(exchange, "[{\"key\": \"reports\"}]"));
		server.createContext("/artifactory/api/search/aql", exchange -> {
			searches.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The item's full path is its path and name joined by a slash, which the download
			// context below matches; the created time, with its zone marker, must come back as
			// epoch milliseconds.
			answer(exchange, "{\"results\": [{\"path\": \"main/42\", \"name\": \"coverage.zip\", "
					+ "\"created\": \"2026-01-02T03:04:05.000Z\"}]}");
		});
		server.createContext("/artifactory/reports/main/42/coverage.zip", exchange -> {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			// Closing the ZIP stream writes the archive's end records, so size and bytes are read
			// only after the try block.
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("jacoco.xml"));
				out.write("<report/>".getBytes(StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(200, zip.size());
			exchange.getResponseBody().write(zip.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			SimpleArtifactoryClient client = new SimpleArtifactoryClient(
					"http://127.0.0.1:" + server.getAddress().getPort(), "user", "secret");
			assertThat(client.repositoryExists("reports")).isTrue();
			assertThat(client.repositoryExists("other")).isFalse();

			List<SimpleArtifactoryClient.ItemData> items = client.findItems("reports", List.of("*.zip"), List.of(), 0);
			assertThat(items).extracting(SimpleArtifactoryClient.ItemData::getFullPath)
					.containsExactly("main/42/coverage.zip");
			assertThat(items.get(0).getCreationTimestamp()).isEqualTo(1767323045000L);
			// The recorded query body must name the repository and the include pattern.
			assertThat(searches.get(0)).contains("items.find(").contains("\"reports\"").contains("*.zip");

			List<String> entries = new ArrayList<>();
			client.forEachZipEntryInArchive("reports", items.get(0).getFullPath(),
					(zip, entry) -> entries.add(entry.getName() + "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
			assertThat(entries).containsExactly("jacoco.xml=<report/>");
		} finally {
			// Stopping with delay 0 ends the server at once, also when an assertion has failed.
			server.stop(0);
		}
	}

	/** Answers the exchange with the given JSON. */
	private static void answer(HttpExchange exchange, String json) throws java.io.IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
