package org.solmerio.engine.index.analysis.comments;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.configuration.analyses.CommentAnalysisConfiguration;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The comment analysis, run by the processor driver with the block parameters the comment analysis configuration's
 * trigger gives it (its defaults, with the comment ratio metric enabled), on changed Java, C#, Python and MATLAB files.
 */
class CommentAnalysisTest {

	/** Directory for the temporary files of the run. */
	@TempDir
	Path temp;

	/** The indexes of the run. */
	private final TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
	/**
	 * JUnit creates a new instance for each test, so every test starts with empty indexes. run
	 * writes findings and metrics into these two, and the assertions read them back.
	 */
	private final FindingsIndex findings = new FindingsIndex(new InMemoryStore());
	private final MetricsIndex metrics = new MetricsIndex(new InMemoryStore());

	/**
	 * Reported: a task tag, trivial (also before an annotation), unrelated and empty interface comments, a short inline
	 * comment, one with a question mark, and public members without a doc comment (a line comment does not count);
	 * stored: the characters of the comment categories and the completeness assessments. Not reported: a private
	 * method, an overriding method, a simple getter, related interface comments, and a missing comment for a method
	 * whose doc comment stands before its annotation. Python: a doc-string documents the class or function it stands in
	 * (not the attribute after it); only the function without one is reported.
	 */
	@Test
	void reportsCommentFindingsAndMetrics() throws Exception {
		content.setValue("Demo.java", TokenElementInfo.createWithLocalPreprocessing("Demo.java", ELanguage.JAVA,
				"/* Copyright (c) Demo */\npackage demo;\n\n/** A demo of totals. */\npublic class Demo {\n"
						+ "  /** Computes the total. */\n  public int computeTotal(int a) {\n    // TODO check overflow\n"
						+ "    return a + 1;\n  }\n  /** Opens the door. */\n  public void parseHeader() {\n"
						+ "    // hmm\n    // x = compute(y);\n  }\n  /** */\n  public void reset() {\n  }\n"
						+ "  public void undocumented() {\n    // is this really right?\n  }\n"
						+ "  /** Sums the totals of the given demo rows. */\n  public int sumRows() {\n    return 0;\n  }\n"
						+ "  private void helper() {\n  }\n  /** Reads the rows. */\n  @Deprecated\n"
						+ "  public void readRows() {\n  }\n  @Override\n  public String toString() {\n    return null;\n  }\n"
						+ "  public int getCount() {\n    return count;\n  }\n  public int count;\n}\n"));
		// LoadRows has only a line comment, which does not count while a doc comment is required,
		// so it is reported missing. The dash line is the section comment: 2 slashes and 16 dashes
		// make 18 characters.
		content.setValue("Demo.cs", TokenElementInfo.createWithLocalPreprocessing("Demo.cs", ELanguage.CS,
				"using System;\n\n/// <summary>A demo of rows.</summary>\npublic class Demo {\n"
						+ "  /// <summary>\n  /// Counts the rows.\n  /// </summary>\n  public int CountRows() {\n    return 0;\n  }\n"
						+ "  // Loads all rows.\n  public void LoadRows() {\n    //----------------\n  }\n}\n"));
		// The doc-string of count_rows speaks of lines, with no word of its name, so it is
		// unrelated; load has none at all.
		content.setValue("demo.py", TokenElementInfo.createWithLocalPreprocessing("demo.py", ELanguage.PYTHON,
				"class Rows:\n    \"\"\"Keeps the demo rows.\"\"\"\n    limit = 3\n\n    def count_rows(self):\n"
						+ "        \"\"\"Reads the stored lines.\"\"\"\n        return 0\n\n    def load(self):\n        return 1\n"));
		// Public types, methods and attributes, except simple accessors and overrides, which keeps
		// toString, getCount and the private helper out of the findings; Python members come from
		// the configuration's selector. Doc comments are required and comments inside are not
		// allowed.
		run("(public & (type | method | attribute) & !(simpleGetter | simpleSetter | annotated(Override) | override)) | ("
				+ CommentAnalysisConfiguration.createPythonSelector(true, true) + ")", true, false, "Demo.java", "Demo.cs",
				"demo.py");
		assertThat(findings.getFindings("comments", "Demo.java"))
				.extracting(finding -> finding.getGroupName() + ": " + finding.getMessage())
				.containsExactlyInAnyOrder("Task Tags: Task tag: TODO check overflow",
						"Trivial Member Comment: Comment of computeTotal only repeats its name",
						"Trivial Member Comment: Comment of readRows only repeats its name",
						"Unrelated Member Comment: Comment of parseHeader shares no word with its name",
						"Empty Interface Comment: Empty interface comment", "Short Inline Comment: Short inline comment",
						"Exclamation or Question Mark in Comment: Comment contains an exclamation or question mark",
						"Missing Interface Comment: Interface comment missing for undocumented",
						"Missing Interface Comment: Interface comment missing for count");
		assertThat(findings.getFindings("comments", "Demo.cs"))
				.extracting(finding -> finding.getGroupName() + ": " + finding.getMessage())
				.containsExactlyInAnyOrder("Trivial Member Comment: Comment of CountRows only repeats its name",
						"Missing Interface Comment: Interface comment missing for LoadRows");
		assertThat(metrics.getValues(MetricsIndex.buildPartitionAndPathList(List.of("comment-copyright-chars",
				"comment-task-chars", "commented-code-chars", "comment-section-chars"), List.of("Demo.java"))))
				.containsExactly(24.0, 22.0, 18.0, 0.0);
		assertThat(metrics.getValue("comment-section-chars", "Demo.cs")).isEqualTo(18.0);
		assertThat(findings.getFindings("comments", "demo.py"))
				.extracting(finding -> finding.getGroupName() + ": " + finding.getMessage())
				.containsExactlyInAnyOrder("Unrelated Member Comment: Comment of count_rows shares no word with its name",
						"Missing Interface Comment: Interface comment missing for load");
		// One red method, undocumented, and five green ones: computeTotal, parseHeader, reset,
		// sumRows and readRows, so even the empty doc comment of reset counts as complete.
		Assessment methods = new Assessment(ETrafficLightColor.RED);
		methods.add(ETrafficLightColor.GREEN, 5);
		assertThat(metrics.getValue("comment-completeness-methods", "Demo.java")).isEqualTo(methods);
	}

