/*
 * Runs C++ and C checks, among them MISRA and clang-based ones, through CheckRunner on small
 * sources, checking the exact findings as file:line and message and that matching clean code gets
 * none; C files run under ELanguage.CPP too.
 */
package eu.galriro.check.cpp;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.clike.AvoidObjectReferenceComparisonWithSelfCheck;
import eu.galriro.check.cpp.clang.BitwiseOperatorCheck;
import eu.galriro.check.cpp.clang.CompositeExpressionAssignmentTypeCheck;
import eu.galriro.check.cpp.misra.arrays.ArrayInitializationCheck;
import eu.galriro.check.cpp.misra.libraries.DoNotIncludeSetJmpCheck;
import eu.galriro.check.cpp.misra.switches.SwitchClauseIsTerminatedByBreakStatementCheck;
import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the C++ checks, MISRA ones included, run as the check processor runs them. */
class CppChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { VirtualDestructorCheck.class, DoNotIncludeSetJmpCheck.class,
			SwitchClauseIsTerminatedByBreakStatementCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		// One violation per check: a non-virtual destructor in a class with a virtual method, the
		// setjmp header, and case 1 falling through into default; findings follow the order of
		// CHECKS.
		assertThat(CheckRunner.run("foo.cpp", ELanguage.CPP, """
				#include <setjmp.h>
				class Base {
				public:
					virtual void f();
					~Base();
				};
				void g(int a) {
					switch (a) {
					case 1:
						f();
					default:
						break;
					}
				}
				""", CHECKS)).containsExactly("foo.cpp:5 Non-virtual destructor in `~Base`",
				"foo.cpp:1 The standard header file `setjmp.h` should not be used",
				"foo.cpp:9 `case 1` has to be terminated unconditionally");
		// Same shape with a virtual destructor, another header and a break ending case 1.
		assertThat(CheckRunner.run("foo.cpp", ELanguage.CPP, """
				#include <string.h>
				class Base {
				public:
					virtual void f();
					virtual ~Base();
				};
				void g(int a) {
					switch (a) {
					case 1:
						f();
						break;
					default:
						break;
					}
				}
				""", CHECKS)).isEmpty();
	}

	@Test
	void clangChecksReportViolationsAndKeepCleanCode() throws Exception {
		// The sum of two u16 values counts as narrower than unsigned int, and a*b as narrower than
		// the long parameter of g, so both are reported like the int sum assigned to long; ~ on
		// the signed a is listed first because its check comes first.
		assertThat(CheckRunner.run("foo.c", ELanguage.CPP, """
				typedef unsigned short u16;
				void g(long x);
				long l;
				unsigned int u32;
				u16 u16a;
				void f(int a, int b, u16 c, unsigned int d) {
					l = a + b;
					u32 = c + u16a;
					g(a * b);
					b = ~a;
				}
				""", BitwiseOperatorCheck.class, CompositeExpressionAssignmentTypeCheck.class)).containsExactly(
				"foo.c:10 Finding: Must not use ~ on signed int a", "foo.c:7 Assignment to wider essential type l",
				"foo.c:8 Assignment to wider essential type u32",
				"foo.c:9 Assignment to wider essential parameter type in parameter 1");
		// Same-width assignments, a comparison stored in a long, a call matching the int parameter
		// of g and ~ on an unsigned value all pass.
		assertThat(CheckRunner.run("foo.c", ELanguage.CPP, """
				typedef unsigned short u16;
				void g(int x);
				long l;
				unsigned int u32;
				u16 u16a;
				void f(int a, int b, u16 c, unsigned int d) {
					a = a + b;
					l = (a < b);
					u32 = d + u32;
					u16a = c + u16a;
					g(a * b);
					d = ~d;
				}
				""", BitwiseOperatorCheck.class, CompositeExpressionAssignmentTypeCheck.class)).isEmpty();
		// A non-ASCII comment before the code and a last line without line break must not shift
		// line numbers; d != d on a double is not reported by the self-comparison check.
		assertThat(CheckRunner.run("foo.c", ELanguage.CPP, """
				/* Größenprüfung */
				int f(int b, double d) {
					if (d != d) {
						return ~b;
					}
					return 0;
				}
				int g(int x) { return ~x;}""", BitwiseOperatorCheck.class,
				AvoidObjectReferenceComparisonWithSelfCheck.class)).containsExactly(
				"foo.c:4 Finding: Must not use ~ on signed int b", "foo.c:8 Finding: Must not use ~ on signed int x");
	}

	@Test
	void acceptsFullyInitializedArrays() throws Exception {
		// A trailing comma in a nested initializer still counts as full initialization.
		assertThat(CheckRunner.run("foo.c", ELanguage.CPP, """
				struct S { int a; int b; };
				struct S s[2] = { {1, 2,}, {3, 4} };
				int b[1] = {0};
				""", ArrayInitializationCheck.class)).isEmpty();
	}
}
