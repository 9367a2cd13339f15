package eu.galriro.check.cpp.misra;

import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MINUSEQ;
import static eu.galriro.check.framework.scanner.ETokenType.MINUSMINUS;
import static eu.galriro.check.framework.scanner.ETokenType.PLUSEQ;
import static eu.galriro.check.framework.scanner.ETokenType.PLUSPLUS;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SIZEOF;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Checks for operators and function calls with potential side effects inside calls to sizeof().
 */
@Check(name = "`sizeof()` operands should not have potential side effects", description = "If the operand used"
		+ " in `sizeof()` has potential side effects, these may have no effect/not be executed. `sizeof()` calls are "
		+ "usually evaluated at compile time and replaced with a constant.",
groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED,
languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "13.6", ruleset = ERuleset.MISRA)
public class SizeOfWithSideEffectsCheck extends EntityCheckBase {
	
	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Holds token indices of each "sizeof (" pair. A sizeof without parentheses, such as
		// "sizeof x", is never checked.
		List<Integer> offsets = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, SIZEOF, LPAREN);
		for (Integer startOffset : offsets) {
			// Find offset of closing parentheses of this call to sizeof()
			int endOffset = TokenStreamUtils.findMatchingClosingToken(tokens, startOffset + 2, LPAREN, RPAREN);
			if (endOffset == -1) {
				// closing parentheses not found
				continue;
			}
			
			// Any listed operator between the parentheses gives one finding for this sizeof. The
			// continue skips the call search, so an operator and a call in one sizeof are reported
			// once.
			if (TokenStreamUtils.containsAny(tokens, startOffset + 2, endOffset,
					PLUSPLUS, MINUSMINUS, PLUSEQ, MINUSEQ, EQ)) {
				// sizeof() contains operator with potential side effect
				createFindingOnFirstLine("Call to `sizeof()` contains operator with potential side effect", entity);
				continue;
			}
			// search for function calls with potential side effects contained in this call to sizeof()
			findAndCreateFindingsForFunctionCalls(entity, tokens, startOffset, endOffset);
		}
	}

	/** Find and create findings for function calls contained in "tokens" between "startOffset" and "endOffset" */
	private void findAndCreateFindingsForFunctionCalls(ShallowEntity entity, List<IToken> tokens, Integer startOffset,
			int endOffset) throws CheckException {
		// This search is not bounded by endOffset, so it may also return calls after this sizeof.
		List<Integer> functionCalls = TokenStreamUtils
				.firstTokenOfTypeSequences(tokens, startOffset + 2, IDENTIFIER, LPAREN);
		for (Integer functionOffset : functionCalls) {
			// Relies on ascending indices: the first call at or past the closing parenthesis ends
			// the search.
			if (functionOffset >= endOffset) {
				// function calls out of range of sizeof()
				return;
			}
			// Each identifier followed by a parenthesis inside the sizeof gives its own finding.
			createFindingOnFirstLine("Call to `sizeof()` contains function call (`" + tokens.get(functionOffset).getText() +
					"(...)`) with potential side effect", entity);
		}
	}

}
