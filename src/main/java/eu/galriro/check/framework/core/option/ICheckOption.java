package eu.galriro.check.framework.core.option;

/**
 * Describes an option of a check: its name, description, type and default.
 *
 * @param <T>
 *            the type of the option's value
 */
public interface ICheckOption<T> {

	/** Returns the name of the option. */
	String getName();

	/** Returns the description of the option. */
	String getDescription();

	/** Returns the type of the option's value (boxed for primitives). */
	Class<T> getType();

	/** Returns the default value of the option. */
	T getDefaultValue();

	/** Returns whether the option's value is edited as multi-line text. */
	boolean isMultilineText();
}
