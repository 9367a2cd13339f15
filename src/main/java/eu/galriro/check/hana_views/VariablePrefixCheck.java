package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * <p>
 * Checks if variable identifiers which are not input parameters start with a
 * required prefix. The prefix can be configured using the check option
 * {@link #variablePrefix}.
 * </p>
 * 
 * <pre>
 * <logicalModel>
 *   <variables>
 *     <variable kind="variable">
 *       <variableProperties id="VariableA" /> <- Finding if prefix equals "V_"
 *     </variable>
 *   </variables>
 * </logicalModel>
 * </pre>
 * 
 * 
 * @see {@link #variablePrefix}
 * 
 */
@Check(
        name = VariablePrefixCheck.CHECK_NAME,
        description = "Variables must be properly prefixed to meet the naming conventions.",
        groupName = IHanaViewCheckGroups.IDENTIFIER_PREFIX,
        languages = {
                ELanguage.HANA_VIEW })
public class VariablePrefixCheck extends VariableNamingCheckBase {

    /** Name of check */
    static final String CHECK_NAME = "Prefix of variables (non-inputs)";

    /**
     * Specifies the prefix variables have to match.
     */
    @CheckOption(
            name = "Prefix of variables (non-inputs) - required prefix",
            description = "Prefix required for variables which are not input paramters.")
    private String variablePrefix = "V_";

    // Only non-parameter variables are checked; parameters belong to InputParameterPrefixCheck.
    @Override
    protected boolean isFinding(String id, boolean isParameter) {
        // Case-sensitive prefix test; an empty configured prefix never reports.
        return !isParameter && !id.startsWith(variablePrefix);
    }

    @Override
    protected String getFindingMessage() {
        return "Variable names must start with '" + variablePrefix + "'";
    }

}
