/*
 * Flags Python 2 print statements, where print is not followed by an opening parenthesis, inside
 * statement entities. The base class searches the entities chosen by the XPath for the token
 * pattern and reports each match with a fixed message. The annotation registers the check, off by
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
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

@Check(
		name = "Print Python 3 incompatible",
		description = PrintCompatibilityPython3Check.DESCRIPTION,
		groupName = "Python 3 Compatibility",
		languages = ELanguage.PYTHON,
		defaultEnablement = EFindingEnablement.OFF,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
	)
public class PrintCompatibilityPython3Check extends EntityTokenPatternCheckBase {

	/**
	 * Markdown help that pairs the Python 2 print forms with print_function calls that run on both
	 * versions. These include the trailing-comma form and the redirect to sys.stderr.
	 */
	protected static final String DESCRIPTION = 
			"```\n" + 
			"# Python 2 only:\n" + 
			"print 'Hello'\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 and 3:\n" + 
			"print('Hello')\n" + 
			"```\n" + 
			"  \n" + 
			"To print multiple strings, import ``print_function`` to prevent Py2 from interpreting it as a tuple:\n" + 
			"```\n" + 
			"# Python 2 only:\n" + 
			"print 'Hello', 'Guido'\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 and 3:\n" + 
			"from __future__ import print_function    # (at top of module)\n" + 
			"\n" + 
			"print('Hello', 'Guido')\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 only:\n" + 
			"print >> sys.stderr, 'Hello'\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 and 3:\n" + 
			"from __future__ import print_function\n" + 
			"\n" + 
			"print('Hello', file=sys.stderr)\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 only:\n" + 
			"print 'Hello',\n" + 
			"```\n" + 
			"  \n" + 
			"```\n" + 
			"# Python 2 and 3:\n" + 
			"from __future__ import print_function\n" + 
			"\n" + 
			"print('Hello', end='')\n" + 
			"```\n" + 
			"  \n" + 
			"\n" + 
			"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" + 
			"\n" + 
			"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";
	
	@Override
	protected TokenPattern getFindingPattern() {
		// Matches a token whose whole text is print unless a left parenthesis follows. So print
		// 'Hello' and print >> sys.stderr, 'Hello' match, and the anchors keep names such as
		// printer out. Any parenthesised form passes, print('Hello', 'Guido') included, whether or
		// not print_function is imported.
		return new TokenPattern().regex("^print$").group(0).notFollowedBy(ETokenType.LPAREN);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The tokens argument is not read, so each match reports the same message.
		return "Print method is used in an incompatible way";
	}

	@Override
	protected String getXPathSelectionString() {
		// Restricts the search to STATEMENT entities.
		return "//STATEMENT";
	}
	
}
