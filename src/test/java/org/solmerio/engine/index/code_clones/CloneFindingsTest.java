package org.solmerio.engine.index.code_clones;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.StartedServer;

/** The clone findings of a project analysed with the default profile (group Cloning, no gaps, minimal length 10). */
class CloneFindingsTest {

	/**
	 * Clones that start at the top level and reach into the class and the method are kept, cut before a block they open
	 * at their end: Left and Right (which adds a statement before the return) share everything up to the last if; Left
	 * and Mid (which adds a statement in the sixth if) share the lines up to the fifth if beside those after the sixth;
	 * Up and Down, which close no block before their one differing statement, share everything before it.
	 */
	@Test
	void clonesReachingIntoBlocksAreFound(@TempDir Path directory) throws Exception {
		AnalysedGitProject project = new AnalysedGitProject(directory, "**.java", List.of(new Commit("Alice",
				"Add ledger", Map.of("src/Left.java", ledger("Left", "", ""), "src/Right.java", ledger("Right", "",
						"\t\ttotal = total / 2;\n"), "src/Mid.java", ledger("Mid", "\t\t\ttotal--;\n", ""), "src/Up.java", straight("Up",
						"total = total / 2;"), "src/Down.java", straight("Down", "System.out.println(total);")))));
		// The cookie manager keeps the session of the login for the later requests.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		assertThat(clones(client, project, "Left")).containsExactlyInAnyOrder("Clone with 2 instances of length 40@1-40",
				"Clone with 3 instances of length 19@1-19", "Clone with 2 instances of length 19@23-41");
		assertThat(clones(client, project, "Right")).contains("Clone with 2 instances of length 40@1-40");
		assertThat(clones(client, project, "Mid")).contains("Clone with 3 instances of length 19@1-19",
				"Clone with 2 instances of length 19@24-42");
		assertThat(clones(client, project, "Up")).containsExactly("Clone with 2 instances of length 34@1-38");
		assertThat(clones(client, project, "Down")).containsExactly("Clone with 2 instances of length 34@1-38");
	}

	/** Returns the file's clone findings as {@code message@startLine-endLine}. */
	private static List<String> clones(HttpClient client, AnalysedGitProject project, String name) throws Exception {
		List<String> result = new ArrayList<>();
		new ObjectMapper().readTree(StartedServer.send(client, project.baseUrl, "GET", "p/shop/findings/src/" + name
				+ ".java?t=master:HEAD", null).body()).forEach(finding -> {
					// Findings of other groups in the same file are left out.
					if (finding.get("groupName").asText().equals("Cloning")) {
						result.add(finding.get("message").asText() + "@" + finding.at("/location/rawStartLine").asInt()
								+ "-" + finding.at("/location/rawEndLine").asInt());
					}
				});
		return result;
	}

	/** Returns the class with sum over 12 ifs, with the given lines in the sixth if and before the return. */
	private static String ledger(String name, String inSixthIf, String beforeReturn) {
		StringBuilder text = new StringBuilder("package ledger;\npublic class " + name
				+ " {\n\tpublic int sum(int[] values, int limit) {\n\t\tint total = 0;\n");
		for (int i = 0; i < 12; i++) {
			text.append("\t\tif (values.length > " + i + " && values[" + i + "] < limit) {\n\t\t\ttotal += values[" + i
					+ "] * (" + i + " + 2);\n" + (i == 5 ? inSixthIf : "") + "\t\t}\n");
		}
		return text.append(beforeReturn).append("\t\treturn total;\n\t}\n}\n").toString();
	}

	/** Returns the class adding up 30 statements in lines 9-38 and the given one before the return. */
	private static String straight(String name, String beforeReturn) {
		StringBuilder text = new StringBuilder("package ledger;\n\n/** " + name + ". */\npublic class " + name
				+ " {\n\n\t/** Adds up. */\n\tpublic int add(int a, int b) {\n\t\tint total = 0;\n");
		for (int i = 0; i < 30; i++) {
			text.append("\t\ttotal += a * " + (i + 2) + " - b / " + (i + 1) + ";\n");
		}
		return text.append("\t\t" + beforeReturn + "\n\t\treturn total;\n\t}\n}\n").toString();
	}
}
