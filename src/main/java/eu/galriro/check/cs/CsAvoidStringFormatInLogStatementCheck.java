/*
 * Flags an entity whose tokens contain an interpolated string literal or a plus operator. It scans
 * the tokens of each entity that the base class passes in, from first to last.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.AvoidStringFormatInLogStatementsBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

@Check(name = "Avoid String interpolation in log statements (C#)", description = "Log statements "
		+ "should not include interpolated Strings, because they can lead to unnecessary "
		+ "background operations even for disabled log levels.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CsAvoidStringFormatInLogStatementCheck extends AvoidStringFormatInLogStatementsBase {

	/** Finding message */
	private static final String FINDING_MESSAGE = "Avoid using String interpolation in log statements";

	/** Pattern for String interpolation statements */
	private static final String STRING_INTERPOLATION_SIGN = "$\"";
	/** Escaped '$' symbol that is treated as part of the normal String */
	private static final String DOLLAR_AS_PART_OF_TEXT = "\\$\"";

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		UnmodifiableList<IToken> entityTokens = entity.includedTokens();

		for (IToken currentToken : entityTokens) {
			// Scanning stops at the first => token, and tokens after it are never checked.
			// Findings already created for earlier tokens remain.
			if (currentToken.getType() == ETokenType.DOUBLE_ARROW) {
				return;
			}

			// A token counts when its text contains $" but not \$", so a literal such as $"id {x}"
			// matches. Any + token also matches, which catches string concatenation.
			if ((currentToken.getText().contains(STRING_INTERPOLATION_SIGN)
					&& !currentToken.getText().contains(DOLLAR_AS_PART_OF_TEXT))
					|| currentToken.getType() == ETokenType.PLUS) {
				// No break follows, so one finding is created for each matching token. An entity
				// with two + tokens gets two findings on its first line.
				createFindingOnFirstLine(FINDING_MESSAGE, entity);
			}
		}
	}
}
