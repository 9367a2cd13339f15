/*
 * Reports Python division operators as a Python 2/3 compatibility finding, with the
 * __future__.division import named as the exemption. The class only declares what to look for.
 * getFindingPatterns hands the inherited base a list of import-aware patterns. Each pattern
 * bundles a token pattern, the import name that exempts it and the finding message.
 */
package eu.galriro.check.python.compatibility.python23;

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
 * Check to find divisions using the operator /, which does not mean the same thing in Python 2 and Python 3. Findings
 * are not reported if division is imported from __future__.
 */
@Check(name = "Division Python 2 and 3 incompatible", description = DivisionCompatibilityPython23Check.DESCRIPTION, groupName = "Python 2 and 3 Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DivisionCompatibilityPython23Check extends ImportAwarePythonCompatibiltiyCheckBase {

	/** Long description. */
	protected static final String DESCRIPTION = "Integer division (rounding down):\n" + "```\n" + "# Python 2 only:\n"
			+ "assert 2 / 3 == 0\n" + "```\n" + "  \n" + "```\n" + "# Python 2 and 3:\n" + "assert 2 // 3 == 0\n"
			+ "```\n" + "  \n" + "\"True division\" (float division):\n" + "```\n" + "# Python 3 only:\n"
			+ "assert 3 / 2 == 1.5\n" + "```\n" + "  \n" + "```\n" + "# Python 2 and 3:\n"
			+ "from __future__ import division    # (at top of module)\n" + "\n" + "assert 3 / 2 == 1.5\n" + "```\n"
			+ "  \n" + "\"Old division\" (i.e. compatible with Py2 behaviour):\n" + "```\n" + "# Python 2 only:\n"
			+ "a = b / c            # with any types\n" + "```\n" + "  \n" + "```\n" + "# Python 2 and 3:\n"
			+ "from past.utils import old_div\n" + "\n" + "a = old_div(b, c)    # always same as / on Py2\n"
			+ "```\n" + "  \n" + "\n" + "See also [Cheat Sheet: Writing Python 2-3 compatible "
			+ "code](http://python-future.org/compatible_idioms.html)\n" + "\n"
			+ "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/"
			+ "python-future/blob/master/LICENSE.txt)";

	/** {@inheritDoc} */
	@Override
	protected List<PythonImportAwareFindingsPattern> getFindingPatterns() {
		// The list is built anew on each call and gets one entry. Its pattern matches a single DIV
		// token and marks it as group 0, so the matched group holds only the operator itself, not
		// its operands.
		List<PythonImportAwareFindingsPattern> patterns = new ArrayList<>();

		// regarding division as an operator
		patterns.add(new PythonImportAwareFindingsPattern(
				new TokenPattern().sequence(ETokenType.DIV).group(0),
				"__future__.division",
				"Divison is not compatible between Python 2 and Python 3"));

		// The exemption is written as the dotted name __future__.division, which corresponds to
		// the Python statement from __future__ import division. There are no other entries, so
		// division is the only construct this check looks for.
		return patterns;
	}

}
