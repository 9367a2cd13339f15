/*
 * Reports preprocessor tokens whose command is not in a fixed list of directive names. Tokens
 * whose line number is not above a running counter are skipped. isValidToken reads and updates
 * that counter across calls, so the result depends on tokens arriving in line order.
 * getFindingMessage gives the same text for every finding.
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

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class holds the implementation of the MISRA rule 20.13 (MISRA Guideline:
 * Every line starting with <I>#</I> should be valid preprocessing statement).
 */
@Check(name = "Every line starting with \'#\' has to be a valid preprocessing directive",
		description = PreprocessorDirectiveLineStartCheck.DESCRIPTION + ".", defaultEnablement = EFindingEnablement.RED,
		languages = { ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, groupName = "Bad practice")
@CheckRuleset(ruleId = "20.13", ruleset = ERuleset.MISRA)
public class PreprocessorDirectiveLineStartCheck extends TokenFilterCheckBase {

	/** The check description */
	static final String DESCRIPTION = "Every line starting with '#' has to be a valid preprocessing directive";
	// Any directive name outside this set, or a directive with no command, is reported.
	private static final Set<String> VALID_PREPROCESSOR_DIRECTIVES = CollectionUtils.asHashSet("#include", "#define",
			"#undef", "#if", "#ifdef", "#ifndef",
			"#endif", "#error", "#else", "#elif", "#pragma", "#import");

	/** Token types to be checked */
	private static final EnumSet<ETokenType> PREPROCESSOR_TOKEN_TYPES = EnumSet
			.of(ETokenType.PREPROCESSOR_DIRECTIVE
				, ETokenType.PREPROCESSOR_INCLUDE
			);
	
	/** Line counter; tokens whose line number is not above it are skipped */
	private int line = -1;

	@Override
	protected String getFindingMessage(IToken token) {
		return DESCRIPTION + ".";
	}
	
	@Override
	protected boolean isValidToken(IToken token) {

		if(token.getLineNumber() <= line)
			return true;

		line++;

		// Tokens of other types pass. When getDirectiveCommand yields nothing, null is looked up,
		// matches no listed name, and the token is reported.
		return !PREPROCESSOR_TOKEN_TYPES.contains(token.getType()) ||
				VALID_PREPROCESSOR_DIRECTIVES.contains(PreprocessorDirectiveUtils.getDirectiveCommand(token).orElse(null));
		
	}
	
}
