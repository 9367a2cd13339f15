/*
 * Reports `switch` statements that lack a `default` case. The XPath already selects only switch
 * entities without a default child, and processEntity exempts one C++ form before creating the
 * finding.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

@Check(name = "Switch statement without default case", description = "`switch` statements should have a "
		+ "`default` case.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.XTEND, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.OBJECTIVE_C } , parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "16.4", ruleset = ERuleset.MISRA)
public class SwitchMustHaveDefaultCheck extends EntityFindingCheckBase {

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only direct children with subtype `case` are gathered, and just the first of them is
		// inspected below.
		List<ShallowEntity> cases = entity.getChildren().stream()
				.filter(entityChild -> entityChild.getSubtype().equals("case")).collect(Collectors.toList());
		// In C++, a first case label that is a plain identifier, as in `case RED:`, exempts the
		// switch. A switch with no case children still gets a finding, as does any switch in
		// another language.
		if (context.getLanguage().equals(ELanguage.CPP) && !cases.isEmpty()
				&& TokenStreamUtils.startsWith(cases.get(0).ownStartTokens(), ETokenType.CASE, ETokenType.IDENTIFIER)) {
			return;
		}
		createFinding(getFindingMessage(entity), entity);
	}

	@Override
	protected String getXPathSelectionString() {
		// `node()` tests direct children only, so a default nested deeper does not count.
		return "//*[subtype('switch') and not(node()[subtype('default')])]";
	}
	
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "`switch` statements should have a `default` case";
	}

}
