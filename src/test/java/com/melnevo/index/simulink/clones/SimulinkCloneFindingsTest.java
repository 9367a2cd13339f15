package com.melnevo.index.simulink.clones;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.LogIndexBase.EIndexLogLevel;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;
import org.solmerio.engine.index.shared.ShortWorkerLog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.StartedServer;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Simulink clone findings of a model, in a project analysed behind the licence with the clone detection of models
 * ({@link AnalysedGitProject}).
 */
class SimulinkCloneFindingsTest {

	/** Types of the chain of blocks that the subsystems Left and Right share. */
	private static final List<String> CHAIN = List.of("Gain", "Sum", "Product", "Abs", "Sqrt", "Saturate",
			"UnitDelay", "Switch", "MinMax", "Math", "Trigonometry", "Signum");

	/**
	 * The clone findings of Left and Right (each naming the other as sibling) are tracked, served and listed as added
	 * by the first commit; they keep their ids when a block of Odd is renamed; the tracker logs no error.
	 */
	@Test
	void tracksCloneFindingsOfModel(@TempDir Path directory) throws Exception {
		QualityIndicator duplication = new QualityIndicator("Code Duplication");
		AnalysisGroup clones = new AnalysisGroup("Simulink Clones");
		clones.setOptionValue("Simulink Clones", "YELLOW");
		clones.setOptionValue("Block Clone Coverage", "true");
		duplication.addGroup(clones);
		AnalysisProfile profile = new AnalysisProfile("Simulink", "", EnumSet.of(ELanguage.SIMULINK),
				EnumSet.of(EAnalysisTool.MELNEVO));
		profile.addQualityIndicator(duplication);
		// The second commit only renames Odd's delay block, so Left and Right are unchanged and
		// their findings must keep their ids.
		AnalysedGitProject project = new AnalysedGitProject(directory, profile, "**.mdl", List.of(
				new Commit("Alice", "Add plant", Map.of("models/plant.mdl", model("Delay"))),
				new Commit("Bob", "Rename delay", Map.of("models/plant.mdl", model("Memory")))));

		// The cookie manager keeps the login session for the later requests.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		// Findings at the first commit are addressed by branch and that commit's timestamp.
		String first = "master:" + project.commits.get(0).getTimestamp();
		JsonNode findings = get(client, project, "p/shop/findings/models/plant.mdl?t=" + first);
		Map<String, String> siblings = new HashMap<>();
		findings.forEach(finding -> siblings.put(finding.get("location").get("qualifiedName").asText(),
				finding.get("siblingLocations").findValuesAsText("qualifiedName").toString()));
		// There are exactly two findings; Odd, with only two blocks, has none.
		assertThat(siblings).as(findings.toString()).isEqualTo(Map.of("plant/Left", "[plant/Right]", "plant/Right",
				"[plant/Left]"));
		assertThat(get(client, project, "p/shop/finding-churn-list/" + first).get("addedFindings")
				.findValuesAsText("id")).containsExactlyInAnyOrderElementsOf(findings.findValuesAsText("id"));
		// At HEAD, after the rename, the ids are still those of the first commit.
		assertThat(get(client, project, "p/shop/findings/models/plant.mdl?t=master:HEAD").findValuesAsText("id"))
				.containsExactlyInAnyOrderElementsOf(findings.findValuesAsText("id"));
		assertThat(project.project().openProjectIndex(ProjectWorkerLogIndex.class, null).getEntries(
				EIndexLogLevel.ERROR, 0, Long.MAX_VALUE)).extracting(ShortWorkerLog::getTriggerName)
				.doesNotContain("FindingsTracker");
	}

	/** Returns the model: subsystems Left and Right each with the chain, and Odd with a gain and a delay. */
	private static String model(String delay) {
		StringBuilder text = new StringBuilder("Model {\n Name \"plant\"\n System {\n  Name \"plant\"\n");
		for (String system : List.of("Left", "Right", "Odd")) {
			// Left and Right get the same twelve block types, and Odd only two.
			List<String> types = system.equals("Odd") ? List.of("Gain", "UnitDelay") : CHAIN;
			text.append("  Block {\n   BlockType SubSystem\n   Name \"").append(system).append("\"\n   System {\n    Name \"")
					.append(system).append("\"\n");
			for (int i = 0; i < types.size(); i++) {
				// Only Odd's second block takes the given name. All others are B0, B1 and so on,
				// the same in Left and Right.
				String name = system.equals("Odd") && i == 1 ? delay : "B" + i;
				text.append("    Block {\n     BlockType ").append(types.get(i)).append("\n     Name \"").append(name)
						.append("\"\n    }\n");
				if (i > 0) {
					// The source is always B(i-1), since the only block with another name is Odd's
					// last one, which is never a source.
					text.append("    Line {\n     SrcBlock \"B").append(i - 1)
							.append("\"\n     SrcPort 1\n     DstBlock \"").append(name).append("\"\n     DstPort 1\n    }\n");
				}
			}
			text.append("   }\n  }\n");
		}
		return text.append(" }\n}\n").toString();
	}

	/** Returns the answer of the started server to the request, which must succeed. */
	private static JsonNode get(HttpClient client, AnalysedGitProject project, String path) throws Exception {
		HttpResponse<String> response = StartedServer.send(client, project.baseUrl, "GET", path, null);
		assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
		return new ObjectMapper().readTree(response.body());
	}
}
