package eu.galriro.check.framework.core.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a check as an option that can be set from the analysis
 * profile. The field's initial value is the option's default; the registry
 * describes the option by an {@link ICheckOption}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckOption {

	/** The name of the option (unique among the options of all checks). */
	String name();

	/** The description of the option. */
	String description();

	/** Whether the option's value is edited as multi-line text. */
	boolean multilineText() default false;
}
