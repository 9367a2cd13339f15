package org.solmerio.engine.index.run;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.StartedServer;

/**
 * Services of the analysed project ({@link AnalysedGitProject}) that read data files shipped with the program (the
 * default profile's thresholds, the badge template): LaTeX exports and badges.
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
	 * Both LaTeX exports answer the file size table with the default profile's thresholds and the file's SLOC, and
	 * the metric and test gap badges answer an SVG with the metric's value and the test gap.
	 */
	@Test
	void exportsAndBadgesAnswer() throws Exception {
		String row = "0 & -- & 300 & \\\\green & 156 & 100";
		assertAnswer(send("GET", "p/shop/latex-table-single-export/?tableTypes=FILE_SIZE&language=ENGLISH", null),
				"File size [SLOC]", row);
		assertAnswer(send("GET", "latex-table-multiple-export?tableTypes=FILE_SIZE&language=ENGLISH&application=shop"
				+ "&test=shop&all=shop", null), "Application code", row + " & 156 & 100 & 156 & 100");
		assertAnswer(send("GET", "p/shop/metric-badge.svg/?metrics=Lines%20of%20Code&configurationName=Melnevo%20Default",
				null), "<svg", ">Lines of Code</text>", ">171</text>");
		assertAnswer(send("GET", "p/shop/tga-badge.svg/src/Shop.java?end=HEAD&baseline=1", null), "<svg",
				">Test Gap</text>", ">0%</text>");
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
