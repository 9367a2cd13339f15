package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.java.JavaTypeInfoExtractor;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This check looks for public methods in JUnit 4 or 5 test classes that have no
 * annotations.
 */
@Check(name = MissingTestAnnotationCheck.CHECK_NAME, description = MissingTestAnnotationCheck.DESCRIPTION, groupName = "Test Conventions", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MissingTestAnnotationCheck extends EntityCheckBase {

	/** Description text. */
	/* package */ static final String DESCRIPTION = "This public method in a JUnit 4 or 5 test class is not annotated."
			+ "Is an annotation (`@Test`, `@BeforeEach`, `@After`, `@Rule`, `@Override`, "
			+ "`@RepeatedTest`, `@ParameterizedTest`) missing or should the method have another access modifier?";

	/** Name of this check. */
	public static final String CHECK_NAME = "Annotation in JUnit test class missing";

	/** Simple names of test annotations: Test, RepeatedTest, ParameterizedTest */
	private static final Set<String> TEST_ANNOTATION_SIMPLE_NAMES = CollectionUtils.asHashSet(
			"Test",
			"RepeatedTest",
			"ParameterizedTest");

	/** Qualified names of test annotations: org.junit.Test, org.junit.jupiter.api.Test and org.junit.jupiter.api.RepeatedTest */
	private static final Set<String> TEST_ANNOTATION_QUALIFIED_NAMES = CollectionUtils.asHashSet(
			"org.junit.Test",
			"org.junit.jupiter.api.Test",
			"org.junit.jupiter.api.RepeatedTest");

	/** The naming pattern for test classes. Default is ".*Test$" */
	@CheckOption(name = CHECK_NAME + ": Test class name pattern", description = "The naming pattern for test classes. Default is \".*Test$\".")
	private String testClassNamePattern = ".*Test$";

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The option value is pasted into the XPath inside single quotes, so a pattern containing
		// a quote would break the expression.
		return "//TYPE[name-matches('" + testClassNamePattern + "')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity classEntity) throws CheckException {
		if (!isJUnit4OrHigherTestClass(classEntity)) {
			return;
		}
		// inspect all methods
		for (ShallowEntity child : classEntity.getChildrenOfType(EShallowEntityType.METHOD)) {
			// Constructors are recognized by having the class name, since a constructor shares its
			// name with the class.
			if (classEntity.getName().equals(child.getName())) {
				// Ignore Constructor
				continue;
			}
			processMethodInJUnit4OrHigherTestClass(child);
		}
	}

	/**
	 * Checks if a class is a JUnit 4/5 test class. This is assumed if it does not
	 * extend another class, or if it extends another class and contains at least
	 * one method with a JUnit 4/5 test annotation.
	 *
	 * Note that this is a heuristic that works without inspecting the parse tree,
	 * so some cases may be detected wrongly.
	 */
	private static boolean isJUnit4OrHigherTestClass(ShallowEntity classEntity) {

		// Only start tokens are searched, so "extends" in a generic bound such as <T extends X>
		// also makes the class count as derived.
		if (TokenStreamUtils.containsAny(classEntity.ownStartTokens(), ETokenType.EXTENDS)) {

			/*
			 * This class can have @Test methods but derives from some other class. We look
			 * for @Test methods in this class. (in case this class here derives from some
			 * abstract test helper defining the tests in subclasses AND this subclass
			 * derives from yet another class, then we have a problem...)
			 */
			for (ShallowEntity childEntity : classEntity.getChildrenOfType(EShallowEntityType.METHOD)) {

				// A single annotated method is enough to treat a derived class as a JUnit 4/5
				// class; without one it is skipped to avoid flagging JUnit 3 tests.
				if (isTestAnnotationPresent(childEntity)) {
					return true;
				}
			}
			/* This class or its super class may have @Test methods, we cannot tell. */
			return false;
		}

		/*
		 * A class that does not derive from another class cannot be a JUnit 3 test
		 * class.
		 */
		return true;
	}

	/**
	 * Adds a finding to the given method if it
	 *
	 * <pre>
	 * - is public,
	 * - is not static,
	 * - is not abstract,
	 * - does not declare any parameters,
	 * - does not have any annotation.
	 * </pre>
	 */
	private void processMethodInJUnit4OrHigherTestClass(ShallowEntity method) throws CheckException {
		// check method for annotation and visibility
		if (isPublicNonAbstractNonStaticParameterlessMethod(method)
				&& !LanguageFeatureParser.JAVA.isAnnotated(method)) {
			createFindingOnFirstLine("Method `" + method.getName() + "` is `public` but has no JUnit annotation",
					method);
		}
	}

	/**
	 * Checks whether the method is annotated as a test.
	 *
	 * Test annotations are detected with a naive search by simple names (i.e. <code>@Test</code>)
	 * and qualified names (i.e. <code>@org.junit.Test</code>).
	 *
	 */
	private static boolean isTestAnnotationPresent(ShallowEntity method) {
		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(method);
		return annotations.stream()
				.map(ShallowEntity::getName)
				.anyMatch(MissingTestAnnotationCheck::isTestAnnotationName);
	}

	/**
	 * Checks whether the method is public, non abstract, non-static and does not declare any
	 * parameters.
	 */
	private static boolean isPublicNonAbstractNonStaticParameterlessMethod(ShallowEntity method) {
		// Check for public modifier.
		if (!TokenStreamUtils.containsAny(method.ownStartTokens(), ETokenType.PUBLIC)) {
			// The order of these tests does not affect the result; each failed condition on its
			// own excludes the method.
			return false;
		}

		// Exclude abstract methods
		if (TokenStreamUtils.containsAny(method.ownStartTokens(), ETokenType.ABSTRACT)) {
			return false;
		}

		// Exclude static members
		if (TokenStreamUtils.containsAny(method.ownStartTokens(), ETokenType.STATIC)) {
			return false;
		}

		// Check that the method has no parameter (only test methods without parameter
		// are allowed)
		if (!new JavaTypeInfoExtractor().extractFromMethod(method).isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Checks whether a String matches the name of one the test annotations.
	 */
	private static boolean isTestAnnotationName(String annotationName) {
		// Simple and qualified names are matched as written, so
		// "org.junit.jupiter.params.ParameterizedTest" only matches in its simple form.
		return TEST_ANNOTATION_SIMPLE_NAMES.contains(annotationName) || TEST_ANNOTATION_QUALIFIED_NAMES.contains(annotationName);
	}

}
