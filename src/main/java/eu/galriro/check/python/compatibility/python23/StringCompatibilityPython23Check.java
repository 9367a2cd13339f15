/*
 * Reports Python string literals whose source text does not begin with a b or u prefix, and names
 * __future__.unicode_literals as the import that exempts them. A hand-written matcher decides for
 * each literal, and a message builder quotes the matched literal back. getFindingPatterns bundles
 * both with the import name into the one import-aware pattern handed to the inherited base.
 */
package eu.galriro.check.python.compatibility.python23;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternBase;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.tokens.TokenStream;
import eu.galriro.check.python.compatibility.ImportAwarePythonCompatibiltiyCheckBase;
import eu.galriro.check.python.compatibility.PythonImportAwareFindingsPattern;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Detects all strings that are not marked up with u or b prefix for forward compatibility with Python 3
 */
@Check(name = "String usage Python 2 and 3 incompatible", description = StringCompatibilityPython23Check.DESCRIPTION, 
	groupName = "Python 2 and 3 Compatibility", defaultEnablement = EFindingEnablement.OFF, 
	languages = ELanguage.PYTHON, 
	parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class StringCompatibilityPython23Check extends ImportAwarePythonCompatibiltiyCheckBase {

	/** Check description */
	protected static final String DESCRIPTION = "If you are upgrading an existing Python 2 codebase, it may be "
			+ "preferable to mark up all string literals as unicode explicitly with ``u`` prefixes:\n" + "```\n"
			+ "# Python 2 only\n" + "s1 = 'The Zen of Python'\n" + "s2 = u'きたないのよりきれいな方がいい\\n'\n"
			+ "\n" + "# Python 2 and 3\n" + "s1 = u'The Zen of Python'\n" + "s2 = u'きたないのよりきれいな方がいい\\n'\n" + "```\n"
			+ "  \n" + "The ``futurize`` and ``python-modernize`` tools do not currently "
			+ "offer an option to do this automatically.\n" + "If you are writing code for a new project or new "
			+ "codebase, you can use this idiom to make all string literals in a module unicode strings:\n" + "```\n"
			+ "# Python 2 and 3\n" + "from __future__ import unicode_literals    "
			+ "# at top of module\n" + "\n" + "s1 = 'The Zen of Python'\n" + "s2 = 'きたないのよりきれいな方がいい\\n'\n" + "```\n"
			+ "  \n" + "See http://python-future.org/unicode_literals.html for more "
			+ "discussion on which style to use.\n" + "\n" + "See also [Cheat Sheet: "
			+ "Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" + "\n"
			+ "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/"
			+ "python-future/blob/master/LICENSE.txt)";

	/** Returns the {@link TokenPattern} we are looking for. */
	private static TokenPattern getFindingPattern() {
		// Built anew on each call. The anonymous matcher judges one token at a time, and the whole
		// single-token match becomes group 0, which is what getFindingMessage later receives.
		return new TokenPattern().sequence(new TokenPatternBase() {
			/** {@inheritDoc} */
			@Override
			protected TokenPatternMatch matchesLocally(TokenStream stream) {
				// The exhaustion test comes first so that peekCurrent is never asked for a token
				// past the end. Because && short-circuits, next() consumes a token only after its
				// type has proved to be a string literal. The prefix test looks at the raw token
				// text: 'abc' and r'abc' qualify, while u'abc', b'abc' and br'abc' do not.
				if (!stream.isExhausted() && stream.peekCurrent().getType() == ETokenType.STRING_LITERAL
						&& !StringUtils.startsWithOneOf(stream.next().getText(), "b", "u")) {
					return createMatch(stream);
				}
				// A non-string token, or a string that already carries a prefix, yields null,
				// which is this method's no-match result.
				return null;
			}
		}).group(0);
	}

	/** Returns the finding message for the given matched tokens. */
	private String getFindingMessage(List<IToken> tokens) {
		// Joins the texts of the matched tokens. For the literal 'abc' the message reads: String
		// literal `'abc'` should be prefixed with `u` for unicode text or `b` for binary data.
		return "String literal `" + TokenStreamTextUtils.concatTokenTexts(tokens)
				+ "` should be prefixed with `u` for unicode text or `b` for binary data";
	}

	/** {@inheritDoc} */
	@Override
	protected List<PythonImportAwareFindingsPattern> getFindingPatterns() {
		// A method reference is passed instead of a fixed string, so each finding's message names
		// its own literal.
		return Collections.singletonList(new PythonImportAwareFindingsPattern(getFindingPattern(),
				"__future__.unicode_literals", this::getFindingMessage));
	}

}
