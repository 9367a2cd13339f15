package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Filters Java fields that Lombok uses in generated code: fields annotated with
 * an accessor-generating annotation, or fields of a type annotated with one.
 */
public final class JavaLombokUnusedEntityFilter {

	/** The Lombok annotations that generate code using fields. */
	private static final Set<String> LOMBOK_ANNOTATIONS = Set.of("Getter", "Setter", "Data", "Value", "Builder",
			"SuperBuilder", "ToString", "EqualsAndHashCode", "AllArgsConstructor", "RequiredArgsConstructor",
			"NoArgsConstructor", "With", "Wither", "Delegate");

	/** Not instantiable. */
	private JavaLombokUnusedEntityFilter() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether Lombok generates code using the field. */
	public static boolean isFiltered(ShallowEntity field) {
		if (hasLombokAnnotation(field)) {
			return true;
		}
		ShallowEntity parent = field.getParent();
		return parent != null && parent.getType() == EShallowEntityType.TYPE && hasLombokAnnotation(parent);
	}

	/** Returns whether the entity has a code-generating Lombok annotation. */
	private static boolean hasLombokAnnotation(ShallowEntity entity) {
		return LanguageFeatureParser.JAVA.getAnnotations(entity).stream().anyMatch(annotation -> annotation
				.getName() != null && LOMBOK_ANNOTATIONS.contains(StringUtils.getLastPart(annotation.getName(), '.')));
	}
}
