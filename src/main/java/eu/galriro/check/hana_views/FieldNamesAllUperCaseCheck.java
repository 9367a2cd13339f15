package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Checks whether field exclusively contains upper case letters.
 * 
 * <pre>
 *  <field>           
 *    <elementProperties>
 *      <key key="id" value="FIELD" />       <- OK
 *      <key key="id" value="field" />       <- NOK
 *    </elementProperties>
 *  </field>
 * </pre>
 * 
 */
@Check(
        name = "Field names with lower case letters",
        description = "Field names must not contain lowercase characters.",
        groupName = IHanaViewCheckGroups.IDENTIFIER_FORMAT,
        languages = {ELanguage.HANA_VIEW})
public class FieldNamesAllUperCaseCheck extends FieldNamesRegexCheckBase {

    /**
     * Constructor
     */
    public FieldNamesAllUperCaseCheck() {
        // Finding on match: any single lowercase ASCII letter anywhere, e.g. "FIELDa", reports;
        // non-ASCII lowercase letters do not.
        super("Field name contains lower case letter.", ".*[a-z].*", true);
    }

}
