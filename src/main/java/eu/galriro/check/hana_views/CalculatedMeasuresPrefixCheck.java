package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.xml.AttributeRegexCheckBase;

import java.util.regex.Pattern;

/**
 * Check if calculated measures are properly prefixed. The correct prefix can be
 * configured using the check option {@link #prefix}.
 * 
 * <pre>
 * <Calculation:scenario>                     scenario level
 *   <calculatedMeasures>                     calculatedMeasures level
 *     <measure id="measureA" />              <- Finding if prefix equals "CM_"
 *     <measure id="CM_measureB" />           <- Violation if prefix equals "AV_"
 *     <measure id="tmp2_CM_measureC" />      <- Violation of given prefix if prefix equals "AV_"
 *   </calculatedMeasures>
 * </Calculation:scenario>
 * </pre>
 * 
 * @see {@link #prefix}
 * 
 */
@Check(
        name = CalculatedMeasuresPrefixCheck.CHECK_NAME,
        description = "Calculated measures must be properly prefixed to meet the naming conventions.",
        groupName = IHanaViewCheckGroups.IDENTIFIER_PREFIX,
        languages = {
                ELanguage.HANA_VIEW })
public class CalculatedMeasuresPrefixCheck extends AttributeRegexCheckBase {

    /** Name of check */
    static final String CHECK_NAME = "Prefix of calculated measures";

    /**
     * Specifies the prefix calculated measures have to fit.
     */
    @CheckOption(
            name = "Prefix of calculated measures - required prefix",
            description = "Prefix required for calculated measures.")
    private String prefix = "CM_";

    /**
     * Constructor
     */
    public CalculatedMeasuresPrefixCheck() {
        // Only "measure" elements inside "calculatedMeasures" are checked; the same element name
        // under "restrictedMeasures" belongs to RestrictedMeasuresPrefixCheck.
        super("calculatedMeasures", "measure", "id");
    }

    // The configured prefix is quoted in the text, so users see which prefix was expected, e.g.
    // 'CM_'.
    @Override
    protected String getFindingsMessage() {
        return "Calculated measure names must start with '" + prefix
                + "'";
    }

    /** {@inheritDoc} */
    @Override
    protected Pattern getPattern() {
        // The pattern is built from the option on every call, so a changed prefix is picked up
        // without other state.
        return getPrefixPattern(prefix);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean showPatternInFindingsMessage() {
        // The regex is left out because the message already states the prefix directly.
        return false;
    }

}
