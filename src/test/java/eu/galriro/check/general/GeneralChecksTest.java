/*
 * Runs the empty-block, hard-coded-password and missing-code checks on Java sources through
 * CheckRunner. It asserts the exact finding strings, in the form path, line or line range, then
 * message. Clean code must yield no findings.
 */
package eu.galriro.check.general;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the language-independent checks, run on Java as the check processor runs them. */
class GeneralChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { EmptyBlockCheck.class, HardCodedPasswordCheck.class,
			MissingCodeCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("A.java", ELanguage.JAVA, """
				class A {
					String password = "secret42";
					void f(boolean b) {
						if (b) {
						}
					}
				}
				""", CHECKS)).containsExactly("A.java:4-5 Empty block: if", "A.java:2 Hard-coded password");
		// A file holding only a comment gets one file-level finding with no line number.
		assertThat(CheckRunner.run("A.java", ELanguage.JAVA, "// only a comment\n", CHECKS))
				.containsExactly("A.java File does not contain any code");
		// A password read from the environment and a non-empty block are not reported.
		assertThat(CheckRunner.run("A.java", ELanguage.JAVA, """
				class A {
					String password = System.getenv("PASSWORD");
					void f(boolean b) {
						if (b) {
							f(false);
						}
					}
				}
				""", CHECKS)).isEmpty();
	}
}
