/*
 * Flags Python 2 style "raise X, Y" statements as Python 3 incompatible. The base class selects
 * statement entities with the XPath from getXPathSelectionString and searches their tokens for the
 * pattern from getFindingPattern. It reports each match with the constant text from
 * getFindingMessage. The check is off by default and needs the abstract syntax tree.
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
 * Finds compatibility issues for raising exceptions.
 */
@Check(name = "Raising Exceptions Python 3 incompatible", description = RaisingExceptionsCompatibilityPython3Check.DESCRIPTION,
        groupName = "Python 3 Compatibility", languages = ELanguage.PYTHON, defaultEnablement = EFindingEnablement.OFF,
        parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class RaisingExceptionsCompatibilityPython3Check extends EntityTokenPatternCheckBase {

	/** Description */
	protected static final String DESCRIPTION = "" + "```\n" + "# Python 2 only:\n" + "raise ValueError, \"dodgy value\"\n"
			+ "```\n"
			+ "  \n"
			+ "```\n" + "# Python 2 and 3:\n" + "raise ValueError(\"dodgy value\")\n" + "```\n" + "  \n"
			+ "Raising exceptions with a traceback:\n"
			+ "```\n" + "# Python 2 only:\n" + "traceback = sys.exc_info()[2]\n" + "raise ValueError, \"dodgy value\", traceback\n"
			+ "```\n" + "  \n"
			+ "```\n" + "# Python 3 only:\n" + "raise ValueError(\"dodgy value\").with_traceback()\n"
			+ "```\n" + "  \n"
			+ "```\n" + "# Python 2 and 3: option 1\n" + "from six import reraise as raise_\n" + "# or\n"
			+ "from future.utils import raise_\n" + "\n" + "traceback = sys.exc_info()[2]\n"
			+ "raise_(ValueError, \"dodgy value\", traceback)\n"
			+ "```\n" + "  \n"
			+ "```\n" + "# Python 2 and 3: option 2\n" + "from future.utils import raise_with_traceback\n" + "\n"
			+ "raise_with_traceback(ValueError(\"dodgy value\"))\n"
			+ "```\n" + "  \n"
			+ "Exception chaining (PEP 3134):\n"
			+ "```\n" + "# Setup:\n" + "class DatabaseError(Exception):\n" + "    pass\n"
			+ "```\n" + "  \n"
			+ "```\n" + "# Python 3 only\n" + "class FileDatabase:\n" + "    def __init__(self, filename):\n"
			+ "        try:\n" + "            self.file = open(filename)\n" + "        except IOError as exc:\n"
			+ "            raise DatabaseError('failed to open') from exc\n"
			+ "```\n" + "  \n"
			+ "```\n" + "# Python 2 and 3:\n" + "from future.utils import raise_from\n" + "\n"
			+ "class FileDatabase:\n" + "    def __init__(self, filename):\n" + "        try:\n"
			+ "            self.file = open(filename)\n" + "        except IOError as exc:\n"
			+ "            raise_from(DatabaseError('failed to open'), exc)\n"
			+ "```\n" + "  \n"
			+ "```\n" + "# Testing the above:\n" + "try:\n" + "    fd = FileDatabase('non_existent_file.txt')\n"
			+ "except Exception as e:\n"
			+ "    assert isinstance(e.__cause__, IOError)"
			+ "# FileNotFoundError on Py3.3+ inherits from IOError\n"
			+ "```\n" + "  \n" + "\n" + "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n"
			+ "\n"
			+ "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	// Defines the token shape that counts as the old comma form.
	@Override
	protected TokenPattern getFindingPattern() {
		// A match needs a RAISE token, then an identifier, then a comma; "raise ValueError, msg"
		// matches, while "raise ValueError(msg)" does not, because the token after the identifier
		// is a parenthesis, not a comma.
		return new TokenPattern().sequence(ETokenType.RAISE).group(0)
				// catches "raise X, Y"
				.sequence(ETokenType.IDENTIFIER, ETokenType.COMMA);
	}

	// The matched tokens are ignored, so every finding carries the same text.
	@Override
	protected String getFindingMessage(List<IToken> subject) {
		return "Raising exceptions is used in an incompatible way";
	}

	// Limits the pattern search to statement entities of the parsed tree.
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

}
