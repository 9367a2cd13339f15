package eu.galriro.check.gosu;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * This check ensures that public variables are NOT used in Gosu classes
 * 
 * @check.description
 * @check.part Avoid the usage of public variables. Instead, change public variables to properties, in order to provide an interface to other code that is separated from the implementation.
 * 
 * ### Instead of:
 * ``` java 
 * class Test {
 * 	public var FirstName : String
 * ...
 * ``` 
 * ### Do this:
 * ``` java 
 * class Test {
 * 	public var _firstName : String as FirstName
 * ...
 * ``` 
 */
@Check(name = "Avoid public variables", description = NoPublicVariables.DESCRIPTION, groupName = "Bad practice", languages = ELanguage.GOSU, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoPublicVariables extends EntityFindingCheckBase {

	/** The description of this check, written in markdown. */
	public static final String DESCRIPTION = "Avoid the usage of public variables. Instead, change public variables to properties, in order to provide an interface to other code that is separated from the implementation.\n"
			+ "\n" 
			+ "Instead of:\n"
			+ "``` java \n"
			+ "class Test {\n"
			+ "\tpublic var FirstName : String\n"
			+ "...\n"
			+ "``` \n"
			+ "Do this:\n"
			+ "``` java \n"
			+ "class Test {\n"
			+ "\tpublic var _firstName : String as FirstName\n"
			+ "...\n"
			+ "``` \n";

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The entity name is the variable's name.
		return "`" + entity.getName() + "` should not be public. Expose it as a property instead";
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {	
		// Matches only attributes whose tokens contain the sequence public, var, name. Attributes
		// without an explicit public modifier are not selected.
		return "//ATTRIBUTE[token-sequence('PUBLIC', 'VAR', 'IDENTIFIER')]";
	}
}
