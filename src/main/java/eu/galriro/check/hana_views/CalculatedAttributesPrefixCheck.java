package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.xml.AttributeRegexCheckBase;

import java.util.regex.Pattern;

/**
 * Check if calculated attributes are properly prefixed. The correct prefix can
 * be configured using the check option {@link #prefix}.
 * 
 * <pre>
 * <calculatedAttributes>
 *   <calculatedAttribute id="attributeA" />            <- Finding if prefix equals "CA_"
 *   <calculatedAttribute id="CA_attributeB" />         <- Violation if prefix equals "AV_"
 *   <calculatedAttribute id="tmp_CA_attributeC" />     <- Violation of given prefix if prefix equals "AV_"
 * </calculatedAttributes>
 * </pre>
 * 
 * @see {@link #prefix}
 * 
 */
@Check(
        name = CalculatedAttributesPrefixCheck.CHECK_NAME,
        description = "Calculated attributes must be properly prefixed to meet the naming conventions.",
        groupName = IHanaViewCheckGroups.IDENTIFIER_PREFIX,
        languages = {
                ELanguage.HANA_VIEW })
public class CalculatedAttributesPrefixCheck extends AttributeRegexCheckBase {

    /** Name of check */
    static final String CHECK_NAME = "Prefix of calculated attributes";

    /**
     * Specifies the prefix calculated attributes are required to have.
     */
    @CheckOption(
            name = "Prefix of calculated attributes - required prefix",
            description = "Prefix required for calculated attributes.")
    private String prefix = "CA_";

    /**
     * Constructor
     */
    public CalculatedAttributesPrefixCheck() {
        // The same element names are collected by JoinOnCalculatedAttributesCheck, so both checks
        // agree on what counts as a calculated attribute; only the "id" attribute is tested.
        super(HanaViewsCheckUtil.ELEMENTS_CALCULATED_ATTRIBUTE, "id");
    }

    // The message names the configured prefix, so changing the option changes the text of every
    // finding.
    @Override
    protected String getFindingsMessage() {
        return "Calculated attribute names must start with '" + prefix
                + "'";
    }

    /** {@inheritDoc} */
    @Override
    protected Pattern getPattern() {
        // The pattern is rebuilt on each call from the current option value, so a configured
        // prefix takes effect without re-creating the check.
        return getPrefixPattern(prefix);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean showPatternInFindingsMessage() {
        // The regex is hidden because the message already names the prefix in plain form.
        return false;
    }

}
