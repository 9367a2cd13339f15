package eu.galriro.check.java;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Checks attributes that create a logger via getLogger(X.class) and compares
 * the specified class X with the class the attribute is declared in.
 */
@Check(name = "Specify new Logger instances with current class",
		description = "The logger should be specified with the class it operates in. "
				+ "This way, the log output can be linked to said class.",
		groupName = "Bad practice",
		defaultEnablement = EFindingEnablement.YELLOW,
		languages = ELanguage.JAVA,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class LoggerWithWrongSpecifiedClassCheck extends EntityFindingCheckBase {

	/** Name of the method that creates the logger */
	private static final String GET_LOGGER = "getLogger";

	/** Keyword following the class name passed to the getLogger-method */
	private static final String CLASS_SUFFIX = "class";

	/** The finding message of this check. */
	protected static final String FINDING_MESSAGE = "Logger was specified with a different class";

	/**
	 * Returns the default finding message.
	 */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return FINDING_MESSAGE;
	}

	/**
	 * Selects only ATTRIBUTE-entities
	 */
	@Override
	protected String getXPathSelectionString() {
		return "//ATTRIBUTE";
	}

	/**
	 * Processes the attribute entity: compares the class passed to getLogger
	 * with the name of the class containing the entity
	 */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> includedTokens = entity.includedTokens();
		// The parent entity is assumed to be the declaring type, so its name is compared with the
		// logger argument.
		final String actualClassName = entity.getParent().getName();

		for (int i = 0; i < includedTokens.size(); i++) {
			// The four-token offset assumes the form getLogger ( X . class ). For example,
			// getLogger(Foo.class) has "Foo" at i+2 and "class" at i+4. The size test keeps i+4
			// within bounds.
			if (GET_LOGGER.equals(includedTokens.get(i).getText()) && 
					(includedTokens.size() > (i + 4)) &&
					(CLASS_SUFFIX.equals(includedTokens.get(i + 4).getText()))) {

				String specifiedClassName = includedTokens.get(i + 2).getText();

				// Only the simple class name is compared, so a qualified argument such as
				// a.b.Foo.class yields "a" at i+2 and is reported.
				if (!specifiedClassName.equals(actualClassName)) {
					createFinding("Logger should be specified with `" + actualClassName + "." + CLASS_SUFFIX + "`", entity);
					return; // Return so that only one finding will be reported
				}
			}
		}
	}

}
