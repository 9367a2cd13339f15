package com.melnevo.index.configuration.tools;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.melnevo.index.StartedServer;

/**
 * The tool configurations of 006 (Cppcheck, Astrée, C# compiler warnings) are reached through
 * {@link AnalysisToolsContributor}, which the bundle context registers, when the started server builds the
 * configuration template for the tools a project names. Their rule descriptions are not in the repository, so each
 * configuration fails on its own rules file.
 */
class AnalysisToolsContributorTest {

	/** Each tool's configuration loads its rules file; without tools the template is built. */
	@Test
	void toolConfigurationsReachTemplate() throws Exception {
		StartedServer server = StartedServer.get();
		assertThat(server.send("GET", "config-template?languages=CPP", null).statusCode()).isEqualTo(200);

		Map<String, String> rulesFiles = Map.of("CPPCHECK", "cppcheck/cppcheck-rules.json", "ASTREE", "astree/rules.json",
				"CS_COMPILER", "cs-compiler/cscompiler-rules.json");
		for (Map.Entry<String, String> tool : rulesFiles.entrySet()) {
			HttpResponse<String> template = server.send("GET", "config-template?languages=CPP,CS&tools=" + tool.getKey(),
					null);
			assertThat(template.statusCode()).isEqualTo(500);
			assertThat(template.body()).contains("com.melnevo.index/resources/" + tool.getValue());
		}
	}
}
