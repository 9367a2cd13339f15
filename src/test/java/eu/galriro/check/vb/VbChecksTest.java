/*
 * Runs three Visual Basic checks through CheckRunner: Select Case without Case Else, throwing the
 * generic Exception, and catching it. The violating module must yield the exact ordered findings,
 * and the version using specific exceptions and a Case Else none.
 */
package eu.galriro.check.vb;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/** Tests of the Visual Basic checks, run as the check processor runs them. */
class VbChecksTest {

	/** The checks under test. */
	private static final Class<?>[] CHECKS = { SelectMustHaveDefaultCheck.class,
			ThrowHighlevelVBExceptionsCheck.class, CatchHighLevelVBExceptionCheck.class };

	@Test
	void reportsViolationsAndKeepsCleanCode() throws Exception {
		assertThat(CheckRunner.run("Foo.vb", ELanguage.VB, """
				Module Foo
				  Sub Main(x As Integer)
				    Try
				      Throw New Exception("x")
				    Catch ex As Exception
				    End Try
				    Select Case x
				      Case 1
				        Console.WriteLine("1")
				    End Select
				  End Sub
				End Module
				""", CHECKS)).containsExactly("Foo.vb:7-10 switch/case statements must have `case else`",
				"Foo.vb:4 Throw of generic exception ", "Foo.vb:5 Catch clause catches generic exception `Exception`");
		// ArgumentException and IOException count as specific, and the Case Else branch satisfies
		// the Select check.
		assertThat(CheckRunner.run("Foo.vb", ELanguage.VB, """
				Module Foo
				  Sub Main(x As Integer)
				    Try
				      Throw New ArgumentException("x")
				    Catch ex As IOException
				    End Try
				    Select Case x
				      Case 1
				        Console.WriteLine("1")
				      Case Else
				        Console.WriteLine("2")
				    End Select
				  End Sub
				End Module
				""", CHECKS)).isEmpty();
	}
}
