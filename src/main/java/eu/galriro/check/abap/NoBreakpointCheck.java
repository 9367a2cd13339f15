package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * This {@link NoBreakpointCheck} checks for the weak shallow entity subtypes (break-point or break).
 * It checks if TokentType is an ID because than you have a break like this (break-point id name)
 */
@Check(
		name = "No static breakpoints in code",
		description = "Coded breakpoints should not be used.",
		groupName = "Bad practice",
		languages = { ELanguage.ABAP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoBreakpointCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('break-point') or subtype('break')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Statements with fewer than two start tokens get no finding, and tokens.get(1) below
		// cannot fail.
		if(tokens.size() < 2) {
			return;
		}
		IToken potentialIdToken = tokens.get(1); // the second token because the first is the break-point token

		// Only a second token of type ID is exempt, which is the form with a breakpoint ID. Any
		// other second token yields a finding.
		if (!potentialIdToken.getType().equals(ETokenType.ID)) {
			createFinding("Coded breakpoints should not be used", entity);
		}
	}

}
