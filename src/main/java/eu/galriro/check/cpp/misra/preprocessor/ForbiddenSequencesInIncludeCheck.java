/*
 * Flags C++ include directives whose header name contains an apostrophe, a double quote, a
 * backslash or a comment opener, once the name's first and last delimiter characters are stripped.
 * isValidToken lets every token other than PREPROCESSOR_INCLUDE pass. It tests include tokens
 * through getIncludeFileName and containsForbiddenSequences, while getFindingMessage derives the
 * same name again to list which sequences it holds.
 */
package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Included header names should not contain `'`, `"`, `\`, `/*` or `//`.
 * 
 * <p>
 * MISRA rule 20.2
 */
@Check(name = "Included header names should not contain `'`, `\"`, `\\`, `/*` or `//`"
		, description = "Included header names should not contain `'`, `\"`, `\\`, `/*` or `//`"
		, groupName = "Bad practice"
		, defaultEnablement = EFindingEnablement.RED
		, languages = ELanguage.CPP
		, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "20.2", ruleset = ERuleset.MISRA)
public class ForbiddenSequencesInIncludeCheck extends TokenFilterCheckBase {

	private static final EnumSet<ETokenType> CHECKED_TOKENTYPES = EnumSet.of(
			ETokenType.PREPROCESSOR_INCLUDE
	);

	/**
	 * The order of this list sets the order in which found sequences appear in the finding
	 * message.
	 */
	public static final List<String> FORBIDDEN_SEQUENCES = Arrays.asList(
				"'"
				, "\""
				, "\\"
				, "/*"
				, "//");
	
	@Override
	protected String getFindingMessage(IToken token){

		String includeFileName = getIncludeFileName(token);

		// Keeps list order, so a name holding both a backslash and an apostrophe is reported with
		// the apostrophe first, each wrapped in backticks and joined by a comma.
		String foundForbiddenSequences = FORBIDDEN_SEQUENCES.stream()
								.filter(includeFileName::contains)
								.map(sequence -> "`" + sequence + "`" )
								.collect(Collectors.joining(", "));
		return foundForbiddenSequences + " should not be part of `" + token.getText() + "`";
	}

	private static String getIncludeFileName(IToken token) {
		// The regex matches a character that is neither `#` nor whitespace, followed by
		// whitespace. For `#include <a.h>` it splits after `include` and leaves `<a.h>`, and
		// excluding `#` lets `# include <a.h>` split the same way.
		String[] parts = token.getText()		// returns `#include "f()"`
							.split("[^#\\s]\\s+", 2);
		// Without such a match there is no name to check, and the empty string contains none of
		// the sequences.
		if (parts.length < 2)
			return "";

		String includeFileName = parts[1].trim();
		// Dropping the delimiters means the enclosing quotes of a quoted name are not themselves
		// counted as a forbidden double quote.
		return includeFileName.substring(1, includeFileName.length() - 1);
	}

	private static boolean containsForbiddenSequences(String includeFileName){
		return FORBIDDEN_SEQUENCES.stream().anyMatch(includeFileName::contains);
	}

	@Override
	protected boolean isValidToken(IToken token) {
		// Tokens of any other type are never reported.
		if (!CHECKED_TOKENTYPES.contains(token.getType()))
			return true;

		return !containsForbiddenSequences(getIncludeFileName(token));
	}
	
}
