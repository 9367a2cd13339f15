/*
 * Runs three Java checks through CheckRunner: a token check on java.lang imports, a hash-algorithm
 * check, and a parameter-count check with a configurable limit. BAD breaks each check once. A
 * second source breaks none. The limit option is then raised through the options map, and a
 * further test checks that a SimpleDateFormat built with a Locale constant is accepted.
 */
package eu.galriro.check.java;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Tests of the Java checks, run as the check processor runs them. */
class JavaChecksTest {

	/** The checks under test: a token check, one using type resolution and one with an option. */
	private static final Class<?>[] CHECKS = { JavaLangImportCheck.class, AvoidInsecureHashAlgorithmsCheck.class,
			JavaMethodParameterCountCheck.class };

	/** Code that breaks each check once. */
	private static final String BAD = """
			import java.lang.String;
			import java.security.MessageDigest;

			class Foo {
				void hash(int a, int b, int c, int d, int e, int f, int g, int h) throws Exception {
					MessageDigest.getInstance("MD5");
				}
			}
			""";

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("Foo.java", ELanguage.JAVA, BAD, CHECKS)).containsExactly(
				"Foo.java:1 Unnecessary import of `java.lang.String`: classes of `java.lang` are imported implicitly",
				"Foo.java:6 Avoid usage of insecure hash algorithms like SHA1 and MD5.",
				"Foo.java:5 Method `hash` has 8 parameters but no more than 7 parameters are allowed");
		// One parameter, SHA-256 and no java.lang import give no findings.
		assertThat(CheckRunner.run("Foo.java", ELanguage.JAVA, """
				import java.security.MessageDigest;

				class Foo {
					void hash(int a) throws Exception {
						MessageDigest.getInstance("SHA-256");
					}
				}
				""", CHECKS)).isEmpty();
	}

	@Test
	void appliesConfiguredOption() throws Exception {
		// The option key is the check name followed by ": max. parameters". Raising it to 8 makes
		// BAD's 8 parameters allowed.
		Map<Class<?>, Map<String, Object>> options = Map.of(JavaMethodParameterCountCheck.class,
				Map.of(JavaMethodParameterCountCheck.CHECK_NAME + ": max. parameters", 8));
		// This run overload takes the options map and runs only the parameter-count check.
		assertThat(CheckRunner.run("Foo.java", ELanguage.JAVA, BAD, options, JavaMethodParameterCountCheck.class))
				.isEmpty();
	}

	@Test
	void acceptsSimpleDateFormatWithLocaleConstant() throws Exception {
		// Passing Locale.GERMANY as the second constructor argument keeps the SimpleDateFormat
		// check silent.
		assertThat(CheckRunner.run("Foo.java", ELanguage.JAVA, """
				import java.text.SimpleDateFormat;
				import java.util.Locale;

				class Foo {
					void f() {
						SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
					}
				}
				""", AvoidCreatingSimpleDateFormatWithoutLocaleCheck.class)).isEmpty();
	}
}
