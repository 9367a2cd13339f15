package com.melnevo.index.findings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The general and the formatting findings synchronizers, run by the processor driver with the block parameters the
 * general checks and formatting configurations' triggers give them, on changed Java files.
 */
class GeneralAndFormattingFindingsTest {

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * Reported: an empty method, an empty if block and an empty type, commented-out code, a file of comments only,
	 * two declarations in one statement, a second statement in a line and an identifier with a non-ASCII letter. Not
	 * reported: an empty array initializer, a comment of prose, a generic type with a comma, a string literal with a
	 * non-ASCII letter.
	 */
	@Test
	void reportsGeneralAndFormattingFindings() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue("Demo.java", TokenElementInfo.createWithLocalPreprocessing("Demo.java", ELanguage.JAVA,
				"class Demo {\n  int a, b;\n  Map<String, Integer> m;\n  void empty() {}\n  void run(int x) {\n"
						+ "    if (x > 0) {}\n    int[] arr = {};\n    // int y = x + 1;\n    // Counts the runs.\n"
						+ "    x = 1; x = 2;\n    int gr\u00f6\u00dfe = 1;\n    String s = \"\u00e4\";\n  }\n}\n"
						+ "interface Marker {}\n"));
		// A file holding only a comment, reported as containing no code.
		content.setValue("Empty.java", TokenElementInfo.createWithLocalPreprocessing("Empty.java", ELanguage.JAVA,
				"// only a comment\n"));
		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		// Both files are in the delta, so both synchronizers process them.
		parameters.add("content.delta", KeyDelta.fromStrings(List.of("Demo.java", "Empty.java"), List.of()));
		parameters.add("findings.rw-index", findings);
		parameters.add("findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()));
		parameters.add("path-lookup.r-index", new PathLookupIndex(new InMemoryStore()));
		// Each synchronizer gets its own copy of the shared parameters plus its own block
		// parameters.
		ListMap<String, Object> general = new ListMap<>(parameters);
		general.add("empty-methods.allow", "false");
		general.add("empty-types.allow", "false");
		ListMap<String, Object> formatting = new ListMap<>(parameters);
		// No line of Demo.java comes near 120 characters, so no line-length finding appears.
		formatting.add("line-length.max-length", "120");
		formatting.add("line-length.ignore-trailing-space", "false");
		// The bundles must be loaded before the processors run.
		LoadedBundles.load();

		assertThat(ProcessorRun.run(GeneralFindingsSynchronizer.class, general, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		assertThat(ProcessorRun.run(FormattingFindingsSynchronizer.class, formatting, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		// The two synchronizers store findings under separate groups, "general-findings" and
		// "formatting", per path.
		assertThat(findings.getFindings("general-findings", "Demo.java"))
				.extracting(IndexFinding::getMessage, finding -> ((TextRegionLocation) finding.getLocation()).getRawStartLine())
				.containsExactlyInAnyOrder(tuple("Empty method body", 4), tuple("Empty block", 6),
						tuple("Commented-out code", 8), tuple("Empty type", 15));
		assertThat(findings.getFindings("general-findings", "Empty.java")).extracting(IndexFinding::getMessage)
				.containsExactly("File contains no code");
		assertThat(findings.getFindings("formatting", "Demo.java"))
				.extracting(IndexFinding::getMessage, finding -> ((TextRegionLocation) finding.getLocation()).getRawStartLine())
				.containsExactlyInAnyOrder(tuple("Multiple variables declared in one statement", 2),
						tuple("Multiple statements in same line", 10),
						tuple("Identifier contains invalid characters: gr\u00f6\u00dfe", 11));
	}
}
