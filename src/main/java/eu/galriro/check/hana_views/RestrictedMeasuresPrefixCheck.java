package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.xml.AttributeRegexCheckBase;

import java.util.regex.Pattern;

/**
 * Checks if restricted measure names start with a specific prefix. The prefix
 * can be configured using the check option {@link #prefix}.
 * 
 * <pre>
 * <Calculation:scenario>                         scenario level
 *   <restrictedMeasures>                         restrictedMeasures level
 *    <measure id="measureA" />                     <- Finding if prefix is "RM_"
 *    <measure id="RM_measureB" />                  <- Violation if prefix is "AV_"
 *    <measure id="xyz_RM_measureC" />              <- Violation of used  prefix if prefix is "AV_"
 *  </restrictedMeasures>
 * </Calculation:scenario>
 * </pre>
 * 
 * @see {@link #prefix}
 * 
 */
@Check(
        name = RestrictedMeasuresPrefixCheck.CHECK_NAME,
        description = "Restricted measures must be properly prefixed to meet the naming conventions.",
        groupName = IHanaViewCheckGroups.IDENTIFIER_PREFIX,
        languages = {
                ELanguage.HANA_VIEW })
public class RestrictedMeasuresPrefixCheck extends AttributeRegexCheckBase {

    /** Name of check */
    static final String CHECK_NAME = "Prefix for restricted measures";

    /**
     * Specifies the prefix restricted measures have to match.
     */
    @CheckOption(
            name = "Prefix for restricted measures - required prefix",
            description = "Prefix required for restricted measures.")
    private String prefix = "RM_";

    /**
     * Constructor
     */
    public RestrictedMeasuresPrefixCheck() {
        // Only "measure" elements inside "restrictedMeasures" are checked; the same element under
        // "calculatedMeasures" belongs to CalculatedMeasuresPrefixCheck.
        super("restrictedMeasures", "measure", "id");
    }

    // The configured prefix is quoted so the expected form appears in each finding.
    @Override
    protected String getFindingsMessage() {
        return "Restricted measure names must start with '" + prefix
                + "'";
    }

    /** {@inheritDoc} */
    @Override
    protected Pattern getPattern() {
        // Built from the current option value on every call.
        return getPrefixPattern(prefix);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean showPatternInFindingsMessage() {
        // The regex is hidden since the message already names the prefix.
        return false;
    }

}
