/*
 * Reports Python 2 except clauses that separate the exception type from its target with a comma
 * instead of as. The pattern is searched within the STATEMENT entities chosen by
 * getXPathSelectionString, and every match gets the same fixed message.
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

/**
 * Check for exceptions using {@code ,} instead of {@code as}.
 */
@Check(name = "Cathing Exceptions Python 3 incompatible", description = CatchExceptionsCompatibilityPython3Check.DESCRIPTION, groupName = "Python 3 Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchExceptionsCompatibilityPython3Check extends EntityTokenPatternCheckBase {

	/** Long description. */
	protected static final String DESCRIPTION = "```\n" + "# Python 2 only:\n" + "try:\n" + "    ...\n"
			+ "except ValueError, e:\n" + "    ...\n" + "```\n" + "  \n" + "```\n" + "# Python 2 and 3:\n" + "try:\n"
			+ "    ...\n" + "except ValueError as e:\n" + "    ...\n" + "```\n" + "  \n" + "\n"
			+ "See also [Cheat Sheet: Writing Python 2-3 compatible code]"
			+ "(http://python-future.org/compatible_idioms.html)\n" + "\n" + "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia]"
			+ "(https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	/** {@inheritDoc} */
	@Override
	protected TokenPattern getFindingPattern() {
		// Only the except keyword is group 0. Parenthesised parts are skipped as nested units
		// before the search for a comma. As a result, the comma inside except (ValueError,
		// TypeError): is not what triggers a match, while the comma in except ValueError, e: does.
		return new TokenPattern().sequence(ETokenType.EXCEPT).group(0).skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true).skipTo(ETokenType.COMMA);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The matched tokens are ignored, so the message does not name the offending clause.
		return "Catching exceptions is used in an incompatible way";
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Picks STATEMENT entities at any depth as the scopes in which the except pattern is
		// matched.
		return "//STATEMENT";
	}

}
