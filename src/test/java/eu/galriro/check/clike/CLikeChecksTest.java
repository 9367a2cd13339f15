package eu.galriro.check.clike;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the checks shared by the C-like languages, run on Java as the check processor runs them. */
class CLikeChecksTest {

	/** The checks under test: on syntax trees, with type resolution, and on the unfiltered tokens. */
	private static final Class<?>[] CHECKS = { MissingThrowBeforeNewExceptionCheck.class,
			ToStringCallOnStringCheck.class, CopyrightHeaderCommentCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		// one line without line break: the header finding is on the last line
		assertThat(CheckRunner.run("A.java", ELanguage.JAVA,
				"class A { void f(String s) { new IllegalStateException(s.toString()); } }", CHECKS)).containsExactly(
						"A.java:1 Keyword `throw` is missing before `new IllegalStateException`",
						"A.java:1 Superfluous `toString()` call",
						"A.java:1 The file does not start with a copyright header comment");
		assertThat(CheckRunner.run("A.java", ELanguage.JAVA, """
				/* Copyright (c) Melnevo */
				class A {
					void f(String s) {
						throw new IllegalStateException(s);
					}
				}
				""", CHECKS)).isEmpty();
	}

	@Test
	void comparisonWithSelfIsReportedButNotForFloatingPointInCpp() throws Exception {
		// x != x tests a floating-point value for NaN
		assertThat(CheckRunner.run("foo.cpp", ELanguage.CPP, """
				bool f(int i, double d) {
					if (i == i) {
						return false;
					}
					if (d != d) {
						return false;
					}
					return true;
				}
				""", AvoidObjectReferenceComparisonWithSelfCheck.class))
				.containsExactly("foo.cpp:2 `i` is compared with itself.");
	}
}
