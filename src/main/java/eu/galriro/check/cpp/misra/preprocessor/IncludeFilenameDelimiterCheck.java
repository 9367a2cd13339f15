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

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The grammar for the "include" preprocessor allows the included file to be
 * written in either the `<filename.h>` or `"filename.h"` form.
 * Every include directive in the code (including those whose filename is
 * supplied by macros) is analysed and a finding is created if the filename is
 * delimited by neither of these forms.
 */
@Check(name = "Included header names should be delimited by <...> or \"...\".", description = "Included header names should be delimited by `<...>` or `...`."
		, groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED
		, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "20.3", ruleset = ERuleset.MISRA)
public class IncludeFilenameDelimiterCheck extends CheckImplementationBase {

	/**
	 * Set at the start of each execute and read by mapIndexToToken to turn indices back into
	 * tokens.
	 */
	private List<IToken> tokens;

	@Override
	public void execute() throws CheckException {
		tokens = context.getTokens(ECodeViewOption.FILTERED);
		List<IToken> preprocessedIncludeTokens = getPreprocessedIncludeTokens();
		for(IToken token: preprocessedIncludeTokens){
			// Splits once after the directive word and a single whitespace, e.g. `#include <a.h>`
			// gives `#includ` and `<a.h>`; extra whitespace is removed by trim.
			String[] parts = token.getText()		// returns `#include "f()"`
							.split("[^#\\s]\\s",2);
			if (parts.length < 2)
				continue;

			String includeFileName = parts[1].trim();
			// The whole name must be one delimited form: `<a.h>` and `"a.h"` pass, while `a.h`,
			// `<a.h` or `"a" "b"` are reported.
			if (!includeFileName.matches("<[^>]*>") && !includeFileName.matches("\"[^\"]*\"")){
				createFinding("Included header names should be delimited by `<...>` or `\"...\"`"
						,token.getLineNumber() + 1);
			}
		}
	}

	/**
	 * Makes use of both PREPROCESSOR_INCLUDE and PREPROCESSOR_DIRECTIVE tokens to
	 * find all include directives, including the ones whose filename is supplied
	 * by a macro.
	 */
	private List<IToken> getPreprocessedIncludeTokens(){
		List<IToken> includeTokens = getTokensByType(ETokenType.PREPROCESSOR_INCLUDE);
		List<IToken> macroTokens = getTokensByType(ETokenType.PREPROCESSOR_DIRECTIVE);
		// Includes written with macros are scanned as plain directives, so they are rebuilt from
		// the defines and appended after the direct includes.
		includeTokens.addAll(findAndPreprocessIncludeTokens(macroTokens));
		return includeTokens;
	}

	private List<IToken> getTokensByType(ETokenType type){
		return TokenStreamUtils.findAll(tokens, EnumSet.of(type)).stream()
				.map(this::mapIndexToToken)
				.collect(Collectors.toList());
	}

	private IToken mapIndexToToken(int index){
		return tokens.get(index);
	}

	/**
	 * Finds include directives that use defines to supply the filename.
	 *
	 * @param macroTokens List of all the tokens of type PREPROCESSOR_DIRECTIVE
	 */
	private static List<IToken> findAndPreprocessIncludeTokens(List<IToken> macroTokens){
		// find all tokens that start with define
		List<IToken> defineTokens = filterTokensByBeginning(macroTokens, "#define");
		// create a mapping from the macro names to the actual included text
		Map<String, String> macroMapping = processDefineTokens(defineTokens);
		// find all tokens that start with include and pass them to the mapping
		List<IToken> includeTokens = filterTokensByBeginning(macroTokens, "#include");
		return applyMacros(includeTokens, macroMapping);
	}

	private static List<IToken> filterTokensByBeginning(List<IToken> macroTokens, String beginning){
		// Whitespace is removed before comparing, so `# include X` and `#  define Y z` are found
		// as well.
		return macroTokens.stream()
				.filter(token -> token.getText().replaceAll("\\s","").startsWith(beginning))
				.collect(Collectors.toList());
	}

	private static Map<String, String> processDefineTokens(List<IToken> defineTokens){
		// A later define of the same name replaces the earlier mapping.
		Map<String, String> macroMapping = new Hashtable<>();
		for(IToken token: defineTokens){
			// Splits on single spaces into directive, name and value, e.g. `#define HDR "a.h"`
			// maps HDR to `"a.h"`. A define without a value is ignored.
			String[] parts = token.getText().split(" ", 3);
			if(parts.length == 3)
				macroMapping.put(parts[1], parts[2].trim());
		}
		return macroMapping;
	}

	private static List<IToken> applyMacros(List<IToken> includeTokens, Map<String, String> macroMapping){
		List<IToken> processedIncludeTokens = new ArrayList<>();
		for(IToken token: includeTokens){
			// Every word after `#include` is replaced by its macro value or kept as is, e.g.
			// `#include HDR` with HDR mapped to `"a.h"` becomes `#include "a.h"`, and `#include <
			// HDR >` with HDR mapped to `a.h` becomes `#include <a.h>`.
			String[] wordsInToken = token.getText().split(" ");
			boolean getsConcatenated = wordsInToken.length > 2;
			String processedFileName = "";
			for(int i = 1; i < wordsInToken.length; i++){
				String replacement = macroMapping.getOrDefault(wordsInToken[i], wordsInToken[i]);
				processedFileName += removeDoubleQuotesIfNecessary(replacement, getsConcatenated);
			}
			// Empty only when nothing follows `#include`; such directives produce no rebuilt token
			// and no finding.
			if(!processedFileName.isEmpty()){
				// The rebuilt token keeps the offset, line and origin of the directive so a
				// finding points at the written code.
				processedIncludeTokens.add(token.newToken(ETokenType.PREPROCESSOR_INCLUDE, token.getOffset(),
						token.getLineNumber(), "#include " + processedFileName, token.getOriginId()));
			}
		}
		return processedIncludeTokens;
	}

	/**
	 * Quotes are dropped only when several words are joined, so the pieces form one name without
	 * inner quotes; a single replacement keeps its delimiters.
	 */
	private static String removeDoubleQuotesIfNecessary(String replacement, boolean getsConcatenated){
		if (getsConcatenated && replacement.startsWith("\"")
				&& replacement.endsWith("\""))
			replacement = replacement.substring(1, replacement.length() - 1);
		return replacement;
	}
}
