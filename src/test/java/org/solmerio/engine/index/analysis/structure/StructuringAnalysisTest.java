package org.solmerio.engine.index.analysis.structure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.solmerio.lib.commons.assessment.ETrafficLightColor.GREEN;
import static org.solmerio.lib.commons.assessment.ETrafficLightColor.RED;
import static org.solmerio.lib.commons.assessment.ETrafficLightColor.YELLOW;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The structuring analysis, run by the processor driver with the block parameters the structuring configuration's
 * trigger gives it, on a changed Java file.
 */
class StructuringAnalysisTest {

	/** Directory for the temporary files of the run. */
	@TempDir
	Path temp;

	/**
	 * The method with a loop, a condition with a short-circuit operator and a nested loop exceeds the complexity,
	 * nesting and method length thresholds; the short method exceeds none. The file's metrics are the maxima of its
	 * methods, and the method assessments color the lines of the findings: all lines of the file (with the empty one
	 * after the last line break) for complexity, only those holding code for the length.
	 */
	@Test
	void reportsComplexNestedLongMethods() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue("Demo.java", TokenElementInfo.createWithLocalPreprocessing("Demo.java", ELanguage.JAVA,
				"class Demo {\n  int run(int a, boolean b) {\n    for (int i = 0; i < a; i++) {\n"
						+ "      if (b && i > 1) {\n        while (a > 0) {\n          a--;\n        }\n      }\n"
						+ "    }\n    return a;\n  }\n  int one() {\n    return 1;\n  }\n}\n"));
		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		MetricsIndex metrics = new MetricsIndex(new InMemoryStore());
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		parameters.add("content.delta", KeyDelta.fromStrings(List.of("Demo.java"), List.of()));
		parameters.add("metrics.rw-index", metrics);
		parameters.add("metrics.r-prev-index", new MetricsIndex(new InMemoryStore()));
		parameters.add("commit.value", new CommitDescriptor(1000));
		parameters.add("elementhistory.r-index", new ElementHistoryIndex(new InMemoryStore()));
		parameters.add("findings.rw-index", findings);
		parameters.add("findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()));
		parameters.add("longest-statement-list.sloc-based", "false");
		parameters.add("longest-statement-list.statement-based", "false");
		// The length assessment counts code lines only; the nesting and complexity assessments
		// count all lines.
		parameters.add("lsl-assessment-sloc-based.value", "true");
		parameters.add("nesting-assessment-sloc-based.value", "false");
		parameters.add("complexity-assessment-sloc-based.value", "false");
		// File size thresholds lie far above the 15 lines, so they add no finding.
		for (String metric : List.of("loc", "sloc")) {
			parameters.add("thresholds." + metric + "-red", "1000");
			parameters.add("thresholds." + metric + "-yellow", "500");
		}
		// Complexity 5 lies between yellow 3 and red 10, nesting 3 between yellow 2 and red 5, and
		// length 10 is over red 8.
		parameters.add("thresholds.lsl-red", "8");
		parameters.add("thresholds.lsl-yellow", "5");
		parameters.add("thresholds.nesting-red", "5");
		parameters.add("thresholds.nesting-yellow", "2");
		parameters.add("thresholds.complexity-red", "10");
		parameters.add("thresholds.complexity-yellow", "3");
		LoadedBundles.load();

		assertThat(ProcessorRun.run(StructuringAnalysis.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		assertThat(findings.getFindings("structuring", "Demo.java"))
				.extracting(IndexFinding::getMessage, IndexFinding::getAssessment)
				.containsExactlyInAnyOrder(tuple("Violation of cyclomatic complexity threshold of 3: 5", YELLOW),
						tuple("Violation of nesting depth threshold of 2: 3", YELLOW),
						tuple("Violation of method length threshold (lines of code) of 8: 10", RED));
		assertThat(List.of("complexity", "nesting", "lsl")).extracting(metric -> metrics.getValue(metric, "Demo.java"))
				.containsExactly(5.0, 3.0, 10.0);
		Assessment lengthAssessment = (Assessment) metrics.getValue("lsl-method-assessment", "Demo.java");
		// The 10 lines of run are red and the other 5 code lines green.
		assertThat(List.of(RED, YELLOW, GREEN)).extracting(lengthAssessment::getColorFrequency).containsExactly(10, 0, 5);
		Assessment complexityAssessment = (Assessment) metrics.getValue("complexity-method-assessment", "Demo.java");
		// This counts all 16 lines: run's 10 are yellow and the 6 others green, the empty last
		// line among them.
		assertThat(List.of(RED, YELLOW, GREEN)).extracting(complexityAssessment::getColorFrequency)
				.containsExactly(0, 10, 6);
	}
}