	/**
	 * MATLAB, with comments inside allowed (the configuration's MATLAB-only option): the help comment inside a function
	 * documents it; only the function without one is reported.
	 */
	@Test
	void reportsMatlabFunctionsWithoutComment() throws Exception {
		content.setValue("demo.m", TokenElementInfo.createWithLocalPreprocessing("demo.m", ELanguage.MATLAB,
				"function r = twice(a)\n% Doubles the given value.\nr = 2 * a;\nend\n\nfunction r = same(a)\nr = a;\nend\n"));
		// The help comment follows the function line, so it counts only with comments inside
		// allowed. It is a line comment, so doc comments must not be required.
		run("method", false, true, "demo.m");
		assertThat(findings.getFindings("comments", "demo.m")).extracting(finding -> finding.getMessage())
				.containsExactly("Interface comment missing for same");
	}

	/** Runs the analysis on the changed paths with the given completeness options and the other parts enabled. */
	private void run(String selector, boolean docCommentRequired, boolean commentInsideAllowed, String... paths)
			throws Exception {
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		// Every given path counts as changed and none as removed.
		parameters.add("content.delta", KeyDelta.fromStrings(List.of(paths), List.of()));
		parameters.add("findings.rw-index", findings);
		parameters.add("findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()));
		parameters.add("metrics.rw-index", metrics);
		parameters.add("comment-completeness.selector", selector);
		parameters.add("comment-completeness.doc-comment", String.valueOf(docCommentRequired));
		parameters.add("comment-inside.allow", String.valueOf(commentInsideAllowed));
		parameters.add("task-search.enabled", "true");
		parameters.add("comment-metrics.enabled", "true");
		parameters.add("comment-completeness-analysis.enabled", "true");
		parameters.add("comment-classification.enabled", "true");
		LoadedBundles.load();
		assertThat(ProcessorRun.run(CommentAnalysis.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}
}
