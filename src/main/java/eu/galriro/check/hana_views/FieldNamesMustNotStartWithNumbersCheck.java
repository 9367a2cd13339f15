package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Checks whether field names start with a number.
 * 
 * <pre>
 *  <field>             
 *    <elementProperties>
 *      <key key="id" value="0Field" />   <- NOK
 *      <key key="id" value="Field0" />   <- OK
 *    </elementProperties>
 *  </field>
 * </pre>
 * 
 */
@Check(
        name = "Field names starting with a number",
        description = "Field names must not start with a number.",
        groupName = IHanaViewCheckGroups.IDENTIFIER_FORMAT,
        languages = {ELanguage.HANA_VIEW})
public class FieldNamesMustNotStartWithNumbersCheck
        extends FieldNamesRegexCheckBase {

    /** Constructor */
    public FieldNamesMustNotStartWithNumbersCheck() {
        // Finding on match: only ASCII digits 0-9 as the first character count, so "0Field"
        // reports and "Field0" does not.
        super("Field name starts with a number.", "^[0-9].*", true);
    }
}
