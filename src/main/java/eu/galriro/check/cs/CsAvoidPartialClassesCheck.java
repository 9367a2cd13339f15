/*
 * Flags C# types declared partial, except in files whose uniform path ends in .xaml.cs.
 * processEntity screens each selected entity against the current file's path before passing it on
 * to the base class, which reports it with the fixed message.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

@Check(name = "Avoid partial classes (C#)", description = "Partial classes allow the class "
		+ "definitions to be broken up across multiple files. This is considered as a bad practice, "
		+ "because you will not be able to see the bigger picture of the class anymore and may not "
		+ "realize the side-effects you are introducing to the other partial files. "
		+ "By only viewing and working on a part of the class, you will not see all the internal "
		+ "fields that need updating, thus leading to incompatible changes and higher possibility "
		+ "of breaking code or dependencies in the rest of the class.", groupName = "Bad practice", languages = ELanguage.CS, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CsAvoidPartialClassesCheck extends EntityFindingCheckBase {

	/** File suffix of auto-generated partial classes */
	private static final String WHITELISTED_SUFFIX = ".xaml.cs";

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "Partial classes should not be used";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// The path is lowercased first, so Main.XAML.CS is skipped just as main.xaml.cs is. The
		// test depends only on the file, not on the entity, so every partial type in an excluded
		// file goes unreported.
		if (!context.getUniformPath().toLowerCase().endsWith(WHITELISTED_SUFFIX)) {
			super.processEntity(entity);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The // step matches at any depth, so partial types nested inside other types are
		// reported as well.
		return "//TYPE[modifiers('partial')]";
	}
}
