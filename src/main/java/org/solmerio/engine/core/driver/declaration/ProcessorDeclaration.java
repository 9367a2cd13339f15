package org.solmerio.engine.core.driver.declaration;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;
import org.solmerio.engine.core.driver.instance.ProcessorInstance;
import org.solmerio.engine.core.driver.specification.ProcessorSpecification;
import org.solmerio.engine.core.driver.specification.ProcessorSpecificationAttribute;
import org.solmerio.engine.core.driver.specification.ProcessorSpecificationParameter;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.reflect.ClassType;

/**
 * A processor together with the values of its parameters. The values are given as map from keys
 * {@code parameter.attribute} to the values of the occurrences; the i-th value of each attribute of
 * a parameter belongs to its i-th occurrence. Values are objects of the attribute's type or text,
 * which is converted (primitive types and their wrappers, enums, and classes with a static
 * {@code valueOf(String)} method or a constructor taking a String). The declaration checks all
 * values, attributes and multiplicities on construction.
 */
public class ProcessorDeclaration {

	/** The specification of the processor. */
	private final ProcessorSpecification specification;

	/** The occurrences of the parameters, in the order they are applied. */
	private final List<Occurrence> occurrences = new ArrayList<>();

	/**
	 * Creates the declaration.
	 *
	 * @throws DriverException
	 *             if a key names no parameter or attribute, a required parameter or attribute is
	 *             missing, a parameter occurs too often or a value does not fit its type.
	 */
	public ProcessorDeclaration(ProcessorSpecification specification, ListMap<String, Object> properties)
			throws DriverException {
		this.specification = specification;
		checkKeys(properties);

		// parameters are applied in the order their first value is given
		Map<String, Integer> firstPositions = new HashMap<>();
		int position = 0;
		for (String key : properties.getKeys()) {
			firstPositions.putIfAbsent(getParameterName(key), position++);
		}
		List<ProcessorSpecificationParameter> parameters = new ArrayList<>(List.of(specification.getParameters()));
		parameters.sort(Comparator.comparingInt(parameter -> firstPositions.getOrDefault(parameter.getName(),
				Integer.MAX_VALUE)));

		for (ProcessorSpecificationParameter parameter : parameters) {
			declareOccurrences(parameter, properties);
		}
	}

	/** Checks that all keys name an attribute of a parameter. */
	private void checkKeys(ListMap<String, Object> properties) throws DriverException {
		for (String key : properties.getKeys()) {
			int dotIndex = key.lastIndexOf('.');
			if (dotIndex < 0) {
				throw error(EDriverExceptionType.UNKNOWN_PARAMETER, "Key " + key
						+ " is not of the form parameter.attribute");
			}
			ProcessorSpecificationParameter parameter = specification.getParameter(key.substring(0, dotIndex));
			if (parameter == null) {
				throw error(EDriverExceptionType.UNKNOWN_PARAMETER, "Unknown parameter " + key.substring(0, dotIndex));
			}
			if (parameter.getAttribute(key.substring(dotIndex + 1)) == null) {
				throw error(EDriverExceptionType.UNKNOWN_PARAMETER, "Unknown attribute " + key);
			}
		}
	}

	/** Returns the parameter part of a key. */
	private static String getParameterName(String key) {
		return key.substring(0, key.lastIndexOf('.'));
	}

	/** Checks and converts the occurrences of the parameter and adds them. */
	private void declareOccurrences(ProcessorSpecificationParameter parameter, ListMap<String, Object> properties)
			throws DriverException {
		ProcessorSpecificationAttribute[] attributes = parameter.getAttributes();
		int count = 0;
		for (ProcessorSpecificationAttribute attribute : attributes) {
			count = Math.max(count, getValues(properties, attribute).size());
		}

		if (count < parameter.getMultiplicity().getLower()) {
			throw error(EDriverExceptionType.MISSING_PARAMETER, "Parameter " + parameter.getName() + " must occur "
					+ parameter.getMultiplicity() + " times but occurs " + count + " times");
		}
		if (!parameter.getMultiplicity().isAllowed(count)) {
			throw error(EDriverExceptionType.TOO_MANY_OCCURRENCES, "Parameter " + parameter.getName()
					+ " must occur " + parameter.getMultiplicity() + " times but occurs " + count + " times");
		}

		for (int i = 0; i < count; i++) {
			Object[] values = new Object[attributes.length];
			for (int j = 0; j < attributes.length; j++) {
				values[j] = determineValue(attributes[j], getValues(properties, attributes[j]), i);
			}
			occurrences.add(new Occurrence(parameter, values));
		}
	}

	/** Returns the values given for the attribute. */
	private static List<Object> getValues(ListMap<String, Object> properties, ProcessorSpecificationAttribute attribute) {
		List<Object> values = properties.getCollection(attribute.toString());
		if (values == null) {
			return List.of();
		}
		return values;
	}

	/** Returns the converted value of the attribute in the occurrence with the given index. */
	private Object determineValue(ProcessorSpecificationAttribute attribute, List<Object> values, int index)
			throws DriverException {
		if (index < values.size()) {
			return convert(attribute, values.get(index));
		}
		if (attribute.getDefaultValue() != null) {
			return convert(attribute, attribute.getDefaultValue());
		}
		if (attribute.isRequired()) {
			throw error(EDriverExceptionType.MISSING_PARAMETER, "Attribute " + attribute + " is missing in occurrence "
					+ (index + 1));
		}
		return ProcessorSpecificationParameter.NOT_GIVEN;
	}

