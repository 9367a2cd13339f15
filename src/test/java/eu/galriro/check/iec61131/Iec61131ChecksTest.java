/*
 * Runs the uppercase keyword and operator check on a Structured Text program. Lowercase "if" and
 * "and" must each be reported on their lines, and the all-uppercase version must yield nothing.
 */
package eu.galriro.check.iec61131;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the IEC 61131-3 check, run as the check processor runs it. */
class Iec61131ChecksTest {

	@Test
	void reportsLowercaseKeywordsAndKeepsUppercaseOnes() throws Exception {
		assertThat(CheckRunner.run("main.st", ELanguage.IEC61131, """
				PROGRAM Main
				VAR
				  x : INT;
				END_VAR
				if x > 0 THEN
				  x := x and 1;
				END_IF;
				END_PROGRAM
				""", AssertUppercaseKeywordsAndOperators.class)).containsExactly(
				"main.st:5 Keyword should be written in uppercase (`if` -> `IF`)",
				"main.st:6 Operator should be written in uppercase (`and` -> `AND`)");
		assertThat(CheckRunner.run("main.st", ELanguage.IEC61131, """
				PROGRAM Main
				VAR
				  x : INT;
				END_VAR
				IF x > 0 THEN
				  x := x AND 1;
				END_IF;
				END_PROGRAM
				""", AssertUppercaseKeywordsAndOperators.class)).isEmpty();
	}
}
