/*
 * Counts how many distinct clauses a switch has by counting runs of consecutive `case`/`default`
 * labels among its direct children. A switch with fewer than two runs has a single execution path
 * and gets a finding. For example, [case 1, case 2, x = 1, break] counts 1 and is reported, while
 * [case 1, s, default, s] counts 2.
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
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

/**
 * Check implementation for rule {@rule-link 16.6}.
 * 
 */
@Check(name = "Switch statement with single possible execution path", description = SwitchClauseNumberCheck.CHECK_DESCRIPTION,

		groupName = "Bad practice",

		defaultEnablement = EFindingEnablement.YELLOW,

		languages = ELanguage.CPP,

		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "16.6", ruleset = ERuleset.MISRA)
public class SwitchClauseNumberCheck extends EntityCheckBase {

	static final String CHECK_DESCRIPTION = "Switch statements that only have one execution path (e.g. a single `case` statement) are confusing, as they can be replaced with a simple `if`-statement instead.";

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Matches any entity whose subtype is "switch", whatever its entity type.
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
		int validCases = 0;
		boolean previousWasCase = false;
		for (ShallowEntity shallowEntity : entity.getChildren()) {
			boolean isCaseOrDefault = CppLanguageFeatureParser.isCaseOrDefault(shallowEntity);

			// Only the first label of a run increments the count; labels directly after another
			// label share its clause.
			if (!previousWasCase && isCaseOrDefault) {
				++validCases;
			}

			// A non-label child resets this, so the next label starts a new run.
			previousWasCase = isCaseOrDefault;
		}

		// A switch with no labels at all counts 0 and is reported too.
		if (validCases < 2) {
			createFinding("`switch` has only one possible execution path", entity);
		}

	}

}