	/** Converts the value to the type of the attribute. */
	private Object convert(ProcessorSpecificationAttribute attribute, Object value) throws DriverException {
		ClassType type = attribute.getType();
		Class<?> baseClass = type.getBaseClass();
		if (value == null) {
			if (baseClass.isPrimitive()) {
				throw error(EDriverExceptionType.ILLEGAL_VALUE, "Attribute " + attribute + " must not be null");
			}
			return null;
		}
		if (type.isInstance(value)) {
			return value;
		}
		if (value instanceof String text && !type.hasInterfaces()) {
			try {
				Object converted = convertText(text, baseClass);
				if (converted != null) {
					return converted;
				}
			} catch (IllegalArgumentException e) {
				throw error(EDriverExceptionType.ILLEGAL_VALUE, "Value '" + text + "' of attribute " + attribute
						+ " is no valid " + baseClass.getSimpleName() + ": " + e.getMessage());
			}
		}
		throw error(EDriverExceptionType.ILLEGAL_VALUE, "Value of attribute " + attribute + " is no " + type + ": "
				+ value);
	}

	/**
	 * Converts the text to the given class; returns null if the class has no conversion.
	 *
	 * @throws IllegalArgumentException
	 *             if the text is no valid value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convertText(String text, Class<?> targetClass) {
		if (targetClass == String.class || targetClass == Object.class || targetClass == CharSequence.class) {
			return text;
		}
		String trimmed = text.trim();
		if (targetClass == boolean.class || targetClass == Boolean.class) {
			if (!"true".equalsIgnoreCase(trimmed) && !"false".equalsIgnoreCase(trimmed)) {
				throw new IllegalArgumentException("expected true or false");
			}
			return Boolean.valueOf(trimmed);
		}
		if (targetClass == int.class || targetClass == Integer.class) {
			return Integer.valueOf(trimmed);
		}
		if (targetClass == long.class || targetClass == Long.class) {
			return Long.valueOf(trimmed);
		}
		if (targetClass == double.class || targetClass == Double.class) {
			return Double.valueOf(trimmed);
		}
		if (targetClass == float.class || targetClass == Float.class) {
			return Float.valueOf(trimmed);
		}
		if (targetClass == short.class || targetClass == Short.class) {
			return Short.valueOf(trimmed);
		}
		if (targetClass == byte.class || targetClass == Byte.class) {
			return Byte.valueOf(trimmed);
		}
		if (targetClass == char.class || targetClass == Character.class) {
			if (text.length() != 1) {
				throw new IllegalArgumentException("expected a single character");
			}
			return text.charAt(0);
		}
		if (targetClass.isEnum()) {
			for (Object constant : targetClass.getEnumConstants()) {
				if (((Enum) constant).name().equalsIgnoreCase(trimmed)) {
					return constant;
				}
			}
			throw new IllegalArgumentException("expected one of " + List.of(targetClass.getEnumConstants()));
		}
		return convertByReflection(text, targetClass);
	}

	/**
	 * Converts the text by a static {@code valueOf(String)} method or a constructor taking a
	 * String of the class; returns null if it has neither.
	 */
	private static Object convertByReflection(String text, Class<?> targetClass) {
		try {
			Method valueOf = targetClass.getMethod("valueOf", String.class);
			if (Modifier.isStatic(valueOf.getModifiers()) && targetClass.isAssignableFrom(valueOf.getReturnType())) {
				return valueOf.invoke(null, text);
			}
		} catch (NoSuchMethodException e) {
			// try the constructor
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(String.valueOf(e.getCause()), e);
		}
		if (Modifier.isAbstract(targetClass.getModifiers())) {
			return null;
		}
		try {
			return targetClass.getConstructor(String.class).newInstance(text);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(String.valueOf(e.getCause()), e);
		}
	}

	/** Returns a driver exception for this processor. */
	private DriverException error(EDriverExceptionType type, String message) {
		return new DriverException(type, message + " (processor " + specification.getName() + ")", new ErrorLocation(
				ProcessorDeclaration.class));
	}

	/** Returns the specification of the processor. */
	public ProcessorSpecification getSpecification() {
		return specification;
	}

	/**
	 * Returns the type of the processor's output (the return type of its {@code process()}
	 * method); null if it returns nothing.
	 */
	public ClassType getType() {
		return specification.getOutputType();
	}

	/** Applies all parameter values to the processor, in the order their first value was given. */
	public void applyParameters(Object processor) throws SolmeRioException {
		for (Occurrence occurrence : occurrences) {
			occurrence.parameter.applyTo(processor, occurrence.values.clone());
		}
	}

	/** Creates a new instance for running the processor with these parameters. */
	public ProcessorInstance instantiate() {
		return new ProcessorInstance(this);
	}

	/** One occurrence of a parameter. */
	private static class Occurrence {

		/** The parameter. */
		private final ProcessorSpecificationParameter parameter;

		/** The converted values of its attributes. */
		private final Object[] values;

		/** Constructor. */
		private Occurrence(ProcessorSpecificationParameter parameter, Object[] values) {
			this.parameter = parameter;
			this.values = values;
		}
	}
}
