/*
 * Reports Python 2 backtick repr expressions, which Python 3 does not accept. The finding pattern
 * is searched within the statement entities chosen by getXPathSelectionString, and
 * getFindingMessage quotes the matched tokens back in the report.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/**
 * Check for backticks used as a replacement for the repr function, which is syntactically correct in Python2, but not
 * in Python3.
 */
@Check(name = "Backtick repr Python 3 incompatible", description = BacktickReprCompatibilityPython3Check.DESCRIPTION, groupName = "Python 3 Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class BacktickReprCompatibilityPython3Check extends EntityTokenPatternCheckBase {

	/** Long description. */
	protected static final String DESCRIPTION = "Backtick repr\n\n" +
			"```\n" + "# Python 2 only\n" + "`x`\n" + "```\n" + "```\n" + "# Python 2 and 3\n" + "repr(x)\n" + "```\n" +
			"See also [Cheat Sheet: Writing Python 2-3 compatible code]" +
			"(http://python-future.org/compatible_idioms.html)\n" +
			"\n[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](" +
			"https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	/** {@inheritDoc} */
	@Override
	protected TokenPattern getFindingPattern() {
		// The inner sequence starts at a backtick and skips to the next backtick. Wrapping that
		// inner sequence as group 0 makes the group span the whole inner sequence rather than only
		// the opening backtick.
		return new TokenPattern().sequence(
				new TokenPattern().sequence(ETokenType.BACKTICK).skipTo(ETokenType.BACKTICK)).group(0);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The matched token texts are joined and quoted, so a finding shows the offending
		// expression itself.
		return "Backtick repr is not supported in Python 3: `" + TokenStreamTextUtils.concatTokenTexts(tokens) + "`";
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// XPath that selects STATEMENT entities at any depth; each selected statement is a scope
		// the backtick pattern is matched in.
		return "//STATEMENT";
	}

}
