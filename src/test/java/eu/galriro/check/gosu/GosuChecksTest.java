/*
 * Runs three Gosu checks through CheckRunner: use of the Java Date class, public variables, and
 * equals calls. It asserts the exact ordered finding strings for a file that breaks each check
 * once. A rewritten file must yield none.
 */
package eu.galriro.check.gosu;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the Gosu checks, run as the check processor runs them. */
class GosuChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { NoJavaDateClass.class, NoPublicVariables.class,
			NoJavaEqualsCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("Foo.gs", ELanguage.GOSU, """
				uses java.util.Date
				class Foo {
				  public var x : int
				  function bar(a : String, b : String) : boolean {
				    return a.equals(b)
				  }
				}
				""", CHECKS)).containsExactly("Foo.gs:1 Use Gosu DateTime instead of the Java Date class",
				"Foo.gs:3 `x` should not be public. Expose it as a property instead",
				"Foo.gs:5 The usage of `equals` is discouraged. Use the comparison operators `==` and `!=` instead");
		// A private field exposed through an "as" property and a comparison with == pass all three
		// checks.
		assertThat(CheckRunner.run("Foo.gs", ELanguage.GOSU, """
				class Foo {
				  var _x : int as X
				  function bar(a : String, b : String) : boolean {
				    return a == b
				  }
				}
				""", CHECKS)).isEmpty();
	}
}
