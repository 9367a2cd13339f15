package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * <p>
 * Checks if input parameters start with a required prefix. The prefix can be
 * configured using the check option {@link #parameterPrefix}.
 * </p>
 * 
 * <pre>
 * <logicalModel>
 *   <variables>
 *     <variable kind="parameter">
 *       <variableProperties id="InputParamA" /> <- Finding if prefix equals "IP_"
 *     </variable>
 *   </variables>
 * </logicalModel>
 * </pre>
 * 
 * 
 * @see {@link #parameterPrefix}
 * 
 */
@Check(
		name = InputParameterPrefixCheck.CHECK_NAME,
		description = "Input paramters must be properly prefixed to meet the naming conventions.",
		groupName = IHanaViewCheckGroups.IDENTIFIER_PREFIX,
		languages = { ELanguage.HANA_VIEW })
public class InputParameterPrefixCheck extends VariableNamingCheckBase {

	/** Name of check */
	static final String CHECK_NAME = "Prefix of input parameters";

	/**
	 * Specifies the prefix input parameters have to match.
	 */
	@CheckOption(
			name = "Prefix of input parameters - required prefix",
			description = "Prefix required for input parameters.")
	private String parameterPrefix = "IP_";

	/** {@inheritDoc} */
	@Override
	protected boolean isFinding(String id, boolean isParameter) {
		// Only parameters are checked here; non-parameter variables belong to VariablePrefixCheck.
		// The prefix test is case-sensitive and an empty prefix never reports.
		return isParameter && !id.startsWith(parameterPrefix);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage() {
		// The message includes the configured prefix so the expected form is visible.
		return "Input parameter names must start with '" + parameterPrefix + "'";
	}

}
