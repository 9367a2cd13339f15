package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.python.compatibility.ImportAwarePythonCompatibiltiyCheckBase;
import eu.galriro.check.python.compatibility.PythonImportAwareFindingsPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Check for built-in methods that are not supported in Python 3.
 */
@Check(name = "Python 3 incompatible built ins", description = BuiltinMethodsCompatibilityPython3Check.DESCRIPTION, groupName = "Python 3 Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class BuiltinMethodsCompatibilityPython3Check extends ImportAwarePythonCompatibiltiyCheckBase {

	/** Long description. */
	protected static final String DESCRIPTION = "\nSee also [Cheat Sheet: Writing Python 2-3 compatible code]" +
			"(http://python-future.org/compatible_idioms.html)\n" +
			"\n[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](" +
			"https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	/** {@inheritDoc} */
	@Override
	protected List<PythonImportAwareFindingsPattern> getFindingPatterns() {
		// The basestring pattern needs basestring to be the first token after the first comma. So
		// isinstance(s, basestring) matches, but a tuple such as isinstance(s, (str, basestring))
		// does not.
		List<PythonImportAwareFindingsPattern> patterns = new ArrayList<>();

		// special code for detecting isinstance(... basestring)
		patterns.add(new PythonImportAwareFindingsPattern(new TokenPattern().regex("^isinstance$")
				.skipTo(ETokenType.COMMA).regex("^basestring$").group(0), "past.builtins.basestring",
				"`basestring` is not available in Python 3"));

		// long is matched on any use, the other built-ins only when called
		patterns.add(createPattern("long", "past.builtins.long"));
		// The second argument is the import that suppresses the finding, for example from
		// past.builtins import xrange.
		patterns.add(createCallPattern("xrange", "past.builtins.xrange"));
		patterns.add(createCallPattern("reduce", "functools.reduce"));
		// Null means no import is named that would suppress findings for this built-in.
		patterns.add(createCallPattern("raw_input", null));
		patterns.add(createCallPattern("file", null));
		patterns.add(createCallPattern("execfile", "past.builtins.execfile"));
		patterns.add(createCallPattern("unichr", null));
		patterns.add(createCallPattern("intern", "past.builtins.intern"));
		patterns.add(createCallPattern("apply", "past.builtins.apply"));
		patterns.add(createCallPattern("cmp", "past.builtins.cmp"));
		patterns.add(createCallPattern("reload", "imp.reload"));
		patterns.add(createCallPattern("unicode", null));

		return patterns;
	}

	/** Creates a pattern for the given builtin. */
	private static PythonImportAwareFindingsPattern createPattern(String builtIn, String allowedIfImported) {
		return new PythonImportAwareFindingsPattern(builtIn, allowedIfImported, "`" + builtIn
				+ "` is not supported in Python 3");
	}

	/**
	 * Creates a pattern for a call of the given builtin.
	 */
	private static PythonImportAwareFindingsPattern createCallPattern(String methodName, String allowedIfImported) {
		// notPrecededBy(DOT) skips method calls like obj.reload(x). Calls with and without
		// arguments are reported, so both raw_input() and raw_input('x') are. Only the name is
		// group 0. The name is used as an anchored regex, so it must not contain regex
		// metacharacters.
		return new PythonImportAwareFindingsPattern(new TokenPattern().notPrecededBy(ETokenType.DOT)
				.regex("^" + methodName + "$").group(0).sequence(ETokenType.LPAREN)
				.skipTo(ETokenType.RPAREN), allowedIfImported, "`" + methodName
				+ "` is not available in Python 3");
	}

}
