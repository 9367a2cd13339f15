/*
 * For each switch, walks the whole switch subtree with a fresh `WellFormedCheckVisitor`, a state
 * automaton driven by labels, plain statements and exit statements. After traversal, the switch
 * passes only if the automaton rests in one of its exit states. Otherwise one finding is created
 * with the visitor's message at the entity it last recorded.
 */
package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Check implementation for rule {@rule-link 16.1}.
 * 
 */
@Check(name = "Switch statements should not contain unexpected constructs",

		description = "Switch statements should not contain unusual constructs, "
				+ "such as `case` statements in sub-conditions or `default` clauses before `case` clauses.",

		groupName = "Bad practice",

		defaultEnablement = EFindingEnablement.YELLOW,

		languages = ELanguage.CPP,

		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "16.1", ruleset = ERuleset.MISRA)
public class SwitchStatementIsWellFormedCheck

		extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//*[subtype('switch')]";
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// A new visitor is needed for every switch because it keeps automaton state and an error
		// message across visits.
		WellFormedCheckVisitor visitor = new WellFormedCheckVisitor();
		entity.traverse(visitor);

		// A walk that ends in a non-exit state without a transition error keeps the default
		// "`switch` statement is incomplete" message.
		if (!visitor.isInExitState()) {
			// Once in the error state, the visitor stops updating its current entity, so the
			// finding lands on the entity that triggered the error.
			createFinding(visitor.getErrorMessage(), visitor.getCurrentEntity());
		}
	}
}
