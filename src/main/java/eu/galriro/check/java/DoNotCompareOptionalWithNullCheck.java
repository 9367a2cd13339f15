/*
 * For each statement inside a method, finds the == and != operators among the statement's own
 * start tokens. For each operator it asks the type resolution whether the token on one side is a
 * variable typed Optional while the token on the other side is the null literal. Each such
 * comparison yields one finding covering both operand tokens. Type lookup is scoped to the
 * statement entity, so variables visible at that point are resolved.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check which reports occurrences of `Optional` compared to `null`. Uses the type resolution to get type
 * information of defined variables.
 */
@Check(name = "Do not compare instance of `Optional` and `null`", description = "Comparison between instances of `Optional` and `null` "
		+ "is a misuse of the standard library. Use Optional.isPresent() instead.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })

public class DoNotCompareOptionalWithNullCheck extends EntityCheckBase {

	/** Tokens for comparison operators **/
	private final static EnumSet<ETokenType> COMPARE_OPERATORS = EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ);

	@Override
	protected String getXPathSelectionString() {
		// Only statements nested in methods are selected, so field initializers outside any method
		// are never examined.
		return "//METHOD//STATEMENT";
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		List<Integer> compareIndices = TokenStreamUtils.findAll(tokens, COMPARE_OPERATORS);

		for (int compareIndex : compareIndices) {
			// The operands are just the neighbouring tokens. In "opt.get() == null" the left
			// neighbour is ")", which is not a variable name, so it is not reported.
			IToken leftOperand = tokens.get(compareIndex - 1);
			IToken rightOperand = tokens.get(compareIndex + 1);
			// Both orders are tried so that "opt == null" and "null != opt" are both caught. The
			// else-if keeps one operator from producing two findings.
			if (nullComparisonCheck(entity, leftOperand, rightOperand)) {
				createFinding(
						"Instance of Optional `" + leftOperand.getText() + "` should not be compared to `null`",
						leftOperand, rightOperand);
			} else if (nullComparisonCheck(entity, rightOperand, leftOperand)) {
				createFinding(
						"Instance of Optional `" + rightOperand.getText() + "` should not be compared to `null`",
						leftOperand, rightOperand);
			}
		}
	}

	/** Detect a comparison between an instance of `Optional` and `null` */
	private boolean nullComparisonCheck(ShallowEntity entity, IToken firstOperand, IToken secondOperand)
			throws CheckException {
		// The lookup is taken from the filtered code view and scoped to this statement, and it is
		// fetched anew on each operand check.
		ScopedTypeLookup types = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(entity);
		String firstOperandName = firstOperand.getText();
		ETokenType secondOperandType = secondOperand.getType();
		// containsVariable is tested first so that getTypeInfo is only asked about names the scope
		// knows. The type name must equal "Optional" exactly.
		if (types.containsVariable(firstOperandName)
				&& types.getTypeInfo(firstOperandName).getTypeName().equals("Optional")
				&& secondOperandType == ETokenType.NULL_LITERAL) {
			return true;
		}
		return false;
	}

}
