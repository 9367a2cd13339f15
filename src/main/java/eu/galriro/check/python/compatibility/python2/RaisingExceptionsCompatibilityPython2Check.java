/*
 * Flags raise statements that use forms Python 2 cannot run. These are a raise with a later
 * with_traceback call, or a raise that chains a cause with the from keyword. Every statement
 * entity is searched on its own against one pattern that allows either form. Any match yields the
 * same fixed message. The Python 2-only form, raise ValueError, "dodgy value", contains neither
 * marker, so it is never matched. DESCRIPTION repeats the annotation's description text.
 */
package eu.galriro.check.python.compatibility.python2;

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

@Check(name = "Raising Exceptions Python 2 incompatible", description = "```\n"
		+ "# Python 2 only:\n"
		+ "raise ValueError, \"dodgy value\"\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Python 2 and 3:\n"
		+ "raise ValueError(\"dodgy value\")\n"
		+ "```\n"
		+ "  \n"
		+ "Raising exceptions with a traceback:\n"
		+ "```\n"
		+ "# Python 2 only:\n"
		+ "traceback = sys.exc_info()[2]\n"
		+ "raise ValueError, \"dodgy value\", traceback\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Python 3 only:\n"
		+ "raise ValueError(\"dodgy value\").with_traceback()\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Python 2 and 3: option 1\n"
		+ "from six import reraise as raise_\n"
		+ "# or\n"
		+ "from future.utils import raise_\n"
		+ "\n"
		+ "traceback = sys.exc_info()[2]\n"
		+ "raise_(ValueError, \"dodgy value\", traceback)\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Python 2 and 3: option 2\n"
		+ "from future.utils import raise_with_traceback\n"
		+ "\n"
		+ "raise_with_traceback(ValueError(\"dodgy value\"))\n"
		+ "```\n"
		+ "  \n"
		+ "Exception chaining (PEP 3134):\n"
		+ "```\n"
		+ "# Setup:\n"
		+ "class DatabaseError(Exception):\n"
		+ "    pass\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Python 3 only\n"
		+ "class FileDatabase:\n"
		+ "    def __init__(self, filename):\n"
		+ "        try:\n"
		+ "            self.file = open(filename)\n"
		+ "        except IOError as exc:\n"
		+ "            raise DatabaseError('failed to open') from exc\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Python 2 and 3:\n"
		+ "from future.utils import raise_from\n"
		+ "\n"
		+ "class FileDatabase:\n"
		+ "    def __init__(self, filename):\n"
		+ "        try:\n"
		+ "            self.file = open(filename)\n"
		+ "        except IOError as exc:\n"
		+ "            raise_from(DatabaseError('failed to open'), exc)\n"
		+ "```\n"
		+ "  \n"
		+ "```\n"
		+ "# Testing the above:\n"
		+ "try:\n"
		+ "    fd = FileDatabase('non_existent_file.txt')\n"
		+ "except Exception as e:\n"
		+ "    assert isinstance(e.__cause__, IOError)# FileNotFoundError on Py3.3+ inherits from IOError\n"
		+ "```\n" + "  \n" + "\n"
		+ "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" + "\n"
		+ "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)",
		groupName = "Python 2 Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.PYTHON,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
/**
 * Creates findings when a raising exceptions is used in an incompatible way.
 */
public class RaisingExceptionsCompatibilityPython2Check extends EntityTokenPatternCheckBase {

	// Same text as the @Check description, held as a separate literal. A change to the shown help
	// text has to be made in both places to keep them equal.
	protected static final String DESCRIPTION = "```\n"
			+ "# Python 2 only:\n"
			+ "raise ValueError, \"dodgy value\"\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3:\n"
			+ "raise ValueError(\"dodgy value\")\n"
			+ "```\n"
			+ "  \n"
			+ "Raising exceptions with a traceback:\n"
			+ "```\n"
			+ "# Python 2 only:\n"
			+ "traceback = sys.exc_info()[2]\n"
			+ "raise ValueError, \"dodgy value\", traceback\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 3 only:\n"
			+ "raise ValueError(\"dodgy value\").with_traceback()\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3: option 1\n"
			+ "from six import reraise as raise_\n"
			+ "# or\n"
			+ "from future.utils import raise_\n"
			+ "\n"
			+ "traceback = sys.exc_info()[2]\n"
			+ "raise_(ValueError, \"dodgy value\", traceback)\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3: option 2\n"
			+ "from future.utils import raise_with_traceback\n"
			+ "\n"
			+ "raise_with_traceback(ValueError(\"dodgy value\"))\n"
			+ "```\n"
			+ "  \n"
			+ "Exception chaining (PEP 3134):\n"
			+ "```\n"
			+ "# Setup:\n"
			+ "class DatabaseError(Exception):\n"
			+ "    pass\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 3 only\n"
			+ "class FileDatabase:\n"
			+ "    def __init__(self, filename):\n"
			+ "        try:\n"
			+ "            self.file = open(filename)\n"
			+ "        except IOError as exc:\n"
			+ "            raise DatabaseError('failed to open') from exc\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Python 2 and 3:\n"
			+ "from future.utils import raise_from\n"
			+ "\n"
			+ "class FileDatabase:\n"
			+ "    def __init__(self, filename):\n"
			+ "        try:\n"
			+ "            self.file = open(filename)\n"
			+ "        except IOError as exc:\n"
			+ "            raise_from(DatabaseError('failed to open'), exc)\n"
			+ "```\n"
			+ "  \n"
			+ "```\n"
			+ "# Testing the above:\n"
			+ "try:\n"
			+ "    fd = FileDatabase('non_existent_file.txt')\n"
			+ "except Exception as e:\n"
			+ "    assert isinstance(e.__cause__, IOError)# FileNotFoundError on Py3.3+ inherits from IOError\n"
			+ "```\n"
			+ "  \n"
			+ "\n"
			+ "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n"
			+ "\n"
			+ "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	/** {@inheritDoc} */
	@Override
	protected TokenPattern getFindingPattern() {
		// Starts at a RAISE token and lets other tokens lie between it and an identifier spelled
		// exactly with_traceback. For raise ValueError("dodgy value").with_traceback(), the
		// pattern starts at raise, passes over ValueError, the parenthesised argument and the dot,
		// and stops at with_traceback. The anchors keep out names that merely contain the text,
		// such as raise_with_traceback, which a compatible call uses.
		TokenPattern withTraceback = new TokenPattern()
				.sequence(ETokenType.RAISE)
				.skipTo(new RegexPattern("^with_traceback$"));
		// Requires a RAISE before the FROM keyword, so import lines such as "from future.utils
		// import raise_from" are not matched. "raise DatabaseError('failed to open') from exc"
		// matches from raise through from.
		TokenPattern from = new TokenPattern()
				.sequence(ETokenType.RAISE)
				.skipTo(ETokenType.FROM);

		// Either sub-pattern may match. group(0) is applied to the combined alternative, so the
		// captured tokens are those of whichever branch matched.
		return new TokenPattern()
				.alternative(withTraceback, from).group(0);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// Independent of the matched tokens, so both forms produce identical findings and cannot
		// be told apart by message.
		return "Raising exceptions is used in an incompatible way";
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Each statement's tokens are searched separately, so a raise in one statement and a from
		// in the next statement are never joined into one match.
		return "//STATEMENT";
	}

}
