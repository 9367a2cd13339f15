package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Do not implement non-inline methods within header files.
 */
@Check(name = "Methods should not be defined in a header file", description = "Do not put method definitions inside the class declaration, except for inline or template functions.", // 
        groupName = "Bad practice", //
        defaultEnablement = EFindingEnablement.YELLOW, //
        languages = { ELanguage.CPP }, //
        parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MethodDefinitionInHeaderCheck extends HeaderFileCheckBase {

	/** check for template */
	private static final String IS_NOT_TEMPLATE = "not(preceding-sibling::*[1][subtype('template')])";

	/** check for inline function declaration/definition */
	private static final String IS_NOT_INLINE = "not(anytoken('" + ETokenType.INLINE.name() + "'))";

	/** check if type definition is a 'function' */
	private static final String IS_FUNCTION = "subtype('function')";

	/** One part to find wrong method definitions. */
	private static final String WRONG_TYPE_FUNCTION = "//TYPE[" //
			+ IS_NOT_TEMPLATE + "]/METHOD[" //
			+ IS_FUNCTION + " and " //
			+ IS_NOT_TEMPLATE + " and "//
			+ IS_NOT_INLINE + "]";

	/** Another part to find wrong method definitions. */
	private static final String WRONG_FUNCTION = "./METHOD[" //
			+ IS_FUNCTION + " and " //
			+ IS_NOT_TEMPLATE + " and " //
			+ IS_NOT_INLINE + "]";



	// Findings are computed on the filtered, preprocessed code view, so macro-expanded and
	// filtered tokens decide whether a method counts as defined in the header.
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}



	@Override
	public void executeHeaderCheck() throws CheckException {
		// The union joins two selections. The first finds function definitions inside non-template
		// types that are neither templates nor inline. The second finds such function definitions
		// directly under the current context node. An entity matched by both appears once, so it
		// yields a single finding.
		for (ShallowEntity entity : select(WRONG_TYPE_FUNCTION + "|" + WRONG_FUNCTION)) {
			// The finding is attached to the whole method entity, so its location spans the full
			// definition, not just the name.
			createFinding("`" + entity.getName() + "` should not be defined in the header", entity);
		}
	}
}
