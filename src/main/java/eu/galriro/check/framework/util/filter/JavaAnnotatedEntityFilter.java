package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Filters Java entities annotated with one of a set of annotations (given by
 * simple name; qualified annotation names match by their last part).
 */
public class JavaAnnotatedEntityFilter {

	/** The simple names of the filtering annotations. */
	private final Set<String> annotations = new HashSet<>();

	/** Adds annotations (simple names, optionally with leading {@code @}) that filter entities. */
	public void addAnnotations(Set<String> annotationNames) {
		for (String name : annotationNames) {
			annotations.add(StringUtils.stripPrefix(name.trim(), "@"));
		}
	}

	/** Returns whether the entity has one of the annotations. */
	public boolean isFiltered(ShallowEntity entity) {
		return LanguageFeatureParser.JAVA.getAnnotations(entity).stream()
				.anyMatch(annotation -> annotation.getName() != null
						&& annotations.contains(StringUtils.getLastPart(annotation.getName(), '.')));
	}
}
