package eu.galriro.check.framework.scanner.ambiguous_language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The language of a file decided from its extension and, where ambiguous, its content. */
class AmbiguousLanguageResolutionUtilsTest {

	/** All languages sharing the extensions tested. */
	private static final Set<ELanguage> CONFIGURED = EnumSet.of(ELanguage.C, ELanguage.CPP, ELanguage.MATLAB,
			ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.JAVA);

	/** Headers and .m files are told apart by their content; other files by extension. */
	@Test
	void decidesLanguageOfFile() {
		// A class with an access label gives C++, plain declarations C, @interface Objective-C,
		// and both together Objective-C++.
		assertEquals(ELanguage.CPP, language("src/a.h", "class A {\npublic:\n int x;\n};"));
		assertEquals(ELanguage.C, language("src/a.h", "int f(void);"));
		assertEquals(ELanguage.OBJECTIVE_C, language("src/a.h", "@interface A\n@end"));
		assertEquals(ELanguage.OBJECTIVE_CPP, language("src/a.h", "@interface A\n@end\nclass B {};"));
		// For .m files, function syntax gives MATLAB, while #import gives Objective-C despite the
		// % line.
		assertEquals(ELanguage.MATLAB, language("src/f.m", "function y = f(x)\n  y = x;\nend"));
		assertEquals(ELanguage.OBJECTIVE_C, language("src/f.m", "#import <Foundation/Foundation.h>\n% comment"));
		// With C++ not configured, a header with class syntax falls back to C.
		assertEquals(ELanguage.C,
				AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(Set.of(ELanguage.JAVA), "a.h", "class A {};"));

		// Extensions match regardless of case, and empty content is enough for an unambiguous one.
		assertEquals(ELanguage.JAVA, language("src/A.Java", ""));
		assertEquals(ELanguage.LINE, language("doc/notes.TXT", "class A {};"));
		// A .cls file is VB only when its content looks like VB, otherwise LINE.
		assertEquals(ELanguage.VB, language("src/Module.cls", "Option Explicit\nDim x As Integer\n"));
		assertEquals(ELanguage.LINE, language("src/Module.cls", "plain text\n"));
		assertEquals(ELanguage.CPP, language("src/Makefile", "all:\n"));
		// For an unknown extension, 300 ASCII characters give LINE, while 300 non-ASCII characters
		// give null.
		assertEquals(ELanguage.LINE, language("data/file.xyz", "x".repeat(300)));
		assertNull(language("data/file.xyz", "\u00e4\u00f6".repeat(150)));
	}

	/** Returns the language decided for the file with all languages configured. */
	private static ELanguage language(String uniformPath, String content) {
		return AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(CONFIGURED, uniformPath, content);
	}
}
