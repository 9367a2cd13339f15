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
 * The formatted content of a file links each usage of a local variable to the line declaring it.
 */
class TokenElementCodeLinkServiceTest {

	/** The variable in the condition of an if statement links to its declaration, as the one in the return does. */
	@Test
	void conditionUsageLinksToDeclaration(@TempDir Path directory) throws Exception {
		String code = "class Shop {\n\tint f() {\n\t\tint x = 1;\n\t\tif (x > 0) {\n\t\t\treturn x;\n\t\t}\n\t\treturn 0;\n\t}\n}\n";
		AnalysedGitProject project = new AnalysedGitProject(directory, "**.java", List.of(new Commit("Alice",
				"Add shop", Map.of("src/Shop.java", code))));
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		String link = "{\"type\":\"text-region\",\"location\":\"src/Shop.java\",\"uniformPath\":\"src/Shop.java\","
				+ "\"rawStartOffset\":-1,\"rawEndOffset\":-1,\"rawStartLine\":3,\"rawEndLine\":3}";
		assertThat(StartedServer.send(client, project.baseUrl, "GET", "p/shop/content/src/Shop.java?formatted=true",
				null).body()).contains("\"" + code.indexOf("x > 0") + "\":" + link,
						"\"" + code.indexOf("x;\n\t\t}") + "\":" + link);
	}
}
