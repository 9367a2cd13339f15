package eu.galriro.check.cpp;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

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
}
