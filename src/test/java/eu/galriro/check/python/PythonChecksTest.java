/*
 * Runs Python checks through CheckRunner and asserts exact ordered findings. The checks cover
 * print calls, == comparison with None, Python 2 octal literals, docstrings not in triple quotes,
 * private member access, Python 2 builtins, and sys.exit. Each case pairs code breaking a check
 * with the expected messages. Otherwise the code is clean and expects none.
 */
package eu.galriro.check.python;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.python.compatibility.python3.BuiltinMethodsCompatibilityPython3Check;
import eu.galriro.check.python.compatibility.python3.OctalConstantsCompatibilityPython3Check;

import org.junit.jupiter.api.Test;

/** Tests of the Python checks, run as the check processor runs them. */
class PythonChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { AvoidPrintCallCheck.class, DoNotCompareNoneWithOperatorCheck.class,
			OctalConstantsCompatibilityPython3Check.class, EncloseDocStringsInTripleQuotesCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("foo.py", ELanguage.PYTHON, """
				def foo(x):
				    'Prints x.'
				    print(x)
				    if x == None:
				        return 0777
				""", CHECKS)).containsExactly("foo.py:3 Do not use `print()`",
				"foo.py:4 `None` should not be compared with `==`, use `is` instead",
				"foo.py:5 Zero as octal prefix is not allowed in Python 3",
				"foo.py:2 Documentation strings should be enclosed in triple quotes");
		// The escaped quotes form a triple-quoted docstring in the text block, and the 0o prefix
		// is the Python 3 octal form.
		assertThat(CheckRunner.run("foo.py", ELanguage.PYTHON, """
				def foo(x):
				    \"\"\"Logs x.\"\"\"
				    logger.info(x)
				    if x is None:
				        return 0o777
				""", CHECKS)).isEmpty();
		// Each access is reported separately, even when the same private member is read twice.
		assertThat(CheckRunner.run("bar.py", ELanguage.PYTHON, """
				def bar(holder):
				    x = holder._secret
				    return holder._secret
				""", DoNotAccessPrivateClassMembersCheck.class)).containsExactly(
				"bar.py:2 Access of private member `holder._secret`", "bar.py:3 Access of private member `holder._secret`");
	}

	@Test
	void reportsPython2BuiltinCalls() throws Exception {
		// Both Python 2 builtins are reported, one per line.
		assertThat(CheckRunner.run("foo.py", ELanguage.PYTHON, """
				for i in xrange(10):
				    name = raw_input()
				""", BuiltinMethodsCompatibilityPython3Check.class)).containsExactly(
				"foo.py:1 `xrange` is not available in Python 3", "foo.py:2 `raw_input` is not available in Python 3");
	}

	@Test
	void allowsSysExitInMainBlockStartingTheFile() throws Exception {
		// A sys.exit call inside the main guard at the start of the file is allowed.
		assertThat(CheckRunner.run("foo.py", ELanguage.PYTHON, """
				if __name__ == "__main__":
				    import sys
				    sys.exit(main())
				""", DoNotCallSysExitCheck.class)).isEmpty();
	}
}
