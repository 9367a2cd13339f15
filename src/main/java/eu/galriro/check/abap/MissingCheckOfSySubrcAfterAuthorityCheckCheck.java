package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

/**
 * Check for missing check of SY-SUBRC after CALL FUNCTION 'AUTHORITY_CHECK_TCODE'
 * or AUTHORITY-CHECK statement. Both can fail but the caller has to check the
 * return value otherwise unauthorized actions can be executed.
 */
@Check(name = MissingCheckOfSySubrcAfterAuthorityCheckCheck.CHECK_NAME, description = 
		"Improper authorization: The statements `AUTHORITY-CHECK` and `CALL FUNCTION` "
		+ "'AUTHORITY_CHECK_TCODE' require an check of the return code `SY-SUBRC` to be effective. "
		+ "This check is missing and has to be added.", parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE,
		groupName = "Security", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.ABAP)
public class MissingCheckOfSySubrcAfterAuthorityCheckCheck extends MissingCheckOfSySubrcCheckBase {

	private static final String FUNCTION_AUTHORITY_CHECK = "AUTHORITY_CHECK";

	/**
	 * Logical name to associate the findings with this check in the check dropins
	 * configuration.
	 */
	/* package */ static final String CHECK_NAME = "Missing check of SY-SUBRC return code after authority check";

	@Override
	protected String getXPathSelectionString() {
		// All CALL statements are selected. isEntityToCheck narrows them to calls of
		// AUTHORITY_CHECK_TCODE or AUTHORITY_CHECK.
		return "//STATEMENT[subtype('authority-check') or subtype('call')]";
	}

	@Override
	protected boolean isEntityToCheck(ShallowEntity entity) throws CheckException {
		// AUTHORITY-CHECK statements always qualify, while calls qualify only for the two listed
		// function modules.
		if (entity.getSubtype().equals("authority-check")
				|| AbapCheckUtils.isFunctionCallOfAny(entity, "AUTHORITY_CHECK_TCODE", FUNCTION_AUTHORITY_CHECK)) {
			return true;
		}

		return false;
	}

	@Override
	protected String getFindingsMessage(ShallowEntity entity) {
		if (entity.getSubtype().equals("call")) {
			return "Improper authorization: Missing check of `SY-SUBRC` after `CALL FUNCTION` "
					+ "'AUTHORITY_CHECK_TCODE'";
		}

		return "Improper authorization: Missing check of `SY-SUBRC` after `AUTHORITY-CHECK`";
	}

}
