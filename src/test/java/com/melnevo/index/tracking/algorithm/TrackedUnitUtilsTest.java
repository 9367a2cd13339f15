package com.melnevo.index.tracking.algorithm;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/** The units that findings tracking compares, split from an element's tokens as the tracking algorithm loads them. */
class TrackedUnitUtilsTest {

	/**
	 * Python statements end at the ends of logical lines (not within brackets or after a backslash) and at
	 * semicolons; the header of a compound statement is a unit of its own.
	 */
	@Test
	void splitsPythonStatementsAtLogicalLineEnds() {
		// A line break inside the parameter brackets and one after a backslash end no statement;
		// the backslash stays a token of its unit, while colons and semicolons appear in no unit.
		String code = "def f(a,\n      b):\n    x = a + \\\n        b\n    if x: return x; y = 1\n    return 0\n";
		assertThat(TrackedUnitUtils.splitElementIntoUnits(
				TokenElementInfo.createWithLocalPreprocessing("f.py", ELanguage.PYTHON, code)))
				.extracting(TrackedUnit::getContent)
				.containsExactly("def f ( a , b )", "x = a + \\ b", "if x", "return x", "y = 1", "return 0");
	}

	/** The statement after the last statement end is a unit as well. */
	@Test
	void keepsTheLastStatementWithoutEnd() {
		// The code has no final line break, so only the end of the input ends "y = 2".
		assertThat(TrackedUnitUtils.splitElementIntoUnits(
				TokenElementInfo.createWithLocalPreprocessing("g.py", ELanguage.PYTHON, "x = 1\ny = 2")))
				.extracting(TrackedUnit::getContent).containsExactly("x = 1", "y = 2");
	}
}
