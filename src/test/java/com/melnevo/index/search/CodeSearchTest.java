package com.melnevo.index.search;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;

import com.melnevo.index.StartedServer;

/**
 * Code search and its autocompletion on a project analysed behind the licence ({@link AnalysedGitProject}), whose
 * second commit renames a method: the search finds the code's names at their file and line as of the last commit.
 */
class CodeSearchTest {

	/** The searched file, with a method of the given name. */
	private static String basket(String method) {
		return "package shop;\n\n/** A basket. */\npublic class Basket {\n\n\t/** Adds an item. */\n"
				+ "\tpublic void addItem(String item) {\n\t}\n\n\t/** Drops an item. */\n\tpublic void " + method
				+ "() {\n\t}\n}\n";
	}

	/** The search lists a method's hit with file and line, not the renamed one, and completes a name's prefix. */
	@Test
	void searchFindsTheCodesNames(@TempDir Path directory) throws Exception {
		AnalysedGitProject project = new AnalysedGitProject(directory, "**.java",
				List.of(new Commit("Alice", "Add basket", Map.of("src/Basket.java", basket("dropCheapestItem"))),
						new Commit("Alice", "Rename", Map.of("src/Basket.java", basket("removeLast")))));
		// The cookie manager keeps the session from the login for the later requests.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");

		String hit = StartedServer.send(client, project.baseUrl, "GET", "code-search?query=addItem&project=shop", null)
				.body();
		assertThat(hit).contains("\"numberOfHits\":1", "\"url\":\"src/Basket.java\"", "\"firstSearchHitLine\":7");
		assertThat(StartedServer.send(client, project.baseUrl, "GET",
				"code-search?query=dropCheapestItem&project=shop", null).body()).contains("\"numberOfHits\":0");
		// The prefix "remo" must complete to the renamed method.
		assertThat(StartedServer.send(client, project.baseUrl, "GET", "search-autocomplete?token=remo&project=shop",
				null).body()).contains("\"removeLast\"");
	}
}
