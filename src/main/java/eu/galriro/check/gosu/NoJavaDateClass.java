/*
 * Flags Gosu "uses" entries whose name matches java.util.Date. The base class selects entities
 * with the XPath string and attaches the fixed message returned here to each entity it reports.
 */
package eu.galriro.check.gosu;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * This check enforces the use of Gosu date methods instead of Java UTIL date
 * methods
 */
@Check(name = "Avoid the Java Date class", description = "Use Gosu DateTime object instead of Java Date as they expose the java date functions using operators like \">\" and \"<\" for simple comparisons. Gosu supports the java getTime() function \"as Number\" to give the millisecs like the getTime function.", groupName = "Bad practice", languages = ELanguage.GOSU, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoJavaDateClass extends EntityFindingCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "Use Gosu DateTime instead of the Java Date class";
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {	
		// Dots are escaped in the name pattern so that they match literal dots rather than any
		// character.
		return "//META[subtype('uses') and name-matches('java\\.util\\.Date')]";
	}
}
