package eu.galriro.check.cs;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The check based on the appearance of C# regions within the code, because they
 * can be used to minimize some code parts in the view and permit the
 * developer to focus only on a different subspace.
 */
@Check(name = "Avoid usage of C# regions", description = "The use of C# regions is discouraged as they are often used "
		+ "to cope with large structures like long files or methods by optionally hiding parts "
		+ "of them. This is often an indicator that the affected entity is too large and should "
		+ "be refactored instead.", defaultEnablement = EFindingEnablement.OFF, groupName = "Bad practice", languages = { ELanguage.CS }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidUsageOfCsRegionsCheck extends EntityCheckBase {

	/** Finding message */
	private static final String FINDING_MESSAGE = "Avoid using regions in C#";

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Every META entity is selected, not just region directives, so processEntity has to
		// filter the tokens itself.
		return "//META";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		UnmodifiableList<IToken> entityTokens = entity.includedTokens();

		// One META entity may hold several tokens; each token that is a region directive yields
		// its own finding on the entity's first line, so duplicates on the same line are possible.
		for (IToken currentToken : entityTokens) {
			// Both the token type and the text prefix are checked, so other preprocessor
			// directives such as #if or #endregion never produce a finding.
			if (currentToken.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
					&& currentToken.getText().startsWith("#region")) {
				createFindingOnFirstLine(FINDING_MESSAGE, entity);
			}
		}
	}
}
