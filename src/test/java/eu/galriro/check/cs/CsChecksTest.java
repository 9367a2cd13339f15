/*
 * Runs three C# checks through CheckRunner, on a class breaking each and on one that keeps to all.
 */
package eu.galriro.check.cs;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the C# checks, run as the check processor runs them. */
class CsChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { VarKeywordCheck.class, CsMethodParameterCountCheck.class,
			RemoveEmptyFinalizersCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		// Eight parameters exceed the limit of seven named in the message; findings follow CHECKS,
		// not the lines.
		assertThat(CheckRunner.run("Foo.cs", ELanguage.CS, """
				public class Foo {
					~Foo() { }
					public void M(int a, int b, int c, int d, int e, int f, int g, int h) {
						var x = a;
					}
				}
				""", CHECKS)).containsExactly("Foo.cs:4 The `var` keyword should not be used",
				"Foo.cs:3 Method `M` has 8 parameters but no more than 7 parameters are allowed",
				"Foo.cs:2 Empty finalizer for `~Foo` should be removed");
		// An explicit int type, one parameter and a finalizer with a body are all accepted.
		assertThat(CheckRunner.run("Foo.cs", ELanguage.CS, """
				public class Foo {
					~Foo() { Release(); }
					public void M(int a) {
						int x = a;
					}
				}
				""", CHECKS)).isEmpty();
	}
}
