package com.melnevo.service.resource;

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
 * The folder-type parameter of the directory service keeps only the folders of the type it names.
 */
class ResourceInfoServiceTest {

	/** Asking for architecture folders leaves out the code folder, asking for code folders keeps it. */
	@Test
	void architecturesFolderTypeLeavesOutCodeFolders(@TempDir Path directory) throws Exception {
		AnalysedGitProject project = new AnalysedGitProject(directory, "**.java", List.of(new Commit("Alice",
				"Add shop", Map.of("src/Shop.java", "class Shop {\n}\n"))));
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		assertThat(StartedServer.send(client, project.baseUrl, "GET", "p/shop/dir/?folder-type=-code-", null).body())
				.contains("\"children\":{\"src\":");
		assertThat(StartedServer.send(client, project.baseUrl, "GET", "p/shop/dir/?folder-type=-architectures-", null)
				.body()).contains("\"children\":{}");
	}
}
