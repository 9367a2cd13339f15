package com.melnevo.service.dashboard.widgets;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.StartedServer;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;

/**
 * The code ownership treemap of a Git project analysed behind the licence ({@link AnalysedGitProject}), whose
 * ownership store the team analysis fills from the commits.
 */
class CodeOwnershipTreemapServiceTest {

	/**
	 * Alice adds two files (the first commit, which the repository log records as the import), changes both, and Bob
	 * changes one: the store holds the three authors of that file, the treemap counts two authors (Alice and Bob)
	 * for it and one for the other, and from a baseline at Bob's commit only Bob for his file.
	 */
	@Test
	void countsAuthorsOfEachFile(@TempDir Path directory) throws Exception {
		// shop is the file that all three commits change and that the treemap lists with two
		// authors; price is changed only by Alice.
		String shop = AnalysedGitProject.BAD_FILE;
		String price = AnalysedGitProject.CLEAN_FILE;
		AnalysedGitProject project = new AnalysedGitProject(directory, "**.java", List.of(
				new Commit("Alice", "Add shop", Map.of(shop, AnalysedGitProject.badFile(""), price, "class Price {}")),
				new Commit("Alice", "Describe shop", Map.of(shop, AnalysedGitProject.badFile("// Shop.\n"), price,
						AnalysedGitProject.cleanFile())),
				new Commit("Bob", "Describe demo", Map.of(shop, AnalysedGitProject.badFile("// Shop of the demo.\n")))));
		// The store counts the import author of the first commit besides Alice and Bob; the
		// treemap below leaves that author out through excludeImportCommits.
		assertThat(project.project().openProjectIndex(CodeOwnershipIndex.class,
				HistoryAccessOption.readHead(AnalysedGitProject.BRANCH)).getValue(shop).getCommittersAndMergers())
				.containsExactlyInAnyOrder(RepositoryLogIndex.INITIAL_COMMIT_AUTHOR, "Alice", "Bob");

		// The cookie manager keeps the session from the login, so the treemap requests run as
		// admin.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		// A baseline of 1 lies before the commits, so every change counts: Shop.java has Alice and
		// Bob, 2.0, and Price.java Alice, 1.0.
		assertThat(treemap(client, project, "1")).containsExactly("src/Price.java=1.0", "src/Shop.java=2.0");
		// commits.get(2) is Bob's commit; from there only his change counts, giving Shop.java 1.0
		// and Price.java 0.0.
		assertThat(treemap(client, project, Long.toString(project.commits.get(2).getTimestamp())))
				.containsExactly("src/Price.java=0.0", "src/Shop.java=1.0");
	}

	/** Returns the files of the ownership treemap of src from the given baseline, as path=authors (import left out). */
	private static List<String> treemap(HttpClient client, AnalysedGitProject project, String baseline)
			throws Exception {
		HttpResponse<String> response = StartedServer.send(client, project.baseUrl, "GET",
				"p/shop/code-ownership-treemap/src?area-metric=0&excludeImportCommits=true&baseline=" + baseline, null);
		assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
		List<String> files = new ArrayList<>();
		// Each child of src is one file; metricValue is its author count, written as a double such
		// as 2.0, and the order is the service's.
		new ObjectMapper().readTree(response.body()).get("children").forEach(file -> files
				.add(file.get("uniformPath").asText() + "=" + file.get("metricValue").asText()));
		return files;
	}
}
