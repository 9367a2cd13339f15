package com.melnevo.index.configuration.tools;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnevo.index.StartedServer;

/**
 * The tool configurations (Cppcheck, Astrée, C# compiler warnings, Clang) are reached through
 * {@link AnalysisToolsContributor}, which the bundle context registers, when the started server builds the
 * configuration template for the tools a project names.
 */
class AnalysisToolsContributorTest {

	/** Each tool's configuration loads its rules file into the template; an unknown tool is refused. */
	@Test
	void toolConfigurationsReachTemplate() throws Exception {
		StartedServer server = StartedServer.get();
		assertThat(server.send("GET", "config-template?languages=CPP", null).statusCode()).isEqualTo(200);

		for (String tool : List.of("CPPCHECK", "ASTREE", "CS_COMPILER")) {
			HttpResponse<String> template = server.send("GET", "config-template?languages=CPP,CS&tools=" + tool, null);
			assertThat(template.statusCode()).as(template.body()).isEqualTo(200);
		}
		assertThat(server.send("GET", "config-template?languages=CPP&tools=NOSUCHTOOL", null).statusCode())
				.isEqualTo(400);

		// the Clang configuration adds a finding group per category of the Clang report parser
		HttpResponse<String> clang = server.send("GET", "config-template?languages=CPP&tools=CLANG", null);
		assertThat(clang.body()).contains("Static analysis (Clang)", "deadcode checks performed by Clang");
		assertThat(server.send("GET", "config-template?languages=CPP", null).body())
				.doesNotContain("Static analysis (Clang)");
	}
}
