package org.solmerio.engine.index.dependencies;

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

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.StartedServer;

/**
 * The dependency analysis of a project analysed from its Git repository ({@link AnalysedGitProject}), as the
 * dependencies service answers it.
 */
class DependencyAnalysisTest {

	/** A Python import statement naming several modules makes the file depend on each of them. */
	@Test
	void pythonImportOfSeveralModules(@TempDir Path directory) throws Exception {
		// One import statement names both modules; cart.py and price.py exist only to be resolved
		// as targets.
		AnalysedGitProject project = new AnalysedGitProject(directory, "**.py", List.of(new Commit("Alice", "Add shop",
				Map.of("shop/main.py", "import shop.cart, shop.price\n\ndef run():\n    return 1\n", "shop/cart.py",
						"def total():\n    return 2\n", "shop/price.py", "def amount():\n    return 3\n"))));
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		String body = StartedServer.send(client, project.baseUrl, "GET", "p/shop/dependencies/shop/main.py?t=master:HEAD",
				null).body();
		// findValuesAsText collects the field at any depth; the body serves as the failure
		// description.
		assertThat(new ObjectMapper().readTree(body).findValuesAsText("dependencyUniformPath")).as(body)
				.containsExactlyInAnyOrder("shop/cart.py", "shop/price.py");
	}
}
