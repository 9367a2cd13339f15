/*
 * Within non-static methods, scans each selected statement's tokens for == and != and reports a
 * comparison when one neighbour is `this` and the other is the null literal. The base class passes
 * the token list of each selected entity to processTokens. Both operand orders are handled, with a
 * guard against field accesses such as "null == this.x".
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityTokenCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.List;

/**
 * Check which reports occurrences of `this` compared to `null`.
 */
@Check(name = "Do not compare this and null", description = "This must not be compared with null, "
		+ "because this cannot be null.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.JAVA, ELanguage.XTEND }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotCompareThisWithNullCheck extends EntityTokenCheckBase {

	/** Tokens for comparison operators **/
	private final static EnumSet<ETokenType> COMPARE_OPERATORS = EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ);

	@Override
	protected String getXPathSelectionString() {
		// Static methods are excluded because `this` does not exist in them.
		return "//METHOD[not(modifiers('static'))]//STATEMENT";
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {

		// The search starts at index 1 so that compareIndex - 1 is never negative, and it stops
		// before the last token so that compareIndex + 1 always has a token to read.
		List<Integer> compareIndices = TokenStreamUtils.findAll(tokens, 1, tokens.size() - 1, COMPARE_OPERATORS);

		for (int compareIndex : compareIndices) {
			IToken leftOperand = tokens.get(compareIndex - 1);
			IToken rightOperand = tokens.get(compareIndex + 1);
			ETokenType leftType = leftOperand.getType();
			ETokenType rightType = rightOperand.getType();

			// With `this` on the left, the token after the operator is the null literal itself, so
			// no field access can follow and no extra check is needed.
			if (leftType == ETokenType.THIS && rightType == ETokenType.NULL_LITERAL) {
				createFinding(leftOperand, rightOperand);
			} else if (leftType == ETokenType.NULL_LITERAL && rightType == ETokenType.THIS) {
				// "null == this.field" compares a field, not this
				if (tokens.size() <= compareIndex + 2 || tokens.get(compareIndex + 2).getType() != ETokenType.DOT) {
					// "null == this.x" has a DOT at compareIndex + 2 and is skipped, while "null
					// == this)" is reported. The size test avoids reading past the end when `this`
					// is the last token.
					createFinding(leftOperand, rightOperand);
				}
			}
		}
	}

	/**
	 * Creates a finding
	 */
	private void createFinding(IToken leftOperand, IToken rightOperand) throws CheckException {
		// Every finding of this check shares this message and spans the left operand through the
		// right operand.
		createFinding("`this` should not be compared with `null`", leftOperand,
				rightOperand);
	}

}
