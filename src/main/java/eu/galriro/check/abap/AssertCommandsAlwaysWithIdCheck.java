/*
 * Flags ABAP ASSERT statements that carry no ID. The XPath selects every statement of subtype
 * assert, and each selected entity's own start tokens are searched for an ID keyword token. A
 * finding is created on the entity when none is found.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Check to detect ASSERT statements without IDs.
 *
 */
@Check(name = "Assert commands should have ID", description = "Assert should always have an ID.", groupName = "Bad practice", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AssertCommandsAlwaysWithIdCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('assert')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Any ID token among the start tokens is enough and its position is not checked. So ASSERT
		// ID zgroup CONDITION x = 1 passes, while ASSERT x = 1 is reported.
		if (!TokenStreamUtils.containsAny(tokens, ETokenType.ID)) {
			createFinding("ASSERT statement without ID", entity);
		}
	}

}
