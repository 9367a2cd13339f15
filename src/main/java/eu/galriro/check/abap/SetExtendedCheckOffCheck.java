package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * <p>
 * Check for usage of SET EXTENDED CHECK [OFF|ON] statements in order to (de-) activate the ABAP Extended
 * Program Check (EPC) within the code.
 * </p>
 * <p>
 * By default only usage of SET EXTENDED CHECK OFF is reported.
 * </p>
 */
@Check(name = "SET EXTENDED CHECK OFF must not be used",
		description = "The obsolote statement SET EXTENDED CHECK [OFF|ON] must not be used "
				+ "to deactivate the Extended Program Check for code regions. "
				+ "To ignore invalid findings, these should be put on the blacklist in Melnevo instead.",
		groupName = "Findings Suppression",
		languages = ELanguage.ABAP,
		defaultEnablement = EFindingEnablement.RED,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SetExtendedCheckOffCheck extends EntityCheckBase {

	/** The check name. */
	public static final String CHECK_NAME = "SET EXTENDED CHECK OFF must not be used";

	/** Whether SET EXTENDED CHECK ON should also be included in the finding. */
	@CheckOption(name = CHECK_NAME + " - also report SET EXTENDED CHECK ON",
			description = "If enabled, also any usage of SET EXTENDED CHECK ON is reported as finding, "
					+ "otherwise only SET EXTENDED CHECK OFF is reported.")
	private boolean includeExtendedCheckOn = false;

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The subtype 'set' also covers other SET statements, so processEntity filters them by
		// their leading tokens.
		return "//STATEMENT[subtype('set')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Filter for set extended check [on|off] statements
		List<IToken> tokens = entity.ownStartTokens();
		if (TokenStreamUtils.startsWith(tokens, ETokenType.SET, ETokenType.EXTENDED, ETokenType.CHECK)) {
			// The fourth token is read below. Matching three tokens only guarantees three, so a
			// shorter statement is rejected with a CheckException instead of failing on the index.
			if (tokens.size() < 4) {
				throw new CheckException("Incomplete SET EXETENDED CHECK [ON|OFF] statement found at " + entity
						+ ". Might be caused by a parser error.");
			}

			// Process determined set extended statement statement -> filter for on/off
			ETokenType switchValue = tokens.get(3).getType();
			// ON and OFF are tested independently. Any other fourth token yields no finding.
			if (switchValue == ETokenType.OFF) {
				createFinding("Usage of SET EXTENDED CHECK OFF", entity);
			}
			// ON is reported only when the option is enabled, which it is not by default.
			if (switchValue == ETokenType.ON && includeExtendedCheckOn) {
				createFinding("Usage of SET EXTENDED CHECK ON", entity);
			}
		}
	}
}
