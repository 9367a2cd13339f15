package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.util.CheckForTestUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check that discourages the use of {@link Thread#sleep(long)} in tests.
 */
@Check(description = AvoidCallingThreadSleepInTestsCheck.CHECK_DESCRIPTION, languages = { ELanguage.JAVA }, name = AvoidCallingThreadSleepInTestsCheck.CHECK_NAME, groupName = "Bad practice", parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class AvoidCallingThreadSleepInTestsCheck extends EntityCheckBase {

	/** Name of the check. */
	public static final String CHECK_NAME = "Avoid calling `Thread.sleep` inside test methods";

	/** Description of the check. */
	public static final String CHECK_DESCRIPTION = "Calling 'Thread.sleep' in tests is discouraged, as it introduces unpredictable test results. "
			+ "Consider using libraries such as [Awaitility](https://github.com/awaitility/awaitility) instead.";

	/** Maps the simple name of imported types to their fully qualified names. */
	private Map<String, String> typeImports;

	/** Name of the Thread class. */
	private static final String THREAD_CLASS_NAME = "Thread";

	/** Method name that should be checked against */
	private static final String SLEEP_METHOD_NAME = "sleep";

	/** The naming pattern for test classes. */
	@CheckOption(name = CHECK_NAME + ": Test class name pattern", description = "The naming pattern for test classes. Default is \".*Test$\".")
	private String testClassNamePattern = ".*Test$";

	@Override
	protected String getXPathSelectionString() {
		// The pattern is inserted into a single-quoted XPath literal, so it must not contain a
		// single quote. The default selects types whose name ends in "Test".
		return "//TYPE[name-matches('" + testClassNamePattern + "')]";
	}

	@Override
	protected void processEntity(ShallowEntity classEntity) throws CheckException {
		List<ShallowEntity> testMethods = classEntity.getChildrenOfType(EShallowEntityType.METHOD).stream()
				.filter(entity -> isTestMethod(entity)).collect(Collectors.toList());

		for (ShallowEntity testMethod : testMethods) {
			List<ShallowEntity> statements = testMethod.getChildrenOfType(EShallowEntityType.STATEMENT);
			for (ShallowEntity statement : statements) {
				processCandidateStatement(statement, testMethod.getName());
			}
		}
	}

	/**
	 * Searches for a pattern such as 'Thread . sleep ('
	 */
	private void processCandidateStatement(ShallowEntity statement, String methodName) throws CheckException {
		List<IToken> tokens = statement.ownStartTokens();
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[] { ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN });

		for (int index : indices) {
			// At index 0 there is no caller token before the dot.
			if (index < 1) {
				continue;
			}

			IToken callerToken = tokens.get(index - 1);
			IToken methodNameToken = tokens.get(index + 1);

			// Only the token text is compared, so "java.lang.Thread.sleep(" still matches. A
			// statically imported "sleep(" has no dot and does not.
			if (callerToken.getText().equals(THREAD_CLASS_NAME) && methodNameToken.getText().equals(SLEEP_METHOD_NAME)) {
				// Each matching call yields a separate finding, attached to the whole statement.
				createFinding("`Thread.sleep` called inside test method `" + methodName + "`", statement);
			}
		}

		for (ShallowEntity nestedStatement : statement.getChildrenOfType(EShallowEntityType.STATEMENT)) {
			processCandidateStatement(nestedStatement, methodName);
		}
	}

	/**
	 * Collects the type imports before processing the entities.
	 */
	@Override
	public void execute() throws CheckException {
		// Imports must be collected before super.execute(), because isTestAnnotation reads
		// typeImports while entities are processed.
		processTypeImports();
		super.execute();
	}

	/**
	 * Collect all type imports.
	 */
	private void processTypeImports() throws CheckException {

		typeImports = new HashMap<>();

		List<ShallowEntity> typeImportEntities = select("/META[subtype('import')]");
		for (ShallowEntity typeImportEntity : typeImportEntities) {
			String qualifiedName = typeImportEntity.getName();
			// The map is keyed by simple name, so a later import with the same simple name
			// replaces the earlier one. A wildcard import such as "org.junit.*" is stored under
			// "*".
			typeImports.put(StringUtils.getLastPart(qualifiedName, '.'), qualifiedName);
		}
	}

	/**
	 * Returns if the entity is a test method. Checks whether the method entity has any test annotations.
	 */
	private boolean isTestMethod(ShallowEntity method) {
		CCSMAssert.isTrue(method.getType() == EShallowEntityType.METHOD, "Expected method entity, but got other.");

		return LanguageFeatureParser.JAVA.getAnnotations(method).stream()
				.anyMatch(annotation -> isTestAnnotation(annotation));
	}

	/**
	 * Returns if the entity is a test annotation. Resolves the annotation's fully qualified name via the imports and
	 * checks if it is a known test annotation.
	 */
	private boolean isTestAnnotation(ShallowEntity annotation) {
		CCSMAssert.isTrue(annotation.getSubtype().equals("annotation"), "Expected annotation entity, but got other.");

		String annotationName = annotation.getName();
		// The cheap simple-name test comes first, so unrelated annotations skip the import lookup.
		if (!CheckForTestUtils.TEST_ANNOTATION_SIMPLE_NAMES.contains(annotationName)) {
			return false;
		}

		String fullyQualifiedAnnotationName = typeImports.get(annotationName);
		// A test annotation counts only when an explicit single-type import resolves it to a known
		// qualified name; under a wildcard import the method is not treated as a test.
		if (fullyQualifiedAnnotationName != null
				&& CheckForTestUtils.TEST_ANNOTATION_QUALIFIED_NAMES.contains(fullyQualifiedAnnotationName)) {
			return true;
		}

		return false;
	}
}
