/*
 * Runs the OScript check against Dynamic local variables. A Dynamic local must be reported with
 * its name, and an Integer one must not.
 */
package eu.galriro.check.oscript;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the OScript check, run as the check processor runs it. */
class OScriptChecksTest {

	@Test
	void reportsDynamicVariablesAndKeepsTypedOnes() throws Exception {
		assertThat(CheckRunner.run("foo.os", ELanguage.OSCRIPT, """
				function Void foo()
				  Dynamic x = 1
				end
				""", AvoidDynamicCheck.class)).containsExactly("foo.os:2 Local variable \"x\" should not be `Dynamic`");
		assertThat(CheckRunner.run("foo.os", ELanguage.OSCRIPT, """
				function Void foo()
				  Integer x = 1
				end
				""", AvoidDynamicCheck.class)).isEmpty();
	}
}
