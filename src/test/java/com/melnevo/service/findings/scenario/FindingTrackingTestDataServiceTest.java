package com.melnevo.service.findings.scenario;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;

import com.melnevo.index.StartedServer;

/** The findings tracking test data of a Git project analysed behind the licence ({@link AnalysedGitProject}). */
class FindingTrackingTestDataServiceTest {

	/** A commit that changes one file and adds another gives the old version of the first and the new versions of both. */
	@Test
	void recordsAddedFileWithoutOldVersion(@TempDir Path directory) throws Exception {
		AnalysedGitProject project = new AnalysedGitProject(directory, "**.java", List.of(
				new Commit("Alice", "Add shop", Map.of(AnalysedGitProject.BAD_FILE, AnalysedGitProject.badFile(""))),
				new Commit("Alice", "Add price", Map.of(AnalysedGitProject.BAD_FILE,
						AnalysedGitProject.badFile("// Shop.\n"), AnalysedGitProject.CLEAN_FILE,
						AnalysedGitProject.cleanFile()))));
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		HttpResponse<String> scenario = StartedServer.send(client, project.baseUrl, "GET",
				"p/shop/debug-finding-tracking-test-data/" + AnalysedGitProject.BRANCH + ":"
						+ project.commits.get(1).getTimestamp(), null);
		assertThat(scenario.statusCode()).as(scenario.body()).isEqualTo(200);
		assertThat(scenario.body()).contains("\"oldFiles\":[{\"" + AnalysedGitProject.BAD_FILE + "\":")
				.contains("\"" + AnalysedGitProject.CLEAN_FILE + "\":");
	}
}
