package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * "No complex logic in macro" check. For every macro, it is checked whether
 * the macro contains more lines of code than a specified limit. 
 */
@Check(name = "No complex logic in macro",
		description = "A macro should not contain complex logic.",
		groupName = "Bad practice",
		languages = { ELanguage.ABAP },
		parameters ={ ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoComplexLogicInMacroCheck extends EntityCheckBase {

	/** The maximum length of a macro. */
	@CheckOption(description = "Maximum length of a macro body in number of lines "
			+ "(approximates macro complexity; default: 25).",
			name = "Maximum macro lines")
	public int maxMacroLines = 25;

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//META[subtype('macro')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Counts the lines between the start and end line of the macro,
		// excluding both of them.
		int length = entity.getEndLine() - entity.getStartLine() - 1;
		// Example: a macro from line 10 to line 36 has 25 body lines, which equals the default and
		// gives no finding. Ending at line 37 gives 26 lines and a finding.
		if (length > maxMacroLines) {
			createFinding("Macro is longer than " + maxMacroLines + " lines.", entity);
		}
	}
}
