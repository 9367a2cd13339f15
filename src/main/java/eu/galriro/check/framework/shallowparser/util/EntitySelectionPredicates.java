package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.function.Predicate;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Predicates for selecting shallow entities. */
public final class EntitySelectionPredicates {

	/** Not instantiable. */
	private EntitySelectionPredicates() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a predicate for entities annotated with the annotation of the given
	 * simple name (qualified names match by their last part).
	 */
	public static Predicate<ShallowEntity> annotated(String annotationName) {
		return entity -> LanguageFeatureParser.JAVA.getAnnotations(entity).stream()
				.anyMatch(annotation -> annotation.getName() != null
						&& StringUtils.getLastPart(annotation.getName(), '.').equals(annotationName));
	}
}
