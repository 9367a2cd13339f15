package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/** The descriptor for an option. */
public final class OptionDescriptor {

	/** Name of the option */
	@JsonProperty("name")
	private final String name;

	/** Description of the option */
	@JsonProperty("description")
	private final String description;

	/** The parameters of the described option */
	@JsonProperty("parameterDescriptions")
	private final List<OptionParameterDescriptor> parameterDescriptions = new ArrayList<>();

	/** Class of the option */
	private final Class<? extends IOption> optionClass;

	/** If true, the option may be stored multiple times (with different selector values) */
	@JsonProperty("multiple")
	private final boolean multiple;

	/** If true, the option should be hidden from end-users. */
	@JsonProperty("hidden")
	private final boolean hidden;

	/** Creates a new option descriptor */
	public OptionDescriptor(String name, String description, Class<? extends IOption> optionClass, boolean multiple,
			boolean hidden) {
		// All fields must be assigned before the check below, which reads optionClass.
		this.name = name;
		this.description = description;
		this.optionClass = optionClass;
		this.multiple = multiple;
		this.hidden = hidden;

		// Fails fast at registration, so an option class lacking a no-arg constructor or a valid
		// field type never reaches createDefaultValue.
		checkIOptionConstraintsAndFillParameterDescriptions();
	}

	/** Checks constraints of {@link IOption}s */
	private void checkIOptionConstraintsAndFillParameterDescriptions() {

		// The generic bound does not stop a raw or null class, so this is checked at runtime.
		CCSMAssert.isTrue(optionClass != null && IOption.class.isAssignableFrom(optionClass),
				"Must provide implementation of IOption: " + optionClass);

		try {
			// getConstructor only finds public constructors, and
			// OptionRegistryBase.createDefaultValue calls exactly this one.
			optionClass.getConstructor();
		} catch (NoSuchMethodException e) {
			CCSMAssert.fail("Public parameter-less constructor is missing: " + optionClass);
		} catch (SecurityException e) {
			CCSMAssert.fail("Public parameter-less constructor is not accessible: " + optionClass);
		}

		// Each field's type and annotations are validated here, so a bad field fails at
		// registration rather than on first use.
		for (Field field : getOptionFields(optionClass)) {
			parameterDescriptions.add(new OptionParameterDescriptor(field));
		}

	}

	/**
	 * Returns all fields of the given class which are considered {@link IOption} fields, e.g. which are not
	 * transient or static.
	 */
	/* package */static List<Field> getOptionFields(Class<? extends IOption> optionClass) {
		List<Field> result = new ArrayList<>();
		for (Field field : ReflectionUtils.getAllFields(optionClass)) {
			if (!isIgnoredOptionField(field)) {
				result.add(field);
			}
		}
		return result;
	}

	/** Checks if the given field should be ignored for {@link IOption}s */
	private static boolean isIgnoredOptionField(Field field) {
		// Constants such as serialVersionUID and OPTION_NAME are static and so are never treated
		// as parameters. Transient fields are skipped too.
		return Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers());
	}

	/** Returns the name of the option */
	public String getName() {
		return name;
	}

	/** Returns the description {@link #description} */
	public String getDescription() {
		return description;
	}

	/** Returns the parameter descriptions */
	public UnmodifiableList<OptionParameterDescriptor> getParameterDescriptions() {
		// Callers get a read-only view and cannot alter the descriptor's list.
		return CollectionUtils.asUnmodifiable(parameterDescriptions);
	}

	/** Returns {@link #optionClass} */
	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	/** Returns the multiple */
	public boolean isMultiple() {
		return multiple;
	}
}
