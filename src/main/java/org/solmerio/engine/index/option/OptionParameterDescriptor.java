package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Descriptor of an option parameter. This corresponds to a field in the {@link IOption} object. */
public class OptionParameterDescriptor {

	/** Name of the parameter */
	@JsonProperty("name")
	private final String name;

	/** Description of the parameter */
	@JsonProperty("description")
	private final String description;

	/** Type of the parameter {@link EOptionParameterType} */
	@JsonProperty("type")
	private final EOptionParameterType type;

	/** Constructor. */
	/* package */OptionParameterDescriptor(Field field) {
		name = field.getName();
		type = getParameterType(field);

		// A field of any other type, including a long without ADateOption, is rejected here.
		if (type == null) {
			CCSMAssert.fail("Fields in options must be String, int, long (only if ADateOption), double, boolean or a custom type (only if ACustomTypeOption): " + field);
		}

		// The annotation's description is read right after this check, so the check must come
		// first.
		// Option classes of both generations stand side by side: they describe their fields with either
		// the unprefixed or the A-prefixed annotation.
		OptionFieldDescription fieldDescription = field.getAnnotation(OptionFieldDescription.class);
		CCSMAssert.isTrue(fieldDescription != null || field.isAnnotationPresent(AOptionFieldDescription.class),
				"Option fields must be annotated with " + OptionFieldDescription.class.getSimpleName() + " or "
						+ AOptionFieldDescription.class.getSimpleName() + ": " + field);

		if (fieldDescription != null) {
			description = fieldDescription.description();
		} else {
			description = field.getAnnotation(AOptionFieldDescription.class).description();
		}
	}

	/** Returns the correct value type for the given field. */
	private static EOptionParameterType getParameterType(Field field) {
		Class<?> type = field.getType();

		if (type == Boolean.TYPE) {
			return EOptionParameterType.BOOLEAN;
		}

		if (type == Integer.TYPE) {
			return EOptionParameterType.INTEGER;
		}

		// A plain long is not a valid parameter type. Only an ADateOption-annotated long is
		// accepted, as a date in epoch milliseconds.
		if (type == Long.TYPE && field.isAnnotationPresent(ADateOption.class)) {
			return EOptionParameterType.DATE;
		}

		if (type == Double.TYPE) {
			return EOptionParameterType.DOUBLE;
		}

		if (type == String.class) {
			// The order decides ties: a String field with several of these annotations takes the
			// first match, with password ahead of schedule and schedule ahead of multiline.
			if (field.isAnnotationPresent(APasswordOption.class)) {
				return EOptionParameterType.PASSWORD;
			}
			if (field.isAnnotationPresent(AScheduleOption.class)) {
				return EOptionParameterType.SCHEDULE;
			}
			if (field.isAnnotationPresent(AMultilineOption.class)) {
				return EOptionParameterType.MULTILINE;
			}
			return EOptionParameterType.STRING;
		}

		// A structured value with its own editor, stored as it is.
		if (field.isAnnotationPresent(ACustomTypeOption.class)) {
			return EOptionParameterType.CUSTOM;
		}

		// null means an unsupported type, and the constructor turns that into an assertion
		// failure.
		return null;
	}

	/** Returns the name of the parameter */
	public String getName() {
		return name;
	}

	/** Returns the description of the parameter */
	public String getDescription() {
		return description;
	}

	/** Returns the correct value type */
	public EOptionParameterType getType() {
		return type;
	}
}
