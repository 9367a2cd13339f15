package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a class extending {@link CheckImplementationBase} as a check. The
 * {@link eu.galriro.check.framework.core.registry.CheckRegistry} finds the
 * classes carrying this annotation and describes them by a {@link CheckInfo}.
 */
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Check {

	/** The name of the check, also the name of its findings. */
	String name();

	/** The description of the check (Markdown). */
	String description();

	/** The name of the group the findings of the check belong to. */
	String groupName();

	/** The name of the category the findings of the check belong to. */
	String categoryName() default CheckInfo.DEFAULT_CATEGORY_NAME;

	/** The languages the check can analyze. */
	ELanguage[] languages();

	/** The data the check needs besides the tokens (syntax tree, type resolution, ...). */
	ECheckParameter[] parameters() default {};

	/** Whether the findings of the check are shown by default and in which color. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.YELLOW;

	/** The global extraction phases whose results the check reads. */
	Class<? extends IGlobalExtractionPhase<?, ?>>[] phases() default {};
}
