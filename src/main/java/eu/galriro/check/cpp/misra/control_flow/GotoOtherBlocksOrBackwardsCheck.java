package eu.galriro.check.cpp.misra.control_flow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.CheckRulesets;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implements MISRA rules 15.2 and 15.3.
 * <ul>
 * <li> The goto statement should not jump into other blocks
 * <li> The goto statement should not jump backwards
 * </ul>
 * 
 *   <p>The goto statement shall jump to a label declared later in the
 *   function body; and the label shall be in the same or an enclosing
 *   block of the goto statement. This means, that loops can also not
 *   be implemented with goto.
 *
 */
@Check(description = "Jumping backwards with `goto` statements should be avoided; "
		+ "Goto statements should only be used to jump to labels declared in the same or an enclosing block.",
		groupName = "Correctness", name = "Allow only forward jumps", defaultEnablement = EFindingEnablement.RED,
		languages = { ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRulesets(value = {
		@CheckRuleset(ruleId = "15.2", ruleset = ERuleset.MISRA),
		@CheckRuleset(ruleId = "15.3", ruleset = ERuleset.MISRA)})
public class GotoOtherBlocksOrBackwardsCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// goto jumps are only allowed inside functions
		List<ShallowEntity> methods = select("//METHOD");

		for (ShallowEntity method : methods) {
			// Gotos and labels are selected with the descendant axis of one method, so a label in
			// another function never matches.
			List<ShallowEntity> gotos = select(method, "descendant::STATEMENT[name-matches('goto')]");

			// search the labels only once per method
			List<ShallowEntity> labels = select(method, "descendant::META[subtype('label')]");

			for(ShallowEntity gotoStatement : gotos){
				// checks the goto against the labels of the method
				checkGotoStatment(gotoStatement, labels);
			}
		}
	}

	private void checkGotoStatment(ShallowEntity gotoStatement, List<ShallowEntity> labels) throws CheckException {

		// skip the `goto` keyword and access the label names
		int indexOfLabel = TokenStreamUtils.firstTokenOfType(gotoStatement.includedTokens(), ETokenType.IDENTIFIER);
		// A goto without an identifier has no target to check, so it is reported and nothing else
		// is examined.
		if (indexOfLabel < 0) {
			createFindingOnFirstLine("Missing label at `goto`", gotoStatement);
			return;
		}

		String labelName = gotoStatement.includedTokens().get(indexOfLabel).getText();

		// find the named label
		List<ShallowEntity> foundLabels = CollectionUtils.filter(labels, label -> label.getName().equals(labelName));

		// No label of that name exists in this method.
		if (CollectionUtils.isNullOrEmpty(foundLabels)) {
			createFindingOnFirstLine("Label `" + labelName + "` should be in `goto` scope", gotoStatement);
			return;
		}

		// ensure that there is only one possible label in scope
		if (foundLabels.size() > 1) {
			createFindingOnFirstLine("Multiple `" + labelName + "` labels for goto in scope", gotoStatement);
			return;
		}

		ShallowEntity targetLabel = foundLabels.get(0);

		// check that the `goto` is jumping "forwards" in text and therefore does not create a loop
		if (gotoStatement.getStartOffset() > targetLabel.getStartOffset()) {
			createFindingOnFirstLine("`" + labelName + "` should not jump backwards", gotoStatement);
			return;
		}

		checkForJumpsIntoBlocks(gotoStatement, targetLabel, labelName);
	}

	/**
	 * Checks for jumps into blocks. This happens, if the <code>goto</code> is not nested in the label's parent.
	 */
	private void checkForJumpsIntoBlocks(ShallowEntity gotoStatement, ShallowEntity targetLabel, String labelName)
			throws CheckException {

		// The walk goes up from the goto. It succeeds once an ancestor is the label's direct
		// parent, which means the label sits in the same or an enclosing block. If the root is
		// reached without a match, the goto jumps into a block.
		ShallowEntity currentEntity = gotoStatement;

		// Traverse the shallow entity model from bottom up and look, if the goto is a
		// child of the entity that has the goto's label as child.
		// An example is: if(true) { goto TARGET; } else { TARGET => do not consider
		// the label on the other part of the if
		while (currentEntity.getParent() != null) {
			currentEntity = currentEntity.getParent();

			// found the entity that the target is (directly) attached to
			if (targetLabel.getParent() == currentEntity) {
				return;
			}
		}

		createFindingOnFirstLine("`" + labelName + "` should not jump into block", gotoStatement);
	}

}
