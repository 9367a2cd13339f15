/*
 * Flags C# `==` and `!=` comparisons in which one operand is written as `Single.NaN` or
 * `Double.NaN`. The base class hands `processTokens` the tokens of each statement and attribute
 * picked by the XPath. For each equality operator, the three-token sequence that ends just before
 * the operator is tried first, then the one that starts just after it. `checkIndexForNaN` reports
 * a match at the first token of that sequence. This gives at most one finding per operator.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityTokenCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check "Test for NaN correctly" for C#.
 * 
 */
@Check(name = "Test for NaN correctly", description = TestForNaNCorrectlyCheck.DESCRIPTION, defaultEnablement = EFindingEnablement.RED, groupName = "Correctness", languages = {
		ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class TestForNaNCorrectlyCheck extends EntityTokenCheckBase {

	/**
	 * Short description of this check.
	 */
	protected static final String DESCRIPTION = "Use `IsNaN` to determine whether a value is not a number. "
			+ "It is not possible to determine whether a value is not a number by comparing it to another value. "
			+ "For example, `Double.NaN` is not even equal to itself.`";

	/** ={@value} */
	private static final int LEFT_OPERAND_OFFSET = -3;

	/** ={@value} */
	private static final int RIGHT_OPERAND_OFFSET = 1;

	/** Token text sequences that denote NaN. */
	@SuppressWarnings("unchecked")
	private static final Set<String[]> NAN_SEQUENCES = CollectionUtils.asHashSet(new String[] { "Single", ".", "NaN" },
			new String[] { "Double", ".", "NaN" });

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		List<Integer> operatorIndices = TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ));

		for (Integer operatorIndex : operatorIndices) {

			// A left operand of three tokens ends right before the operator. In `[Double, ., NaN,
			// ==, x]` the operator is at 3, so the sequence starts at 0. A parenthesised operand
			// such as `(Double.NaN) == x` is not matched this way.
			int leftOperandIndex = operatorIndex + LEFT_OPERAND_OFFSET;
			// The `>= 0` guard skips operators among the first three tokens, where the offset
			// would go negative. `continue` keeps `Double.NaN == Double.NaN` to a single finding.
			if (leftOperandIndex >= 0 && checkIndexForNaN(tokens, leftOperandIndex)) {
				continue;
			}

			// In `[x, ==, Double, ., NaN]` the operator is at 1, so the right operand starts at 2.
			int rightOperandIndex = operatorIndex + RIGHT_OPERAND_OFFSET;
			// This guard skips an operator that is the last token, where no right operand follows.
			if (rightOperandIndex < tokens.size()) {
				checkIndexForNaN(tokens, rightOperandIndex);
			}

		}
	}

	/**
	 * @param tokens
	 *            The token filestream.
	 * @param index
	 *            The index of the token that is checked for NaN.
	 */
	private boolean checkIndexForNaN(List<IToken> tokens, int index) throws CheckException {

		// The two sequences differ in their first text, so at most one can match at a given index,
		// and the set's iteration order does not matter.
		for (String[] nanSequence : NAN_SEQUENCES) {
			if (TokenStreamTextUtils.hasSequence(tokens, index, nanSequence)) {
				// Joining with an empty separator gives the source spelling, for example
				// `Double.NaN`.
				createFinding("Value should not be tested against `" + StringUtils.concat(nanSequence, "") + "`",
						tokens.get(index));
				return true;
			}
		}
		// Returning false tells `processTokens` to go on and try the right operand.
		return false;
	}
}
