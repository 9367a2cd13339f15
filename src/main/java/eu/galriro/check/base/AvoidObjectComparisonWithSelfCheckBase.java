package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Checks for {@code a.equals(a)} or {@code a.isEqual(a)} in
 * case of Objective-C, or {@code a == a}, {@code a != a},{@code a === a}, {@code a !== a}.
 */
public abstract class AvoidObjectComparisonWithSelfCheckBase extends EntityCheckBase {

	/** Single conditions can be connected with either AND or OR */
	private static final Set<ETokenType> BOOLEAN_CONNECTIVES = EnumSet.of(ETokenType.ANDAND, ETokenType.OROR);



	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	/**
	 * Every comparison the subclass reports in the statement's own start tokens is checked on its
	 * own, so one statement can yield several findings.
	 */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		for (int index : getIndicesOfComparisonExpression(tokens)) {
			checkOperands(tokens, index);
		}
	}

	private void checkOperands(List<IToken> tokens, int index) throws CheckException {
		int secondOperandIndex = getSecondOperandIndex(index);
		// The token before the first operand (index - 2) and the token after the second operand
		// are read below, so both must exist. For `a == a` the operator is at index 2 at the
		// earliest.
		if (index <= 1 || secondOperandIndex + 1 >= tokens.size()) {
			// a token is needed before the first operand and after the second operand
			return;
		}
		IToken firstOperand = tokens.get(index - 1);
		IToken secondOperand = tokens.get(secondOperandIndex);	
		
		if (firstOperand.getType() != ETokenType.IDENTIFIER || secondOperand.getType() != ETokenType.IDENTIFIER) {
		   // only comparisons of two identifiers are considered
		  return;
		}
		
		// the comparison must be a standalone condition
		ETokenType operatorBefore = tokens.get(index - 2).getType();
		// Only a comparison standing alone as a condition counts. For example, in `x.a == x.a` the
		// token before is a dot, and in `b + a == a` it is a plus, so neither is reported.
		// Objective-C message sends are bracketed, as in `[a isEqual:a]`, so `[` also qualifies
		// there.
		if (!(operatorBefore == ETokenType.LPAREN
				|| BOOLEAN_CONNECTIVES.contains(operatorBefore))
				&& !(context.getLanguage() == ELanguage.OBJECTIVE_C && operatorBefore == ETokenType.LBRACK)) {
			return;
		}
		
		// For the method-call form, this token is the call's own closing parenthesis.
		ETokenType operatorAfter = tokens.get(secondOperandIndex + 1).getType();
		if (!(operatorAfter == ETokenType.RPAREN
				|| BOOLEAN_CONNECTIVES.contains(operatorAfter))
				&& !(context.getLanguage() == ELanguage.OBJECTIVE_C && operatorAfter == ETokenType.RBRACK)) {
			return;
		} 
		
		// Operand texts are compared exactly and case-sensitively. The finding spans from the
		// first operand to the second.
		if (firstOperand.getText().equals(secondOperand.getText()) && !isRuleException(firstOperand)) {
			createFinding("`" + firstOperand.getText() + "` is compared with itself.", firstOperand,
					secondOperand);
		}
	}

	/** Returns the indices of all comparison expressions in the given tokens. */
	protected abstract List<Integer> getIndicesOfComparisonExpression(List<IToken> ownStartTokens);

	/** Returns the index of the second operand of the comparison at the given index. */
	protected abstract int getSecondOperandIndex(int index);

	/** Returns whether comparing the given operand with itself is allowed; it is not by default. */
	protected boolean isRuleException(IToken operand) {
		return false;
	}

}
