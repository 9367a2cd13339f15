package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckGroupNames;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.regex.Pattern;

/**
 * Reports imports of classes of the package {@code java.lang} (which is
 * imported implicitly); static imports and imports from subpackages such as
 * {@code java.lang.reflect} are necessary and not reported.
 */
@Check(name = "Unnecessary import of java.lang", description = JavaLangImportCheck.DESCRIPTION, groupName = CheckGroupNames.BAD_PRACTICE, defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JavaLangImportCheck extends EntityCheckBase {

	/** The description. */
	static final String DESCRIPTION = "The classes of the package `java.lang` are imported implicitly. Importing them "
			+ "explicitly (e.g. `import java.lang.String;` or `import java.lang.*;`) is unnecessary.";

	/** Matches names of classes of java.lang (and the wildcard import of java.lang). */
	private static final Pattern JAVA_LANG_CLASS = Pattern.compile("java\\.lang\\.(\\*|[A-Z]\\w*)");

	@Override
	protected String getXPathSelectionString() {
		return "//META[subtype('import')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		String name = entity.getName();
		if (name != null && JAVA_LANG_CLASS.matcher(name.replace(" ", "")).matches()) {
			createFinding("Unnecessary import of `" + name + "`: classes of `java.lang` are imported implicitly",
					entity);
		}
	}
}
