/*
 * Flags Python 2 octal literals that use a bare leading zero, such as 0644, inside statement
 * entities. The base class searches the entities chosen by the XPath for the token pattern and
 * reports each match with the fixed message. The annotation registers the check, off by default,
 * with DESCRIPTION as its help.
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
		name = "Octal constants Python 3 incompatible",
		description = OctalConstantsCompatibilityPython3Check.DESCRIPTION,
		groupName = "Python 3 Compatibility",
		languages = ELanguage.PYTHON,
		defaultEnablement = EFindingEnablement.OFF,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
	)
public class OctalConstantsCompatibilityPython3Check extends EntityTokenPatternCheckBase {

	/**
	 * Markdown help that contrasts 0644 with the 0o644 form that both Python versions accept.
	 */
	protected static final String DESCRIPTION = 
			"```\n" + 
			"0644     # Python 2 only\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"0o644    # Python 2 and 3\n" + 
			"```\n" + 
			"  \n" + 
			"\n" + 
			"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" + 
			"\n" + 
			"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	protected TokenPattern getFindingPattern() {
		// Matches a token whose whole text is 0 followed directly by an integer literal token. So
		// 0644 matches only when the zero and the remaining digits arrive as two tokens. A lone 0
		// cannot match.
		return new TokenPattern().sequence(new RegexPattern("^0$"), ETokenType.INTEGER_LITERAL).group(0);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The tokens argument is not read, so every match gets this text.
		return "Zero as octal prefix is not allowed in Python 3";
	}

	@Override
	protected String getXPathSelectionString() {
		// Only STATEMENT entities are searched.
		return "//STATEMENT";
	}
}
