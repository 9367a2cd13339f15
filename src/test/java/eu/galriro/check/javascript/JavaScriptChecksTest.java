/*
 * Runs three JavaScript checks through CheckRunner: loose equality, var declarations, and bracket
 * access with a string literal. It asserts the exact ordered findings for a snippet breaking each
 * check once, and none for its rewritten form.
 */
package eu.galriro.check.javascript;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the JavaScript checks, run as the check processor runs them. */
class JavaScriptChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { DoNotUseEqEqCheck.class, DoNotUseVarKeywordCheck.class,
			DoNotUseBracketNotationCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		// Each finding names its line: var on 1, == on 2, and ['bar'] on 3.
		assertThat(CheckRunner.run("foo.js", ELanguage.JAVASCRIPT, """
				var x = 1;
				if (x == 2) {
				  foo['bar'] = 3;
				}
				""", CHECKS)).containsExactly("foo.js:2 Comparator `==` should be replaced with `===`",
				"foo.js:1 `var` keyword should be `let` or `const` instead",
				"foo.js:3 Field access `['bar']` should be replaced with `.bar`");
		// Bracket access with the variable x as index is not reported; only the literal key was.
		assertThat(CheckRunner.run("foo.js", ELanguage.JAVASCRIPT, """
				const x = 1;
				if (x === 2) {
				  foo.bar = foo[x];
				}
				""", CHECKS)).isEmpty();
	}
}
