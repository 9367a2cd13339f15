/*
 * Commits a Simulink model and C code whose trace comments name its blocks, then checks that the
 * served code view links each comment to its block. After login, the formatted content of the C
 * file is fetched, and its codeLinks are checked for a full block path, a path under <S1> and one
 * under <Root>.
 */
package com.melnevo.index.simulink.tracing;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.StartedServer;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The code view of C code generated from a Simulink model, in a project analysed behind the licence with the Simulink
 * analysis ({@link AnalysedGitProject}).
 */
class SimulinkCodeTraceLinkProviderTest {

	/**
	 * In the code view of the C file, the trace comments naming the model's blocks link to the blocks, those with an
	 * abbreviated system (<code>&lt;S1&gt;</code>, <code>&lt;Root&gt;</code>) as the code's system hierarchy expands it.
	 */
	@Test
	void linksTraceCommentsToModel(@TempDir Path directory) throws Exception {
		QualityIndicator structure = new QualityIndicator("Structure");
		structure.addGroup(new AnalysisGroup("Block Count"));
		// C and Simulink are both enabled, so the generated code and the model are analysed in one
		// project.
		AnalysisProfile profile = new AnalysisProfile("Simulink", "", EnumSet.of(ELanguage.C, ELanguage.SIMULINK),
				EnumSet.of(EAnalysisTool.MELNEVO));
		profile.addQualityIndicator(structure);
		// Full block names are demo/In1 for the root Inport and demo/Sub/G for the Gain in the
		// subsystem Sub.
		String model = "Model {\n  Name \"demo\"\n  System {\n    Name \"demo\"\n    Block {\n      BlockType Inport\n"
				+ "      Name \"In1\"\n    }\n    Block {\n      BlockType SubSystem\n      Name \"Sub\"\n"
				+ "      System {\n        Name \"Sub\"\n        Block {\n          BlockType Gain\n"
				+ "          Name \"G\"\n        }\n      }\n    }\n  }\n}\n";
		// The trailing hierarchy maps <Root> to demo and <S1> to demo/Sub, which is what lets
		// '<S1>/G' and '<Root>/In1' expand to full paths.
		String code = "/*\n * Simulink model : demo\n */\n\nvoid demo_step(void)\n{\n  /* Inport: '<Root>/In1' */\n"
				+ "  y = u;\n  /* Gain: 'demo/Sub/G' */\n  y = 2.0 * y;\n  /* Gain: '<S1>/G' */\n  y = 2.0 * y;\n}\n\n"
				+ "/*\n * Here is the system hierarchy for this model\n *\n * '<Root>' : 'demo'\n * '<S1>'   : 'demo/Sub'\n */\n";
		AnalysedGitProject project = new AnalysedGitProject(directory, profile, "**.c, **.mdl",
				List.of(new Commit("Alice", "Generate code", Map.of("models/demo.mdl", model, "src/demo.c", code))));

		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// The CookieManager keeps the login session for the following request.
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		HttpResponse<String> response = StartedServer.send(client, project.baseUrl, "GET",
				"p/shop/content/src/demo.c?formatted=true", null);
		assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
		// Links are keyed by the decimal character offset where a name starts; code.indexOf finds
		// it because each searched name first occurs in its trace comment.
		JsonNode links = new ObjectMapper().readTree(response.body()).get("codeLinks");
		assertThat(links.get(Integer.toString(code.indexOf("demo/Sub/G"))).toString())
				.contains("\"type\":\"qualified-name\",\"qualifiedName\":\"demo/Sub/G\",\"location\":\"models/demo.mdl\"");
		// Expanding <S1> must reach the same block as the full path above.
		assertThat(links.get(Integer.toString(code.indexOf("<S1>/G"))).toString())
				.contains("\"type\":\"qualified-name\",\"qualifiedName\":\"demo/Sub/G\",\"location\":\"models/demo.mdl\"");
		// <Root> stands for the model itself, giving demo/In1.
		assertThat(links.get(Integer.toString(code.indexOf("<Root>/In1"))).toString())
				.contains("\"type\":\"qualified-name\",\"qualifiedName\":\"demo/In1\",\"location\":\"models/demo.mdl\"");
	}
}
