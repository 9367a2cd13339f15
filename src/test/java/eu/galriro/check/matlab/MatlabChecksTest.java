/*
 * Runs three MATLAB checks through CheckRunner: eval calls, "if 0" blocks, and switch statements
 * without otherwise. A function breaking each check must give the exact ordered findings, and a
 * corrected function none.
 */
package eu.galriro.check.matlab;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the MATLAB checks, run as the check processor runs them. */
class MatlabChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { NoEval.class, NoIfZeroCheck.class, NoSwitchWithoutOtherwiseCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("foo.m", ELanguage.MATLAB, """
				function r = foo(a)
				eval('r = 1;');
				if 0
				  r = 2;
				end
				switch a
				  case 1
				    r = 3;
				end
				end
				""", CHECKS)).containsExactly("foo.m:2 Avoid use of eval when possible",
				"foo.m:3-5 The conditional expression if 0 should be avoided.",
				"foo.m:6-9 A switch statement should include the otherwise condition.");
		// A real condition and a switch with an otherwise branch pass.
		assertThat(CheckRunner.run("foo.m", ELanguage.MATLAB, """
				function r = foo(a)
				if a > 0
				  r = 2;
				end
				switch a
				  case 1
				    r = 3;
				  otherwise
				    r = 4;
				end
				end
				""", CHECKS)).isEmpty();
	}
}
