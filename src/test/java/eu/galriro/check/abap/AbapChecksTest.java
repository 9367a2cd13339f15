/*
 * Runs the ABAP checks on small reports through CheckRunner, which returns each finding as
 * file:line and message; each test compares that list with the exact findings, or with none for
 * code the checks must accept.
 */
package eu.galriro.check.abap;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the ABAP checks, run as the check processor runs them. */
class AbapChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { NoBreakpointCheck.class, SetExtendedCheckOffCheck.class,
			NoWriteToSystemFieldCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("zfoo.abap", ELanguage.ABAP, """
				REPORT zfoo.
				SET EXTENDED CHECK OFF.
				BREAK-POINT.
				sy-subrc = 4.
				SET EXTENDED CHECK ON.
				""", CHECKS)).containsExactly("zfoo.abap:3 Coded breakpoints should not be used",
				"zfoo.abap:2 Usage of SET EXTENDED CHECK OFF", "zfoo.abap:4 Write to system field `sy-subrc`");
		// Reading sy-subrc into a local variable is not a write to it, so nothing is reported.
		assertThat(CheckRunner.run("zfoo.abap", ELanguage.ABAP, """
				REPORT zfoo.
				DATA lv_rc TYPE i.
				lv_rc = sy-subrc.
				WRITE lv_rc.
				""", CHECKS)).isEmpty();
	}

	@Test
	void acceptsReportStartingWithAuthorityCheck() throws Exception {
		assertThat(CheckRunner.run("zfoo.abap", ELanguage.ABAP, """
				REPORT zfoo.
				AUTHORITY-CHECK OBJECT 'Z_SOL' ID 'ACTVT' FIELD '16'.
				WRITE 'x'.
				""", MissingAuthorityCheckInReportCheck.class)).isEmpty();
	}

	@Test
	void reportsTaskHandlerFunctionCall() throws Exception {
		// The reported function name keeps its quotes from the source.
		assertThat(CheckRunner.run("zfoo.abap", ELanguage.ABAP, """
				REPORT zfoo.
				CALL FUNCTION 'TH_GREP'.
				""", NoTaskHandlerFunctionCheck.class))
				.containsExactly("zfoo.abap:2 Found use of task handler function `'TH_GREP'` which is forbidden.");
	}
}
