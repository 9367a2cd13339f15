/*
 * Finds every `case` and `default` label anywhere in the code and reports those whose direct
 * parent entity is not a switch. An example is a `case` nested inside an `if` block within the
 * switch body. For a `case` label, the message also includes the label's name. The finding is
 * placed on the label's start line.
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
 * Check implementation for rule {@rule-link 16.2}.
 * 
 */

@Check(name = "Switch clauses have to be directly enclosed by a body of switch statement", description = SwitchClausesAreInSwitchStatementBodyCheck.DESCRIPTION,

		groupName = "Bad practice",

		defaultEnablement = EFindingEnablement.RED,

		languages = ELanguage.CPP,

		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "16.2", ruleset = ERuleset.MISRA)
public class SwitchClausesAreInSwitchStatementBodyCheck

		extends EntityCheckBase {

	/** The description of the checker. */
	protected static final String DESCRIPTION = "Switch clauses have to be directly enclosed by a body of switch statement."
			+ "\r\n\r\n"
			+ "Negative Example:\r\n"
			+ "```c\r\n"
			+ "void foo() {\r\n"
			+ "switch(x)\r\n"
			+ "{\r\n"
			+ "\tcase 1:\r\n"
			+ "\t\tif(flag)\r\n"
			+ "\t\t{\r\n"
			+ "\tcase 2: //enclosed by if statement\r\n"
			+ "\t\tx=1;\r\n"
			+ "\t\t}\r\n"
			+ "\t\tbreak;\r\n"
			+ "\tdefault:\r\n"
			+ "\t\tbreak;\r\n"
			+ "}\r\n"
			+ "}\r\n"
			+ "```";

	/** The xPath entity used in check. */
	static final String CASE_AND_DEFAULT_ENTITY_XPATH = "//META[subtype('case')] | //META[subtype('default')]";

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Union of two XPath paths, so both `case` and `default` META entities are selected.
		return CASE_AND_DEFAULT_ENTITY_XPATH;
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only the immediate parent is tested. A label inside a nested block is reported even
		// though a switch encloses it further up.
		if (!entity.getParent().getSubtype().equals("switch")) {
			String inferredInformation = entity.getSubtype();

			if (inferredInformation.equals("case")) {
				// Appending the name distinguishes which `case` label is misplaced; `default`
				// labels carry no name in the message.
				inferredInformation += " " + entity.getName();
			}

			// Uses the label's start line rather than the entity, so the finding points at one
			// line.
			createFinding("`" + inferredInformation + "` is not directly enclosed by `switch`", entity.getStartLine());

		}
	}
}
