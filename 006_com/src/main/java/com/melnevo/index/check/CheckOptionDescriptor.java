/*
 * Pairs a check option with a value that stays null until storeValue sets it, so retrieveValue
 * falls back to the option's default while unset. wrapIntoConfigOptionDescriptor picks a
 * configuration descriptor class by the option's Java type and hands this object to it as the
 * behaviour. Before choosing, it asserts that the multiline flag is not set on a boolean, number
 * or thresholds option.
 */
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

/** Holds a {@link ICheckOption} together with its current value. */
public class CheckOptionDescriptor<T> implements IConfigOptionDescriptorBehaviour {

	/**
	 * String, List and Set are absent here, so only those option types may carry the multiline
	 * flag.
	 */
	private static final Set<Class<?>> TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT = CollectionUtils
			.asHashSet(Boolean.class, Integer.class, Long.class, NumericThresholds.class);

	private final ICheckOption<T> option;
	/**
	 * Null means no explicit value; getValue exposes that raw null while retrieveValue substitutes
	 * the default.
	 */
	private T value = null;

	public CheckOptionDescriptor(ICheckOption<T> option) {
		CCSMAssert.isNotNull(option);
		this.option = option;
	}

	@Override
	public String getName() {
		return option.getName();
	}

	@Override
	public Class<T> getType() {
		return option.getType();
	}

	@Override
	public String getTypeName() {
		return getType().getSimpleName();
	}

	@Override
	public Object retrieveValue() {
		// Example: an unset option with default 10 yields 10; after storeValue(20) it yields 20.
		if (getValue() == null) {
			return option.getDefaultValue();
		}
		return getValue();
	}

	@Override
	public void storeValue(Object value) {
		// A value of another type throws ClassCastException; null passes the cast and returns the
		// option to its default.
		this.value = getType().cast(value);
	}

	/** Returns the current value of the option. */
	public T getValue() {
		return value;
	}

	/**
	 * Creates a {@link ConfigOptionDescriptorBase} wrapping this descriptor,
	 * depending on the type of the option.
	 */
	public ConfigOptionDescriptorBase wrapIntoConfigOptionDescriptor() {
		Class<T> type = getType();

		// Runs before the type dispatch, so a Boolean option flagged multiline fails here instead
		// of being wrapped.
		assertValidMultilineSupportUsage(type);

		// Exact class equality; Integer and Long differ only in the parser passed to
		// NumberOptionDescriptor.
		if (type == Boolean.class) {
			return new BooleanOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (type == Integer.class) {
			return new NumberOptionDescriptor(option.getName(), option.getDescription(), this, Integer::valueOf);
		} else if (type == Long.class) {
			return new NumberOptionDescriptor(option.getName(), option.getDescription(), this, Long::valueOf);
		} else if (type == String.class) {
			return new StringOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(), this);
		} else if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (List.class.isAssignableFrom(type)) {
			return new StringListOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		} else if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		}
		// Reached for any type not matched above, for example Double.
		throw new AssertionError("Unsupported option type: " + type);
	}

	private void assertValidMultilineSupportUsage(Class<T> type) throws AssertionError {
		CCSMAssert.isFalse(option.isMultilineText() && TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT.contains(type),
				"Multiline editing not supported for option with type " + type.getSimpleName());
	}

}
