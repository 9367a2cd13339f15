/*
 * Runs the PL/SQL checks for SELECT * and unclosed cursors through CheckRunner. It expects one
 * finding each for a procedure that breaks both, and none once the column is named and the cursor
 * closed.
 */
package eu.galriro.check.plsql;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the PL/SQL checks, run as the check processor runs them. */
class PlsqlChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { NoSelectStarCheck.class, UnclosedCursorCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("foo.sql", ELanguage.PLSQL, """
				CREATE OR REPLACE PROCEDURE foo IS
				  CURSOR c IS SELECT * FROM emp;
				BEGIN
				  OPEN c;
				END;
				/
				""", CHECKS)).containsExactly("foo.sql:2 Usage of `SELECT * FROM xxx` should be avoided",
				"foo.sql:4 Cursor `c` opened but not closed in the same procedure");
		assertThat(CheckRunner.run("foo.sql", ELanguage.PLSQL, """
				CREATE OR REPLACE PROCEDURE foo IS
				  CURSOR c IS SELECT name FROM emp;
				BEGIN
				  OPEN c;
				  CLOSE c;
				END;
				/
				""", CHECKS)).isEmpty();
	}
}
