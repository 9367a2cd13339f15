/*
 * Flags event blocks whose line span exceeds a configurable limit. The XPath query selects all
 * METHOD entities, and filterEntities keeps only those whose subtype is in
 * AbapCheckUtils.EVENT_TYPES. processEntity then compares each block's end line minus its start
 * line with maxEventBlockLines.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * "No complex logic in event block" check. For every event, it is checked whether
 * the event block contains more lines of code than a specified limit. 
 */
@Check(name = "No complex logic in event block",
		description = "Complicated statement blocks should not be implemented directly in event blocks "
				+ "but in appropriate modularization units.",
		groupName = "Bad practice",
		languages = { ELanguage.ABAP },
		parameters ={ ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoComplexLogicInEventBlockCheck extends EntityCheckBase {

	/** The maximum length of an event block. */
	@CheckOption(description = "Maximum length of an event block body in number of lines " +
			"(approximates event block complexity; default: 25).",
			name = "Maximum lines in event block")
	public int maxEventBlockLines = 25;

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Event blocks are parsed as METHOD entities, so this selection still includes real
		// methods, which filterEntities removes.
		return "//METHOD";
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entities) {
		return CollectionUtils.filter(entities,
				e -> AbapCheckUtils.EVENT_TYPES.contains(e.getSubtype()));
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Unlike the macro check, nothing is subtracted here. With a start line of 10, an end line
		// of 36 gives 26, which is over the default of 25, while an end line of 35 gives exactly
		// 25 and passes.
		int length = entity.getEndLine() - entity.getStartLine();
		// The comparison is strictly greater, so a span equal to the limit is allowed.
		if (length > maxEventBlockLines) {
			createFinding("Event block is longer than " + maxEventBlockLines + " lines.", entity);
		}
	}
}
