/*
 * Visits every type, method and field entity and reports each one annotated with `Deprecated`. The
 * message names the entity's kind and its name.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;

/**
 * This check will report each type, method and field annotated with {@code @Deprecated}.
 */
@Check(name = "Avoid leaving deprecated classes / methods / fields", description = "By definition, "
		+ "classes / methods / fields marked with `@Deprecated` should be removed, at least in the near future.", 
	groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class DeprecatedAnnotationCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The union of the three selections lets one check cover types, methods and fields, and
		// only these kinds reach processEntity.
		return "//TYPE | //METHOD | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// The annotated predicate is built on each call and applied to the entity being processed.
		if (EntitySelectionPredicates.annotated("Deprecated").test(entity)) {
			// "Field" is the default because, after selection, anything that is not a TYPE or a
			// METHOD is an ATTRIBUTE.
			String entityType = "Field";
			if (entity.getType() == EShallowEntityType.TYPE) {
				entityType = "Type";
			} else if (entity.getType() == EShallowEntityType.METHOD) {
				entityType = "Method";
			}
			// E.g. "Method `foo` is marked as `@Deprecated`".
			String message = entityType + " `" + entity.getName() + "` is marked as `@Deprecated`";
			createFinding(message, entity);
		}
	}

}
