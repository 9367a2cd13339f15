package eu.galriro.check.framework.core.option;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/**
 * Describes an option of a check given by a field annotated with
 * {@link CheckOption}, and sets the option's value on check instances.
 *
 * @param <T>
 *            the type of the option's value (boxed for primitive fields)
 */
public class CheckOptionWrapper<T> implements ICheckOption<T> {

	/** The annotated field. */
	private final Field field;

	/** The annotation of the field. */
	private final CheckOption annotation;

	/** The type of the option's value. */
	private final Class<T> type;

	/** The default value, the value of the field in a new check instance. */
	private final T defaultValue;

	/**
	 * Constructor. The default value is read from the given check instance,
	 * which must be freshly created.
	 */
	@SuppressWarnings("unchecked")
	public CheckOptionWrapper(Field field, CheckImplementationBase prototype) throws CheckException {
		this.field = field;
		this.annotation = field.getAnnotation(CheckOption.class);
		this.type = (Class<T>) boxedType(field.getType());
		field.setAccessible(true);
		try {
			this.defaultValue = type.cast(field.get(prototype));
		} catch (IllegalAccessException e) {
			throw new CheckException("Cannot read option field " + field, e);
		}
	}

	/** Returns the boxed type for primitive types, and collection interfaces for collections. */
	private static Class<?> boxedType(Class<?> fieldType) {
		if (fieldType == boolean.class) {
			return Boolean.class;
		}
		if (fieldType == int.class) {
			return Integer.class;
		}
		if (fieldType == long.class) {
			return Long.class;
		}
		if (fieldType == double.class) {
			return Double.class;
		}
		if (List.class.isAssignableFrom(fieldType)) {
			return List.class;
		}
		if (Set.class.isAssignableFrom(fieldType)) {
			return Set.class;
		}
		return fieldType;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return annotation.name();
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return annotation.description();
	}

	/** {@inheritDoc} */
	@Override
	public Class<T> getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public T getDefaultValue() {
		return defaultValue;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMultilineText() {
		return annotation.multilineText();
	}

	/** Sets the option on the given check to the given value, which must be of the option's type. */
	public void setValue(CheckImplementationBase check, Object value) throws CheckException {
		if (value != null && !type.isInstance(value)) {
			throw new CheckException("Value " + value + " of option '" + getName() + "' is not of type "
					+ type.getSimpleName());
		}
		if (value == null && field.getType().isPrimitive()) {
			throw new CheckException("Option '" + getName() + "' must not be null");
		}
		try {
			field.set(check, value);
		} catch (IllegalAccessException e) {
			throw new CheckException("Cannot set option '" + getName() + "'", e);
		}
	}
}
