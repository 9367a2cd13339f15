package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.regex.Pattern;

/**
 * This check will look for nonstandard characters within the repository object
 * name. Only object names matching the following pattern are allowed:
 * 
 * <pre>
 * ^[a-zA-Z_0-9]+$
 * </pre>
 */
@Check(
        name = "Object names containing special characters",
        description = "Object names must not contain special characters other than '_'.",
        groupName = IHanaViewCheckGroups.OBJECT_NAMING,
        languages = {ELanguage.HANA_VIEW})
public class ObjectNamesMustNotContainSpecialCharactersCheck
        extends CheckImplementationBase {
    /** Pattern describing available object names */
    private static final Pattern OBJECT_NAME_PATTERN = Pattern
            .compile("^[a-zA-Z_0-9]+$");

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {
        // The whole name must match, so an empty name or one with a dot or hyphen, e.g. "my-view",
        // is reported.
        String objectName = HanaViewsCheckUtil.getRepositoryObjectName(context);
        if (OBJECT_NAME_PATTERN.matcher(objectName).matches()) {
            return;
        }
        createFinding("Object name '" + objectName
                + "' contains special character.");
    }
}
