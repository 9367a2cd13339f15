package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports calls of macros with parameters whose argument list contains a preprocessor directive
 * token. Only macros defined with parameters in this same file are recognised.
 */
@Check(name = "Macro arguments looking like preprocessor directives",
		description = "Macro arguments should not contain tokens that look like preprocessor directives.",
		defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CPP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, groupName = "Readability")
@CheckRuleset(ruleId = "20.6", ruleset = ERuleset.MISRA)
public class MacroArgumentWithDirectivesCheck extends CheckImplementationBase {

	/** Pattern to match the Macros that take at least one parameter */
	private static final Pattern MACRO_MATCHING_PATTERN = Pattern.compile("#define\\s+(\\w+)\\(.*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public void execute() throws CheckException {
		List<IToken> fileTokens = context.getTokens(ECodeViewOption.FILTERED);
		// Find and save all macros that take at least one parameter
		Set<String> macrosWithParameters = findMacrosWithParameters(fileTokens);

		// Find macro usages in the file: first token is a macro and second token is an
		// `(`
		for (int identifierIndex : TokenStreamUtils.allStartingIndicesOfTypeSequence(fileTokens, 0, fileTokens.size(),
				ETokenType.IDENTIFIER, ETokenType.LPAREN)) {

			// Identifiers followed by `(` that are not known function-like macros, such as
			// ordinary function calls, are skipped.
			if (macrosWithParameters.contains(fileTokens.get(identifierIndex).getText())) {

				// Check if the closing `)` of the macro usage exists
				int closingIndex = TokenStreamUtils.findMatchingClosingToken(fileTokens, identifierIndex + 2,
						ETokenType.LPAREN, ETokenType.RPAREN);

				// The search starts after the `(` at identifierIndex + 1; -1 means no matching `)`
				// was found, so the call is not checked.
				if (closingIndex == -1)
					continue;

				// Check for preprocessor directive in macro parameter usage
				int foundIndex = TokenStreamUtils.firstTokenOfType(fileTokens, identifierIndex, closingIndex,
						ETokenType.PREPROCESSOR_DIRECTIVE);

				// Only the first directive inside the call is named, and one finding covers the
				// lines from the macro name to the closing `)`.
				if (foundIndex == -1)
					continue;
				
				// Token `#endif` in macro argument looks like preprocessor directive
				createFinding("Token `" + fileTokens.get(foundIndex).getText() + "` in macro argument looks like preprocessor directive",
						fileTokens.get(identifierIndex).getLineNumber(), fileTokens.get(closingIndex).getLineNumber());
			}
		}

	}

	/**
	 * Extracts the names of all macros with parameters from the file tokens and
	 * saves them in a set
	 */
	private static Set<String> findMacrosWithParameters(List<IToken> fileTokens){

		// A set, so a macro defined several times is counted once.
		Set<String> macroNames = new HashSet<>();

		// Find all Macros in the file tokens
		for (IToken preprocessorDirectiveToken : TokenStreamUtils.findAllTokens(fileTokens,
				EnumSet.of(ETokenType.PREPROCESSOR_DIRECTIVE))) {

			String directiveText = preprocessorDirectiveToken.getText();
			// Joins backslash-continued lines with spaces so a definition spread over several
			// lines is matched as one line.
			directiveText = directiveText.replaceAll("\\\\\n", " ");

			// Match the text with pattern
			Matcher matcher = MACRO_MATCHING_PATTERN.matcher(directiveText);
			// The pattern needs `(` directly after the name, so object-like macros such as
			// `#define F (x)` are not recorded. It is case insensitive, so `#DEFINE` also matches.
			if (matcher.find())
				macroNames.add(matcher.group(1));
		}
		return macroNames;
	}

}
