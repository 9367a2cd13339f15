/*
 * Finds C# test methods in a parsed file and gives each one a name and a test implementation.
 * extractTestCases lists the method entities from the shallow-parse tree and keeps only those
 * carrying one of the attribute names given to the constructor. It then maps each kept method to a
 * pair of test name and implementation. The name joins the namespace, with dots turned into
 * slashes, the chain of enclosing classes joined by '+', and the method name.
 */
package com.melnevo.index.tests.extractor.nunit_mstest;

import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CsLanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builds test cases from C# files. A test case is identified by its uniform path.
 */
public class CsTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	/** Attribute names that mark a method as an NUnit test. */
	public static final Set<String> NUNIT_TEST_ATTRIBUTE_NAMES = CollectionUtils.asHashSet("Test", "TestCase",
			"TestCaseSource");

	/** Attribute names that mark a method as an MSTest test. */
	public static final Set<String> MSTEST_TEST_ATTRIBUTE_NAMES = CollectionUtils.asHashSet("TestMethod",
			"DataTestMethod");

	/** A set of all annotations that are marking a method as a test case */
	private final Set<String> testAttributeNames;

	/**
	 * The set is stored as given, not copied; its contents alone decide which attributes mark a
	 * method as a test.
	 */
	public CsTestCaseExtractionStrategy(Set<String> attributeNames) {
		testAttributeNames = attributeNames;
	}

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementInfo tokenElementInfo) {
		UnmodifiableList<ShallowEntity> shallowEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(shallowEntities,
				EShallowEntityType.METHOD);

		// A method counts as a test if it has any one of the configured attributes; methods
		// without them are dropped.
		return methods.stream().filter(method -> CsLanguageFeatureParser.hasAnnotation(method, testAttributeNames))
				.map(methodEntity -> extractNameAndTestImplementation(tokenElementInfo, methodEntity))
				.collect(PairList.toPairList());
	}

	private static Pair<String, TestImplementation> extractNameAndTestImplementation(TokenElementInfo tokenElementInfo,
			ShallowEntity methodEntity) {

		// The namespace is looked up in the whole file for each method. For example, "Acme.Tests"
		// becomes "Acme/Tests/", and a file without a namespace gives the empty string.
		String pathPrefix = CsLanguageFeatureParser.getNamespace(tokenElementInfo.getShallowEntitiesWithPreprocessorTokens()).map(namespace -> namespace.replace('.', '/') + "/").orElse("");
		String testMethodName = methodEntity.getName();
		String fullTestClassName = buildTestClassPathForMethod(methodEntity);


		// Example: namespace Acme.Tests, class Outer containing class Inner, method Run gives
		// "Acme/Tests/Outer+Inner" + SEPARATOR + "Run".
		String testName = pathPrefix + fullTestClassName + UniformPathUtils.SEPARATOR + testMethodName;

		// The uniform path is derived from the file's own path, the class chain and the method
		// name; unlike testName, it does not use the namespace.
		UniformPath testPath = TestCaseExtractionUtils
				.convertToTestUniformPath(tokenElementInfo.getUniformPath(), fullTestClassName, testMethodName);

		return TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, tokenElementInfo, testPath,
				methodEntity);
	}

	private static String buildTestClassPathForMethod(ShallowEntity method) {
		ShallowEntity currentParent = method.getParent();
		StringBuilder testClassPath = new StringBuilder();

		// The walk stops at the first parent that is not a class, such as a namespace or a struct.
		// Classes outside that parent are therefore left out of the chain.
		while (currentParent != null && currentParent.getType() == EShallowEntityType.TYPE
				&& currentParent.getSubtype().equals("class")) {
			// Each name is prepended with a trailing '+'. For Outer containing Inner, the builder
			// holds "Inner+" and then "Outer+Inner+".
			testClassPath.insert(0, '+');
			testClassPath.insert(0, currentParent.getName());
			currentParent = currentParent.getParent();
		}

		// Chop off the last '+'
		if (testClassPath.length() > 0) {
			testClassPath.deleteCharAt(testClassPath.length() - 1);
		}
		// A method with no enclosing class leaves the builder empty, so nothing is chopped off
		// above.
		return testClassPath.toString();
	}
}
