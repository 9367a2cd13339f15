/*
 * Reports Python 2 dictionary iteration calls written as .iterkeys(), .itervalues() or
 * .iteritems(), which Python 3 dictionaries lack. getFindingPattern defines the token shape,
 * getXPathSelectionString picks the STATEMENT entities it is matched in, and getFindingMessage
 * supplies one fixed text. Unlike the import-aware checks, no import exempts a match here.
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

/**
 * iterkeys, itervalues and iteritems are not supported in Python 3.
 */
@Check(name = "Iterating through dicts Python 3 incompatible", description = DictIterationCompatibilityPython3Check.DESCRIPTION, groupName = "Python 3 Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DictIterationCompatibilityPython3Check extends EntityTokenPatternCheckBase {

	/** Long description. */
	protected static final String DESCRIPTION = "```\n"
			+ "heights = {'Fred': 175, 'Anne': 166, 'Joe': 192}\n"
			+ "```\n"
			+ "  \n"
			+ "Iterable dict keys:\n"
			+ "```\n"
			+ "# Python 2 only:\n"
			+ "for key in heights.iterkeys():\n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3:\n"
			+ "for key in heights:\n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "Iterable dict values:\n"
			+ "```\n"
			+ "# Python 2 only:\n"
			+ "for value in heights.itervalues():\n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Idiomatic Python 3\n"
			+ "for value in heights.values():    # extra memory overhead on Py2\n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3: option 1\n"
			+ "from builtins import dict\n"
			+ "\n"
			+ "heights = dict(Fred=175, Anne=166, Joe=192)\n"
			+ "for key in heights.values():    # efficient on Py2 and Py3\n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3: option 2\n"
			+ "from builtins import itervalues\n"
			+ "# or\n"
			+ "from six import itervalues\n"
			+ "\n"
			+ "for key in itervalues(heights):\n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "Iterable dict items:\n"
			+ "```\n"
			+ "# Python 2 only:\n"
			+ "for (key, value) in heights.iteritems():\n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3: option 1\n"
			+ "for (key, value) in heights.items():    # inefficient on Py2    \n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3: option 2\n"
			+ "from future.utils import viewitems\n"
			+ "\n"
			+ "for (key, value) in viewitems(heights):   # also behaves like a set\n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3: option 3\n"
			+ "from future.utils import iteritems\n"
			+ "# or\n"
			+ "from six import iteritems\n"
			+ "\n"
			+ "for (key, value) in iteritems(heights):\n"
			+ "    ...\n"
			+ "```\n"
			+ "  \n"
			+ "\n"
			+ "See also [Cheat Sheet: Writing Python 2-3 compatible code]"
			+ "(http://python-future.org/compatible_idioms.html)\n"
			+ "\n"
			+ "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia]"
			+ "(https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	/** {@inheritDoc} */
	@Override
	protected TokenPattern getFindingPattern() {
		// A match needs four tokens in a row: a dot, one of the three method names, an opening
		// parenthesis and a closing parenthesis. The regexes are anchored with ^ and $, so
		// heights.iteritemsx() is not matched, and only the name forms group 0. Because the
		// parentheses must be adjacent, heights.iteritems() is reported. A call with arguments is
		// not reported, nor is a bare reference such as heights.iteritems. The function form
		// iteritems(heights) is also not reported, because it has no preceding dot.
		return new TokenPattern().sequence(ETokenType.DOT)
				.alternative(new RegexPattern("^iterkeys$"), new RegexPattern("^itervalues$"), new RegexPattern("^iteritems$"))
				.group(0)
				.sequence(ETokenType.LPAREN, ETokenType.RPAREN);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The same text is used for all three method names. The matched tokens are not consulted,
		// so the message does not say which method was found.
		return "Iterating through dictionary in an incompatible way";
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// XPath that picks STATEMENT entities at any nesting depth as the scopes the call pattern
		// is searched in.
		return "//STATEMENT";
	}

}
