/*
 * Finds self-comparison calls (`x.equals(y)` in Java and C#, `isEqual:` messages in Objective-C)
 * and gives their token positions to the inherited base check. Candidates are first chosen by a
 * token-type pattern. They are kept only if the method token reads `equals` or `isEqual`, ignoring
 * case. getSecondOperandIndex then maps each kept index to the argument token.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.AvoidObjectComparisonWithSelfCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The check for avoiding `equals()` on itself for Java, C# and Objective-C.
 */
@Check(name = "Object comparison with the same Object", description = "`Equals()` called on the same object will always return true.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = { ELanguage.JAVA,
		ELanguage.CS, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidObjectComparisonWithSelfCheck extends AvoidObjectComparisonWithSelfCheckBase {

	@Override
	protected List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens) {
		List<Integer> candidates;
		String equals;
		if (context.getLanguage() == ELanguage.OBJECTIVE_C) {
			// Objective-C `isEqual:other` matches IDENTIFIER COLON IDENTIFIER, and each index
			// points at the selector itself.
			candidates = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
					new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.COLON, ETokenType.IDENTIFIER });
			equals = "isEqual";
		} else {
			// Only a single identifier argument fits this pattern, so `a.equals(b.c)` yields no
			// candidate; each index points at the dot.
			candidates = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
					new ETokenType[] { ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN,
							ETokenType.IDENTIFIER, ETokenType.RPAREN });
			equals = "equals";
		}
		return CollectionUtils.filter(candidates, index -> {
			if (context.getLanguage() != ELanguage.OBJECTIVE_C) {
				// For tokens `a . equals ( a )` the index is 1, so the method name is read at 2.
				index = index + 1;
			}
			return tokens.get(index).getText().equalsIgnoreCase(equals);
		});
	}

	@Override
	protected int getSecondOperandIndex(int index) {
		if (context.getLanguage() == ELanguage.OBJECTIVE_C) {
			return index + 2;
		}
		return index + 3;
	}
}
