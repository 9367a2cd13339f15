/*
 * Flags integer literals written with the Python 2 long suffix, such as 1L, inside statement
 * entities. The base class searches the entities chosen by the XPath for the token pattern and
 * reports each match with the fixed message. The annotation registers the check, disabled by
 * default, with DESCRIPTION as its help.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.RegexPattern;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

@Check(
		name = "Long integers Python 3 incompatible",
		description = LongIntegersCompatibilityPython3Check.DESCRIPTION,
		groupName = "Python 3 Compatibility",
		languages = ELanguage.PYTHON,
		defaultEnablement = EFindingEnablement.OFF,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
	)
public class LongIntegersCompatibilityPython3Check extends EntityTokenPatternCheckBase {

	/**
	 * Markdown help that sets L-suffixed literals and the isinstance(x, (int, long)) test beside
	 * forms that run on both Python versions. Because the annotation uses it, it must remain a
	 * constant expression.
	 */
	protected static final String DESCRIPTION = 
			"Short integers are gone in Python 3 and ``long`` has become ``int`` (without the trailing ``L`` in the ``repr``).\n" + 
			"```\n" + 
			"# Python 2 only\n" + 
			"k = 9223372036854775808L\n" + 
			"\n" + 
			"# Python 2 and 3:\n" + 
			"k = 9223372036854775808\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 only\n" + 
			"bigint = 1L\n" + 
			"\n" + 
			"# Python 2 and 3\n" + 
			"from builtins import int\n" + 
			"bigint = int(1)\n" + 
			"```\n" + 
			"  \n" + 
			"To test whether a value is an integer (of any kind):\n" + 
			"```\n" + 
			"# Python 2 only:\n" + 
			"if isinstance(x, (int, long)):\n" + 
			"    ...\n" + 
			"\n" + 
			"# Python 3 only:\n" + 
			"if isinstance(x, int):\n" + 
			"    ...\n" + 
			"\n" + 
			"# Python 2 and 3: option 1\n" + 
			"from builtins import int    # subclass of long on Py2\n" + 
			"\n" + 
			"if isinstance(x, int):             # matches both int and long on Py2\n" + 
			"    ...\n" + 
			"\n" + 
			"# Python 2 and 3: option 2\n" + 
			"from past.builtins import long\n" + 
			"\n" + 
			"if isinstance(x, (int, long)):\n" + 
			"    ...\n" + 
			"```\n" + 
			"  \n" + 
			"\n" + 
			"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" + 
			"\n" + 
			"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";
	
	protected TokenPattern getFindingPattern() {
		// Matches an integer literal token followed directly by a token whose whole text is L. So
		// 1L matches when the digits and the suffix arrive as two tokens. A lowercase l, or a name
		// such as Long, does not fit ^L$.
		return new TokenPattern().sequence(
				ETokenType.INTEGER_LITERAL,
				new RegexPattern("^L$")).group(0);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The tokens argument is not read, so each match gets this same text.
		return "Long suffix is not supported in Python 3";
	}

	@Override
	protected String getXPathSelectionString() {
		// Restricts the search to STATEMENT entities.
		return "//STATEMENT";
	}	
}
