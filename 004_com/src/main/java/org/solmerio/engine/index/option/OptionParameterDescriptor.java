package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Provides information about an option parameter from the option class (see
 * {@link OptionDescriptor}.
 */
public class OptionParameterDescriptor {

	/** The name of the parameter */
	@JsonProperty("name")
	private final String name;

	/** The description of the option parameter */
	@JsonProperty("description")
	private final String description;

	/** The type of the option parameter */
	@JsonProperty("type")
	private final EOptionParameterType type;

	/**
	 * The options depending on this option parameter and whose visibility is
	 * controlled by this option parameter
	 */
	@JsonProperty("dependentOptions")
	private final String[] dependentOptions;

	/** Constructor */
	OptionParameterDescriptor(Field field) {
		this.name = field.getName();
		// A null type means the field type is unsupported, and the check below then fails.
		this.type = getParameterType(field);
		if (type == null) {
			CCSMAssert.fail(
					"Fields in options must be String, int, long (only if ADateOption), double, or boolean: " + field);
		}

		// Every option field needs a description annotation, even when its type is supported.
		CCSMAssert.isTrue(field.isAnnotationPresent(AOptionFieldDescription.class),
				"Option fields must be annotated with " + AOptionFieldDescription.class.getSimpleName() + ": " + field);
		AOptionFieldDescription annotation = field.getAnnotation(AOptionFieldDescription.class);
		this.description = annotation.description();
		this.dependentOptions = annotation.dependentOptions();
	}

	/**
	 * Returns the {@link EOptionParameterType} of this parameter
	 */
	private static EOptionParameterType getParameterType(Field field) {
		Class<?> type = field.getType();
		if (type == boolean.class) {
			return EOptionParameterType.BOOLEAN;
		} else if (type == int.class) {
			return EOptionParameterType.INTEGER;
		} else if (type == long.class && field.isAnnotationPresent(ADateOption.class)) {
			return EOptionParameterType.DATE;
		} else if (type == double.class) {
			return EOptionParameterType.DOUBLE;
		} else if (type == String.class) {
			// Among String annotations the order decides: password wins over schedule, and
			// schedule wins over multiline.
			if (field.isAnnotationPresent(APasswordOption.class)) {
				return EOptionParameterType.PASSWORD;
			} else if (field.isAnnotationPresent(AScheduleOption.class)) {
				return EOptionParameterType.SCHEDULE;
			} else if (field.isAnnotationPresent(AMultilineOption.class)) {
				return EOptionParameterType.MULTILINE;
			} else {
				return EOptionParameterType.STRING;
			}
		} else if (field.isAnnotationPresent(ACustomTypeOption.class)) {
			return EOptionParameterType.CUSTOM;
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the options depending on this option parameter and whose
	 * visibility is controlled by this option parameter
	 */
	public String[] getDependentOptions() {
		// The stored array itself is returned, so a caller that changes it changes this
		// descriptor.
		return dependentOptions;
	}

	public EOptionParameterType getType() {
		return type;
	}

}
