package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Check implementation for rule {@rule-link 16.5}.
 * 
 */
@Check(name = "Switch statement should have a well-placed default label", description = "Switch statements should have a well-placed default label. Default labels are helpful to catch unexpected values or handle default actions for cases of special behaviour. By default, this check requires a default statement at the end of a switch block but optionally allows it to occur at its beginning.",

		groupName = "Readability",

		defaultEnablement = EFindingEnablement.RED,

		languages = { ELanguage.JAVA, ELanguage.CS, ELanguage.XTEND, ELanguage.CPP, ELanguage.JAVASCRIPT,
				ELanguage.OBJECTIVE_C },

		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "16.5", ruleset = ERuleset.MISRA)
public class SwitchStatementDemandsDefaultLabelWellPlacedCheck

		extends EntityCheckBase {

	/** Controls, whether to allow `default` as first label of switch statements. */
	@CheckOption(name = "Allow `default` as first label of switch statement", description = "Controls having `default` as first label of switch statement")
	private boolean allowDefaultAsFirstClauseOfSwitchStatement = false;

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

		// Only direct META children are considered, so labels nested inside blocks are not seen
		// here.
		List<ShallowEntity> labels = entity.getChildrenOfType(EShallowEntityType.META).stream()
				.filter(SwitchStatementDemandsDefaultLabelWellPlacedCheck::isLabel).collect(Collectors.toList());

		// A switch without any label produces no finding, so a missing default alone is not
		// reported.
		if (labels.isEmpty()) {
			// Nothing to do
			return;
		}

		// Check for error when `default` appears and is not last sub entity
		// (except the first one when `default` as first label is allowed).
		// Index 0 has a special meaning (it might be a default label), so the
		// loop then starts at 1
		int startIndex = 0;
		// With the option set, index 0 is skipped, so a default in first position is accepted.
		if (allowDefaultAsFirstClauseOfSwitchStatement) {
			startIndex = 1;
		}

		// The last label is never examined, so a trailing default is always accepted; with one
		// label the loop does not run.
		for (int i = startIndex; i < labels.size() - 1; i++) {
			ShallowEntity label = labels.get(i);
			if (isDefaultLabel(label)) {
				createFinding(getFindingMessage(), label.getStartLine());
			}
		}
	}

	/** Returns the message for a finding. */
	private String getFindingMessage() {
		if (allowDefaultAsFirstClauseOfSwitchStatement) {
			return "`default` should be the first or last statement within `switch`";
		}
		return "`default` should be the last statement within `switch`";
	}

	/** Returns true if the entity is a default label */
	private static boolean isDefaultLabel(ShallowEntity entity) {
		return entity.getType().equals(EShallowEntityType.META) && isDefaultLabel(entity.getSubtype());
	}

	/** Returns true if the subtype is that of a default label */
	private static boolean isDefaultLabel(String subtype) {
		return subtype.equals("default");
	}

	/** Returns true if an entity is a label */
	private static boolean isLabel(ShallowEntity entity) {
		String subtype = entity.getSubtype();
		return entity.getType().equals(EShallowEntityType.META) && (isDefaultLabel(subtype) || subtype.equals("case"));
	}
}
