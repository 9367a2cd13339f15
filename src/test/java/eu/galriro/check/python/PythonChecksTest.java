package eu.galriro.check.python;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.python.compatibility.python3.OctalConstantsCompatibilityPython3Check;

import org.junit.jupiter.api.Test;

/** Tests of the Python checks, run as the check processor runs them. */
class PythonChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { AvoidPrintCallCheck.class, DoNotCompareNoneWithOperatorCheck.class,
			OctalConstantsCompatibilityPython3Check.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("foo.py", ELanguage.PYTHON, """
				def foo(x):
				    print(x)
				    if x == None:
				        return 0777
				""", CHECKS)).containsExactly("foo.py:2 Do not use `print()`",
				"foo.py:3 `None` should not be compared with `==`, use `is` instead",
				"foo.py:4 Zero as octal prefix is not allowed in Python 3");
		assertThat(CheckRunner.run("foo.py", ELanguage.PYTHON, """
				def foo(x):
				    logger.info(x)
				    if x is None:
				        return 0o777
				""", CHECKS)).isEmpty();
	}
}
