package com.melnevo.index.check;

import eu.galriro.check.framework.core.option.ICheckOption;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour;
import org.solmerio.engine.index.configuration.model.NumberOptionDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.model.NumericThresholdsOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringListOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringSetOptionDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains metadata for a single {@link CheckOption} as well as provides access to its
 * {@linkplain IConfigOptionDescriptorBehaviour behaviour}.
 * 
 * @param <T>
 *            The value type of the wrapped {@link CheckOption}.
 */
public class CheckOptionDescriptor<T> implements IConfigOptionDescriptorBehaviour {

	/** The set of types for which multiline editing is not supported. */
	private static final Set<Class<?>> TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT = CollectionUtils.asHashSet(Boolean.class,
			Integer.class, Long.class, NumericThresholds.class);

	/** The value stored in this descriptor. */
	private T value = null;

	/** The options that this descriptor descripes. */
	private final ICheckOption<T> option;

	/** Constructor. */
	public CheckOptionDescriptor(ICheckOption<T> option) {
		CCSMAssert.isNotNull(option);
		this.option = option;
	}

	/** Returns the name of the option. */
	public String getName() {
		return option.getName();
	}

	/** Returns the value type of the option. */
	public Class<T> getType() {
		return option.getType();
	}

	/** Returns the simple name of the value type. */
	public String getTypeName() {
		return getType().getSimpleName();
	}

	/** Returns the stored value or the option's default if none was stored. */
	public Object retrieveValue() {
		// A stored null counts as unset, so a value can never be explicitly set to null over a
		// non-null default.
		if (getValue() == null) {
			// default is returned if the value was not explicitly set, even if
			// the default is null, making the default usage in check
			// implementations simple and readable.
			return option.getDefaultValue();
		}
		return getValue();
	}

	/** Stores the given value, cast to the option's type. */
	public void storeValue(Object value) {
		// Throws ClassCastException if the value does not match the option type; null is accepted.
		this.value = getType().cast(value);
	}

	/**
	 * Value accessor with real type.
	 */
	public T getValue() {
		return value;
	}

	/**
	 * Generates a {@link ConfigOptionDescriptorBase} which is used to store or retrieve the option value.
	 *
	 * @return {@link ConfigOptionDescriptorBase} which fits the type
	 * @throws AssertionError
	 *             if the type of this instance is unsupported.
	 */
	@SuppressWarnings("unchecked")
	public ConfigOptionDescriptorBase wrapIntoConfigOptionDescriptor() {
		Class<T> type = getType();
		// The multiline check runs before type dispatch so a misconfigured option fails regardless
		// of its type branch.
		assertValidMultilineSupportUsage(type);

		if (type == Boolean.class) {
			return new BooleanOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (type == Integer.class) {
			return new NumberOptionDescriptor<>(option.getName(), option.getDescription(), this, Integer::valueOf);
		} else if (type == Long.class) {
			return new NumberOptionDescriptor<>(option.getName(), option.getDescription(), this, Long::valueOf);
		} else if (type == String.class) {
			return new StringOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		} else if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (List.class.isAssignableFrom(type)) {
			return new StringListOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		} else if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		}
		// Reached for any type not listed above, e.g. Double or an enum.
		throw new AssertionError("Unsupported option type: " + type);
	}

	/**
	 * Checks whether multiline support is requested for an incompatible type.
	 * 
	 * @throws AssertionError
	 *             if the {@link CheckOption} for this descriptor is {@linkplain CheckOption#isMultilineText() marked}
	 *             as multiline for which the type does not support it.
	 */
	private void assertValidMultilineSupportUsage(Class<T> type) throws AssertionError {
		// Fails only when multiline is requested for a type in the excluded set; String and
		// collections may be multiline.
		CCSMAssert.isFalse(option.isMultilineText() && TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT.contains(type),
				"Multiline editing not supported for option with type " + type.getSimpleName());
	}
}
