/*
 * Flags Python 2 exec statements, the bare-keyword form as in exec 'x = 10', inside statement
 * entities of a Python parse. The class gives its base class three hooks: an XPath that chooses
 * which entities to search, a token pattern that marks the offending token, and a fixed finding
 * message. The @Check annotation registers it, off by default, with DESCRIPTION as its help text.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

@Check(
		name = "Exec Python 3 incompatible",
		description = ExecCompatibilityPython3Check.DESCRIPTION,
		groupName = "Python 3 Compatibility",
		languages = ELanguage.PYTHON,
		defaultEnablement = EFindingEnablement.OFF,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
	)
public class ExecCompatibilityPython3Check extends EntityTokenPatternCheckBase {

	/**
	 * Markdown help that pairs each Python 2-only exec form, including the in g and in g, l
	 * variants, with its portable call form. The annotation refers to it, so it must stay a
	 * compile-time constant.
	 */
	protected static final String DESCRIPTION = 
			"```\n" + 
			"# Python 2 only:\n" + 
			"exec 'x = 10'\n" + 
			"\n" + 
			"# Python 2 and 3:\n" + 
			"exec('x = 10')\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 only:\n" + 
			"g = globals()\n" + 
			"exec 'x = 10' in g\n" + 
			"\n" + 
			"# Python 2 and 3:\n" + 
			"g = globals()\n" + 
			"exec('x = 10', g)\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 only:\n" + 
			"l = locals()\n" + 
			"exec 'x = 10' in g, l\n" + 
			"\n" + 
			"# Python 2 and 3:\n" + 
			"exec('x = 10', g, l)\n" + 
			"```\n" + 
			"  \n" + 
			"But note that Py3's `exec()` is less powerful (and less dangerous) than Py2's `exec` statement.\n" + 
			"\n" + 
			"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" + 
			"\n" + 
			"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";
	
	@Override
	protected TokenPattern getFindingPattern() {
		// Matches a token whose whole text is exec unless a left parenthesis follows it, so exec
		// 'x = 10' matches and exec('x = 10') does not. The anchors keep names such as execute
		// from matching.
		return new TokenPattern().regex("^exec$").group(0).notFollowedBy(ETokenType.LPAREN);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The tokens argument is not read, so every match reports this same text.
		return "Exec method is used in an incompatible way";
	}

	@Override
	protected String getXPathSelectionString() {
		// Only STATEMENT entities are searched for the pattern.
		return "//STATEMENT";
	}
}
