/*
 * Builds a description of one option for the server from its IOption implementation class: name,
 * description, category placement, flags and one parameter descriptor per instance field. The
 * constructor reads AOptionCategory from the class to set category, category index and ordering
 * hint. It then checks the class contract and turns each field from getOptionFields into an
 * OptionParameterDescriptor. ScheduleOptionUtils reuses getOptionFields to find schedule fields on
 * an option instance.
 */
package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Encapsulates all information of the static option information on the server.
 */
public final class OptionDescriptor {

	/** The option name related to the {@link OptionDescriptor} */
	@JsonProperty("name")
	private final String name;

	/** The description of the option */
	@JsonProperty("description")
	private final String description;

	/** All option fields of the option */
	@JsonProperty("parameterDescriptions")
	private final List<OptionParameterDescriptor> parameterDescriptions = new ArrayList<>();

	/** The java class implementing the option */
	@XStreamOmitField
	@JsonIgnore
	private final Class<? extends IOption> optionClass;

	/** True if the option is multi-valued */
	@JsonProperty("multiple")
	private final boolean multiple;

	/**
	 * Name of the option category, taken from AOptionCategory or from OTHER when the class lacks
	 * the annotation.
	 */
	@JsonProperty("category")
	private final String category;

	/**
	 * Ordinal of the category in EOptionCategory, so reordering that enum changes this value.
	 */
	@JsonProperty("categoryIndex")
	private final int categoryIndex;

	/**
	 * Ordering hint within the category; it is 1000 when the class has no AOptionCategory.
	 */
	@JsonProperty("orderingHint")
	private final int orderingHint;

	@JsonProperty("hidden")
	private final boolean hidden;

	/** Constructor */
	public OptionDescriptor(String name, String description, Class<? extends IOption> optionClass, boolean multiple,
			boolean hidden) {
		this.name = name;
		this.description = description;
		this.optionClass = optionClass;
		this.multiple = multiple;
		this.hidden = hidden;

		// For example, AdminContactUrlOption yields SERVER's name and ordinal with hint 300.
		AOptionCategory optionCategory = optionClass.getAnnotation(AOptionCategory.class);
		if (optionCategory != null) {
			this.category = optionCategory.category().getName();
			this.categoryIndex = optionCategory.category().ordinal();
			this.orderingHint = optionCategory.orderingHint();
		} else {
			this.category = EOptionCategory.OTHER.getName();
			this.categoryIndex = EOptionCategory.OTHER.ordinal();
			this.orderingHint = 1000;
		}

		// Runs after optionClass is set; its assertions reject a class without a public
		// no-argument constructor or with an unsupported or undescribed field.
		checkIOptionConstraintsAndFillParameterDescriptions();
	}

	/** Check contracts and collect parameter descriptions. */
	private void checkIOptionConstraintsAndFillParameterDescriptions() {
		CCSMAssert.isTrue(optionClass != null && IOption.class.isAssignableFrom(optionClass),
				"Must provide implementation of IOption: " + optionClass);

		// getConstructor finds only public constructors, so a non-public no-argument constructor
		// also leads to the missing-constructor failure.
		try {
			optionClass.getConstructor();
		} catch (NoSuchMethodException e) {
			CCSMAssert.fail("Public parameter-less constructor is missing: " + optionClass);
		} catch (SecurityException e) {
			CCSMAssert.fail("Public parameter-less constructor is not accessible: " + optionClass);
		}

		// Each OptionParameterDescriptor constructor asserts a supported type and an
		// AOptionFieldDescription annotation; for example, DataPrivacyOption gives a single
		// BOOLEAN parameter.
		for (Field field : getOptionFields(optionClass)) {
			parameterDescriptions.add(new OptionParameterDescriptor(field));
		}
	}

	/**
	 * Returns all fields of an option class including inherited ones, but
	 * without static or transient fields.
	 */
	/* package */static List<Field> getOptionFields(Class<? extends IOption> optionClass) {
		List<Field> result = new ArrayList<>();
		// Inherited fields are included; the filter then drops static ones such as
		// serialVersionUID and OPTION_NAME, and any transient ones.
		for (Field field : ReflectionUtils.getAllFields(optionClass)) {
			if (!isIgnoredOptionField(field)) {
				result.add(field);
			}
		}
		return result;
	}

	/** Returns true if the field should be ignored. */
	private static boolean isIgnoredOptionField(Field field) {
		return Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers());
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns a read-only view, so callers cannot change the list filled during construction.
	 */
	public UnmodifiableList<OptionParameterDescriptor> getParameterDescriptions() {
		return CollectionUtils.asUnmodifiable(parameterDescriptions);
	}

	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	public boolean isMultiple() {
		return multiple;
	}

}
