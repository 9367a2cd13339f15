/*
 * Runs three COBOL checks on one procedure division through CheckRunner, once with a finding for
 * each and once with code they must accept.
 */
package eu.galriro.check.cobol;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the COBOL checks, run as the check processor runs them. */
class CobolChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { CobolAvoidPerformCheck.class, CobolNextSentenceCheck.class,
			CobolEvaluateMustHaveDefaultCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("FOO.cbl", ELanguage.COBOL, """
				       PROCEDURE DIVISION.
				       MAIN-PARA.
				           PERFORM PARA-A THRU PARA-B.
				           IF X = 1
				              NEXT SENTENCE
				           END-IF.
				           EVALUATE X
				             WHEN 1
				               DISPLAY "ONE"
				           END-EVALUATE.
				""", CHECKS)).containsExactly("FOO.cbl:3 Discouraged statement PERFORM PARA-A THRU PARA-B",
				"FOO.cbl:5 Discouraged NEXT SENTENCE statement",
				"FOO.cbl:7-10 `EVALUATE`/`WHEN` statements should have `OTHER` case");
		// A plain PERFORM without THRU, no NEXT SENTENCE and a WHEN OTHER case leave nothing to
		// report.
		assertThat(CheckRunner.run("FOO.cbl", ELanguage.COBOL, """
				       PROCEDURE DIVISION.
				       MAIN-PARA.
				           PERFORM PARA-A.
				           EVALUATE X
				             WHEN 1
				               DISPLAY "ONE"
				             WHEN OTHER
				               CONTINUE
				           END-EVALUATE.
				""", CHECKS)).isEmpty();
	}
}
