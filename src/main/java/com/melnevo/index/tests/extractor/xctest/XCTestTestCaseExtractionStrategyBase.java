package com.melnevo.index.tests.extractor.xctest;

import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builds test cases from Objective-C and Swift files. A test case is identified by its uniform path. This builder
 * only considers files using the XCTest framework.
 */
public abstract class XCTestTestCaseExtractionStrategyBase implements ITestCaseExtractionStrategy {

	/** A test case type in the XCTest framework, from which a class needs to inherit in order to define tests. */
	private static final String XCTEST_TEST_CASE_TYPE = "XCTestCase";

	/** The prefix for test methods to distinguish them from other helper methods in the test case. */
	private static final String XCTEST_TEST_METHOD_PREFIX = "test";

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementInfo tokenElementInfo) {
		UnmodifiableList<ShallowEntity> shallowEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();

		ShallowEntity topLevelClass = getXCTestClass(shallowEntities);

		if (topLevelClass == null) {
			// This resource contains no XCTest class
			return new PairList<>();
		}

		// Methods are collected recursively from the test class's children, so methods in nested
		// entities are included too.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(topLevelClass.getChildren(),
				EShallowEntityType.METHOD);
		PairList<String, TestImplementation> results = new PairList<>();
		for (ShallowEntity method : methods) {
			if (!isXCTestTestMethod(method)) {
				continue;
			}
			Pair<String, TestImplementation> nameAndTestImplementation = extractNameAndTestImplementation(
					tokenElementInfo, topLevelClass, method);
			results.add(nameAndTestImplementation);
		}
		return results;
	}

	/**
	 * Checks if the given class is a subtype of {@code XCTestCase}, the class from which all test cases in the XCTest
	 * framework inherit.
	 */
	protected boolean classOrInterfaceIsSubtypeOfXCTest(ShallowEntity clazz) {
		// Only the first identifier after a colon is checked. A class whose supertype list starts
		// with a protocol, or that inherits indirectly, is not recognized as a test class.
		int inheritanceSequenceIndex = TokenStreamUtils
				.firstTokenOfTypeSequence(clazz.ownStartTokens(), 0, new ETokenType[] {ETokenType.COLON,
						ETokenType.IDENTIFIER});
		if (inheritanceSequenceIndex == -1) {
			return false;
		}
		String subtype = clazz.ownStartTokens().get(inheritanceSequenceIndex + 1).getText();
		return XCTEST_TEST_CASE_TYPE.equalsIgnoreCase(subtype);
	}

	/**
	 * Checks if the given method is a test method. It must take no parameters, return void and start with
	 * {@value #XCTEST_TEST_METHOD_PREFIX}.
	 */
	private boolean isXCTestTestMethod(ShallowEntity method) {
		UnmodifiableList<IToken> signatureTokens = method.ownStartTokens();
		// Signatures shorter than the required sequence are rejected before the sequence
		// comparison.
		if (signatureTokens.size() < getTestMethodSequence().length) {
			return false;
		}
		// Check if the signature takes no parameters and returns void
		boolean hasNoParametersAndReturnsVoid = TokenStreamUtils.hasTokenTypeSequence(
				signatureTokens, 0,
				getTestMethodSequence());

		// The name prefix check is case-sensitive, while the supertype check ignores case.
		return hasNoParametersAndReturnsVoid && method.getName().startsWith(XCTEST_TEST_METHOD_PREFIX);
	}

	/** Get the sequence of tokens that represents the start of a test method. */
	protected abstract ETokenType[] getTestMethodSequence();

	@NonNull private static Pair<String, TestImplementation> extractNameAndTestImplementation(TokenElementInfo tokenElementInfo, ShallowEntity topLevelClass, ShallowEntity method) {
		String fullTestClassName = topLevelClass.getName();

		String testMethodName = method.getName();

		// Unlike the C# strategy, the test name here starts with the file's uniform path, for
		// example "path/File.swift/MyTests/testA".
		String testName = tokenElementInfo.getUniformPath() + UniformPathUtils.SEPARATOR + fullTestClassName
				+ UniformPathUtils.SEPARATOR + testMethodName;

		UniformPath testPath = TestCaseExtractionUtils.convertToTestUniformPath(tokenElementInfo.getUniformPath(),
				fullTestClassName, testMethodName);

		return TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, tokenElementInfo, testPath,
				method);
	}

	/**
	 * Finds the test class that inherits from the XCTest test case type, or returns null if there is none.
	 */
	protected abstract ShallowEntity getXCTestClass(UnmodifiableList<ShallowEntity> shallowEntities);
}
