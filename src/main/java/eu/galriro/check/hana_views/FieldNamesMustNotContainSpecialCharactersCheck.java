package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.xml.AttributeRegexCheckBase;

import java.util.regex.Pattern;

/**
 * Checks that field names only consist of allowed identifier characters. By
 * default the following identifiers are allowed:
 * 
 * <pre>
 * ^[a-zA-Z_0-9]+$
 * </pre>
 * 
 * The allowed identifiers can be configured using
 * {@link #allowedIdentifierRegex}.
 */
@Check(
        name = "Field names containing special characters",
        description = "According to SAP HANA Reference, field names must not contain special characters other than '_'.",
        groupName = IHanaViewCheckGroups.IDENTIFIER_FORMAT,
        languages = {ELanguage.HANA_VIEW})
public class FieldNamesMustNotContainSpecialCharactersCheck
        extends AttributeRegexCheckBase {

    /**
     * Option describing the allowed identifier names as a regular expression.
     */
    @CheckOption(
            name = "Regex describing allowed identifier names (expert option)",
            description = "SAP HANA reference uses '^[a-zA-Z_0-9]+$' as allowed identifiers. "
                    + "This option can be used to provide a custom specification.")
    String allowedIdentifierRegex = "^[a-zA-Z_0-9]+$";

    /** Constructor */
    public FieldNamesMustNotContainSpecialCharactersCheck() {
        // The third argument is false, so a finding is raised when the id does NOT match the
        // allowed regex, the opposite of the field-name subclasses of FieldNamesRegexCheckBase.
        // Hidden fields are not skipped here.
        super(HanaViewsCheckUtil.FIELD_ELEMENTS, "id", false);
    }

    @Override
    protected String getFindingsMessage() {
        // The message does not show the offending name or the regex.
        return "Field name contains special character.";
    }

    @Override
    protected Pattern getPattern() {
        // Compiled on each call from the option; an invalid custom regex throws
        // PatternSyntaxException at check time.
        return Pattern.compile(allowedIdentifierRegex);
    }
}
