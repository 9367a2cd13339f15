package com.melnevo.index.naming;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;
import com.melnevo.index.StartedServer;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The naming convention synchronizer, run by the processor driver with the Java block parameters the naming
 * convention configuration's trigger gives it (its default Java rules, ".*" for the element without rule).
 */
class NamingConventionSynchronizerTest {

	/** Directory for the temporary files of the run. */
	@TempDir
	Path temp;

	/**
	 * Each name of a changed Java file that breaks its convention is reported once, under the finding type of the
	 * schema entry ("Naming/JAVA"), at its own line: package, type, method, parameter, field, local variable, static
	 * final constant and enum literal. Not reported: names that match, the constructor, a lambda, the type arguments
	 * of a generic type and the C# file (its convention is all ".*").
	 */
	@Test
	void reportsNamesBreakingTheConventions() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue("Demo.java", TokenElementInfo.createWithLocalPreprocessing("Demo.java", ELanguage.JAVA,
				"package com.Shop;\n\nclass demo {\n  static final int max = 1;\n  static final int LIMIT = 2;\n"
						+ "  int Count;\n  int total;\n  demo() {\n  }\n  int Twice(int A, int b) {\n"
						+ "    int Result = A * b;\n    int ok = 1; java.util.Map<String, Integer> pairs = null;"
						+ " boolean lt = A < b, Big = true;\n    Runnable r = () -> {};\n    return Result;\n  }\n"
						+ "  enum Mode { fast, SLOW }\n}\n"));
		content.setValue("Demo.cs", TokenElementInfo.createWithLocalPreprocessing("Demo.cs", ELanguage.CS,
				"class demo {\n  int Twice(int A) {\n    return A;\n  }\n}\n"));
		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		parameters.add("content.delta", KeyDelta.fromStrings(List.of("Demo.java", "Demo.cs"), List.of()));
		parameters.add("findings.rw-index", findings);
		parameters.add("findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()));
		String lower = "[a-z][a-zA-Z0-9]*";
		String[][] java = { { "modules", "[a-z][a-z_0-9.]*" }, { "types", "[A-Z][a-zA-Z0-9]*" }, { "methods", lower },
				{ "parameters", lower }, { "attributes", lower }, { "global-variables", ".*" },
				{ "local-variables", lower }, { "constants", "[A-Z][_A-Z0-9]*" } };
		for (String[] rule : java) {
			parameters.add("java." + rule[0], rule[1]);
			parameters.add("cs." + rule[0], ".*");
		}
		LoadedBundles.load();

		assertThat(ProcessorRun.run(NamingConventionSynchronizer.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		List<IndexFinding> javaFindings = findings.getFindings("naming-conventions", "Demo.java");
		assertThat(javaFindings).extracting(IndexFinding::getTypeId).containsOnly("Naming/JAVA");
		assertThat(javaFindings)
				.extracting(f -> ((TextRegionLocation) f.getLocation()).getRawStartLine() + " " + f.getMessage())
				.containsExactlyInAnyOrder(
						"1 Name 'com.Shop' does not match the naming convention for modules ([a-z][a-z_0-9.]*)",
						"3 Name 'demo' does not match the naming convention for types ([A-Z][a-zA-Z0-9]*)",
						"4 Name 'max' does not match the naming convention for constants ([A-Z][_A-Z0-9]*)",
						"6 Name 'Count' does not match the naming convention for attributes (" + lower + ")",
						"10 Name 'Twice' does not match the naming convention for methods (" + lower + ")",
						"10 Name 'A' does not match the naming convention for parameters (" + lower + ")",
						"11 Name 'Result' does not match the naming convention for local variables (" + lower + ")",
						"12 Name 'Big' does not match the naming convention for local variables (" + lower + ")",
						"16 Name 'fast' does not match the naming convention for constants ([A-Z][_A-Z0-9]*)");
		assertThat(findings.getFindings("naming-conventions", "Demo.cs")).isEmpty();
	}

	/**
	 * A PHP project analysed behind the licence ({@link AnalysedGitProject}) with the PHP naming conventions and the
	 * rules the naming convention configuration gives: a class property breaking the rule labelled "properties" is
	 * reported.
	 */
	@Test
	void reportsPhpPropertyBreakingItsRule(@TempDir Path directory) throws Exception {
		QualityIndicator naming = new QualityIndicator("Naming");
		AnalysisGroup php = new AnalysisGroup("PHP naming conventions");
		php.setOptionValue("PHP naming conventions", "YELLOW");
		naming.addGroup(php);
		AnalysisProfile profile = new AnalysisProfile("PHP", "", EnumSet.of(ELanguage.PHP),
				EnumSet.of(EAnalysisTool.MELNEVO));
		profile.addQualityIndicator(naming);
		AnalysedGitProject project = new AnalysedGitProject(directory, profile, "**.php", List.of(new Commit("Alice",
				"Add shop", Map.of("src/Shop.php", "class Shop {\n  private $Count;\n  private $total;\n}\n"))));
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		assertThat(StartedServer.send(client, project.baseUrl, "GET", "p/shop/findings/src/Shop.php", null).body())
				.contains("Name '$Count' does not match the naming convention for attributes").doesNotContain("$total");
	}
}
