package eu.galriro.check.framework.core.util;

import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Constants for checks that recognize test code. */
public final class CheckForTestUtils {

	/** The simple names of annotations that mark test methods (JUnit 4 and 5, TestNG). */
	public static final Set<String> TEST_ANNOTATION_SIMPLE_NAMES = Set.of("Test", "ParameterizedTest", "RepeatedTest",
			"TestFactory", "TestTemplate");

	/** The qualified names of annotations that mark test methods. */
	public static final Set<String> TEST_ANNOTATION_QUALIFIED_NAMES = Set.of("org.junit.Test",
			"org.junit.jupiter.api.Test", "org.junit.jupiter.params.ParameterizedTest",
			"org.junit.jupiter.api.RepeatedTest", "org.junit.jupiter.api.TestFactory",
			"org.junit.jupiter.api.TestTemplate", "org.testng.annotations.Test");

	/** Not instantiable. */
	private CheckForTestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
