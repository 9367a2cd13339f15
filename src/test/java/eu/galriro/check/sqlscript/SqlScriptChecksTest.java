/*
 * Runs three SQLScript checks through CheckRunner on an HDB procedure: EXEC dynamic SQL, cursor
 * declarations, and a missing LANGUAGE clause. It expects one finding each, and none for a
 * procedure that declares its language and uses plain SQL.
 */
package eu.galriro.check.sqlscript;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the SQLScript checks, run as the check processor runs them. */
class SqlScriptChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { AvoidDynamicSqlCheck.class, AvoidCursorCheck.class,
			MissingLanguageDefinitionCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("foo.hdbprocedure", ELanguage.SQLSCRIPT, """
				PROCEDURE "foo" ( IN a INT )
				AS
				BEGIN
				  DECLARE CURSOR c FOR SELECT x FROM t;
				  EXEC 'SELECT 1 FROM DUMMY';
				END;
				""", CHECKS)).containsExactly("foo.hdbprocedure:5 Usage of Dynamic SQL by 'EXEC'",
				"foo.hdbprocedure:4 Usage of cursor 'c'", "foo.hdbprocedure:1-3 Missing LANGUAGE specification");
		// LANGUAGE SQLSCRIPT in the header and a parameterized SELECT with :a raise nothing.
		assertThat(CheckRunner.run("foo.hdbprocedure", ELanguage.SQLSCRIPT, """
				PROCEDURE "foo" ( IN a INT )
				LANGUAGE SQLSCRIPT
				AS
				BEGIN
				  SELECT x FROM t WHERE y = :a;
				END;
				""", CHECKS)).isEmpty();
	}
}
