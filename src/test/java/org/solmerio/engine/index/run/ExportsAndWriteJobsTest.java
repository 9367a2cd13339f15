package org.solmerio.engine.index.run;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.StartedServer;

/**
 * Services of the analysed project ({@link AnalysedGitProject}) that read data files shipped with the program (the
 * default profile's thresholds, the badge template) or write what a user gives: LaTeX exports, badges, a threshold
 * configuration assigned to the project, a task and a backup export.
 */
class ExportsAndWriteJobsTest {

	/** The analysed project. */
	private static AnalysedGitProject project;

	/** Client holding the session cookie of the admin login. */
	private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** Analyses the project and logs in. */
	@BeforeAll
	static void analyse(@TempDir Path directory) throws Exception {
		project = new AnalysedGitProject(directory);
		assertThat(send("POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}").body()).isEqualTo("success");
	}

	/**
	 * Both LaTeX exports answer their tables with the default profile's thresholds: the method length of the file's
	 * 134-line method, the project's file size; the metric and test gap badges answer an SVG with the metric's value
	 * and the test gap state (the file's two methods, untested additions since the baseline).
	 */
	@Test
	void exportsAndBadgesAnswer() throws Exception {
		assertAnswer(send("GET", "p/shop/latex-table-single-export/src/Shop.java?tableTypes=METHOD_LENGTH&language=ENGLISH",
				null), "Method length [SLOC]", "31 & -- & 75 & \\\\yellow & 0 & 0", "76 & -- & 134 & \\\\red & 134");
		String row = "0 & -- & 300 & \\\\green & 156 & 100";
		assertAnswer(send("GET", "latex-table-multiple-export?tableTypes=FILE_SIZE&language=ENGLISH&application=shop"
				+ "&test=shop&all=shop", null), "Application code", row + " & 156 & 100 & 156 & 100");
		assertAnswer(send("GET", "p/shop/metric-badge.svg/src/Shop.java?metrics=Lines%20of%20Code"
				+ "&configurationName=Melnevo%20Default", null), "<svg", ">Lines of Code</text>", ">152</text>");
		assertAnswer(send("GET", "p/shop/tga-badge.svg/src/Shop.java?end=HEAD&baseline=1", null), "<svg",
				">Test Gap</text>", "<title>-Untested addition: 2", ">100%</text>");
	}

	/**
	 * A threshold configuration assigned to the project is read back and rates its metric in the project default
	 * assessment; a task given only its subject, description and author is listed with the fields the server sets, and
	 * a page of one task counts both tasks;
	 * a backup export's status answers its state and file once the Scheduler ran the export, and an export of the project
	 * named in a JSON body is named after it.
	 */
	@Test
	void writeJobsSucceed() throws Exception {
		assertThat(send("PUT", "metric-threshold-configurations/Size%20Limits", "{\"name\":\"Size Limits\","
				+ "\"metricThresholdGroupList\":[{\"name\":\"Size\",\"metricThresholdList\":["
				+ "{\"name\":\"Lines of Code\",\"thresholdYellow\":100,\"thresholdRed\":200}]}]}").body()).isEqualTo("success");
		String option = "p/shop/project-options/shop?name=threshold.configurations";
		assertThat(send("PUT", option, "{\"thresholdConfigurationsWithTimeSpecification\":[{\"thresholdConfigurationName\":"
				+ "\"Size Limits\",\"timestamp\":null}]}").body()).isEqualTo("success");
		assertAnswer(send("GET", option, null), "\"thresholdConfigurationName\":\"Size Limits\"");
		assertAnswer(send("GET", "p/shop/project-threshold-configuration-option", null),
				"\"thresholdConfigurationName\":\"Size Limits\"");
		assertAnswer(send("GET", "p/shop/metric-table/?configurationName=Project%20Default", null),
				"\"formattedTextValue\":\"171\",\"valueType\":\"NUMERIC\",\"rating\":\"YELLOW\"");

		assertAnswer(send("POST", "api/projects/shop/tasks", "{\"subject\":\"Price\",\"description\":\"Round it\","
				+ "\"author\":\"admin\"}"), "\"id\":1");
		assertAnswer(send("GET", "api/projects/shop/tasks", null), "\"subject\":\"Price\"", "\"status\":\"OPEN\"",
				"\"resolution\":\"NONE\"", "\"updatedBy\":\"admin\"");
		assertAnswer(send("POST", "api/projects/shop/tasks", "{\"subject\":\"Tax\",\"description\":\"Add it\","
				+ "\"author\":\"admin\"}"), "\"id\":2");
		assertAnswer(send("GET", "api/projects/shop/tasks/with-count?max=1", null), "\"totalTaskCount\":2");

		String id = exportBackup(HttpRequest.newBuilder(URI.create(project.baseUrl + "export-backup?include-project-shop=true"))
				.POST(HttpRequest.BodyPublishers.noBody()));
		assertAnswer(send("GET", "backup-export-status/" + id, null), "\"status\":\"SUCCESS\"",
				"\"backupTarget\":\"index:/" + id + "\"");
		assertAnswer(send("GET", "backup-export-summary", null), "{\"" + id + "\":{\"status\":\"SUCCESS\"");
		assertThat(exportBackup(HttpRequest.newBuilder(URI.create(project.baseUrl + "export-backup"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("[\"shop\"]"))))
				.startsWith("shop-backup_");
	}

	/** Sends the backup export request, runs the Scheduler until it is answered and returns the export's id. */
	private static String exportBackup(HttpRequest.Builder request) throws Exception {
		CompletableFuture<HttpResponse<String>> export = CLIENT.sendAsync(request.build(),
				HttpResponse.BodyHandlers.ofString());
		while (!export.isDone()) {
			project.runSchedulerUntilIdle();
		}
		project.runSchedulerUntilIdle();
		return export.get(1, TimeUnit.MINUTES).headers().firstValue("Location").orElseThrow().split("export-id=")[1];
	}

	/** Asserts that the service answered 200 with the given texts. */
	private static void assertAnswer(HttpResponse<String> response, String... expected) {
		assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
		assertThat(response.body()).contains(expected);
	}

	/** Sends a request as the logged-in admin, with a JSON body (may be null). */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return StartedServer.send(CLIENT, project.baseUrl, method, path, json);
	}
}
