package org.solmerio.engine.sourcecode.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Coverage moved to a changed version of the covered text. */
class TestCoverageUtilsTest {

	/** The original text. */
	private static final String ORIGINAL = "a();\nb();\nc();";

	/** The changed text: a line inserted, two lines joined, an empty line added. */
	private static final String CHANGED = "x();\na(); b();\n\nc();\nd();";

	/** Lines move with their code; coverage of joined lines is merged; invalid lines are dropped. */
	@Test
	void adjustsLineCoverageAndExtendsItToStatements() {
		LineCoverageInfo coverage = new LineCoverageInfo(42, false);
		coverage.addLineCoverage(1, ELineCoverage.FULLY_COVERED);
		coverage.addLineCoverage(2, ELineCoverage.NOT_COVERED);
		coverage.addLineCoverage(3, ELineCoverage.FULLY_COVERED);
		coverage.addLineCoverage(9, ELineCoverage.FULLY_COVERED);

		LineCoverageInfo adjusted = TestCoverageUtils.adjustCoverageInfo(coverage,
				new LocationAdjuster(ORIGINAL, CHANGED), "", false);
		assertEquals(List.of(4), adjusted.getFullyCoveredLines());
		assertEquals(List.of(2), adjusted.getPartiallyCoveredLines());
		assertEquals(List.of(), adjusted.getUncoveredLines());
		assertEquals(42, adjusted.getTimestamp());

		TestCoverageUtils.adjustCoverageToStatements(adjusted, new TokenElementLineInfo(
				List.of(new LineBasedRegion(4, 5), new LineBasedRegion(1, 1)), new LineOffsetConverter(CHANGED),
				Set.of(1, 2, 4, 5), ELanguage.JAVA, List.of(), false));
		assertEquals(List.of(4, 5), adjusted.getFullyCoveredLines());
	}

	/** Probes move to their new lines; probes of lines that no longer exist are removed. */
	@Test
	void adjustsProbes() {
		ProbeCoverageInfo probes = new ProbeCoverageInfo(false);
		probes.addProbe(new SimpleStatementCoverageProbe(3, 2));
		probes.addProbe(new SimpleStatementCoverageProbe(2, 0));
		probes.addProbe(new SimpleStatementCoverageProbe(7, 1));

		TestCoverageUtils.adjustProbeBasedCoverage(probes, new LocationAdjuster(ORIGINAL, CHANGED), "", false);
		// The remaining probes keep their insertion order.
		assertEquals(List.of(4, 2), probes.getProbes().stream().map(CoverageProbeBase::getLine).toList());
		assertEquals(1, probes.getCoveredCount());
	}
}
