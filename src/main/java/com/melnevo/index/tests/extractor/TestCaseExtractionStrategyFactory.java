/*
 * Builds the ordered list of test case extraction strategies for one language. getStrategies takes
 * the fixed strategies that getLanguageSpecificStrategies chooses for the language and always
 * appends one custom strategy built from the caller's test detection patterns as the last element.
 * A fresh list is built on every call, so callers share no state.
 */
package com.melnevo.index.tests.extractor;

import com.melnevo.index.tests.extractor.cmockatest.CMockaTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.custom.CustomTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.googletest.GoogleTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.junit.JUnitTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.mathworks.MathWorksClassBasedTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.mathworks.MathWorksFunctionBasedTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.nunit_mstest.CsTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.pytest_unittest.PytestAndUnittestTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.xctest.XCTestObjectiveCTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.xctest.XCTestSwiftTestCaseExtractionStrategy;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/** Creates the test case extraction strategies for a language. */
public class TestCaseExtractionStrategyFactory {

	/**
	 * Returns the language-specific strategies for the given language, followed by a custom strategy for the given
	 * test detection patterns.
	 */
	public static List<ITestCaseExtractionStrategy> getStrategies(ELanguage language, PairList<String, String> testDetectionPatterns) {
		// The switch returns immutable List.of lists, so they are copied into an ArrayList first;
		// calling add on them directly would throw UnsupportedOperationException.
		List<ITestCaseExtractionStrategy> strategies = new ArrayList<>(getLanguageSpecificStrategies(language));
		// Appended after the language-specific entries, so for C the list is GoogleTest, CMocka,
		// then custom.
		strategies.add(new CustomTestCaseExtractionStrategy(testDetectionPatterns));
		return strategies;
	}

	private static List<ITestCaseExtractionStrategy> getLanguageSpecificStrategies(
			ELanguage language) {
		return switch (language) {
			case CPP, C -> List.of(
				new GoogleTestCaseExtractionStrategy(),
				new CMockaTestCaseExtractionStrategy());
			case PYTHON -> List.of(new PytestAndUnittestTestCaseExtractionStrategy());
			case JAVA -> List.of(new JUnitTestCaseExtractionStrategy());
			// The same strategy class is used twice, once with the NUnit and once with the MSTest
			// attribute name set.
			case CS -> List.of(
				new CsTestCaseExtractionStrategy(CsTestCaseExtractionStrategy.NUNIT_TEST_ATTRIBUTE_NAMES),
				new CsTestCaseExtractionStrategy(CsTestCaseExtractionStrategy.MSTEST_TEST_ATTRIBUTE_NAMES));
			case MATLAB -> List.of(
				new MathWorksClassBasedTestCaseExtractionStrategy(),
				new MathWorksFunctionBasedTestCaseExtractionStrategy());
			case SWIFT -> List.of(new XCTestSwiftTestCaseExtractionStrategy());
			case OBJECTIVE_C -> List.of(new XCTestObjectiveCTestCaseExtractionStrategy());
			// Any language not listed gets an empty list, so getStrategies returns only the custom
			// strategy.
			default -> List.of();
		};
	}
}
