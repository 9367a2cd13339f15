package org.solmerio.engine.core.driver.specification;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;
import org.solmerio.lib.commons.reflect.ClassType;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * The specification of a processor class annotated with {@link ASolmeRioProcessor}: its
 * parameters (from its annotated methods and fields and those of its parameter objects) and the
 * type of its output (the return type of {@code process()}).
 */
public class ProcessorSpecification {

	/** The processor class. */
	private final Class<? extends ISolmeRioProcessor> processorClass;

	/** The parameters by name, fields first, then methods in the order of their names. */
	private final Map<String, ProcessorSpecificationParameter> parameters = new LinkedHashMap<>();

	/** The output type; null if the processor returns nothing (void or Void). */
	private final ClassType outputType;

	/**
	 * Creates the specification for the given processor class.
	 *
	 * @throws DriverException
	 *             if the class is no valid processor.
	 */
	/* package */ ProcessorSpecification(Class<? extends ISolmeRioProcessor> processorClass) throws DriverException {
		this.processorClass = processorClass;
		checkProcessorClass();
		collectParameters(processorClass, Collections.emptyList());
		outputType = determineOutputType();
	}

	/** Checks that the class is an annotated, concrete processor class with a public no-arg constructor. */
	private void checkProcessorClass() throws DriverException {
		if (!processorClass.isAnnotationPresent(ASolmeRioProcessor.class)) {
			throw illegal("Class is not annotated with @" + ASolmeRioProcessor.class.getSimpleName());
		}
		if (Modifier.isAbstract(processorClass.getModifiers()) || processorClass.isInterface()) {
			throw illegal("Processor class is abstract");
		}
		try {
			processorClass.getConstructor();
		} catch (NoSuchMethodException e) {
			throw illegal("Processor class has no public constructor without arguments");
		}
	}

	/** Returns the exception for an invalid processor class. */
	private DriverException illegal(String message) {
		return new DriverException(EDriverExceptionType.ILLEGAL_PROCESSOR_CLASS, message, new ErrorLocation(
				processorClass));
	}

	/**
	 * Collects the parameters declared by the given class (the processor class or the type of a
	 * parameter object reached through the given path of fields).
	 */
	private void collectParameters(Class<?> declaringClass, List<Field> targetPath) throws DriverException {
		List<Field> fields = ReflectionUtils.getAllFields(declaringClass);
		// superclass fields first
		Collections.reverse(fields);

		Map<String, List<Field>> fieldsByParameter = new LinkedHashMap<>();
		for (Field field : fields) {
			ASolmeRioFieldParameter annotation = field.getAnnotation(ASolmeRioFieldParameter.class);
			if (annotation != null) {
				field.setAccessible(true);
				fieldsByParameter.computeIfAbsent(annotation.parameter(), name -> new ArrayList<>()).add(field);
			}
		}
		for (Map.Entry<String, List<Field>> entry : fieldsByParameter.entrySet()) {
			addFieldParameter(entry.getKey(), entry.getValue(), targetPath);
		}

		List<Method> methods = new ArrayList<>(Arrays.asList(declaringClass.getMethods()));
		methods.sort(Comparator.comparing(Method::getName));
		for (Method method : methods) {
			ASolmeRioParameter annotation = method.getAnnotation(ASolmeRioParameter.class);
			if (annotation != null && !method.isBridge()) {
				addMethodParameter(annotation, method, targetPath);
			}
		}

		for (Field field : fields) {
			if (field.isAnnotationPresent(ASolmeRioParameterObject.class)) {
				field.setAccessible(true);
				List<Field> path = new ArrayList<>(targetPath);
				path.add(field);
				collectParameters(field.getType(), path);
			}
		}
	}

	/** Adds the parameter formed by the given fields. */
	private void addFieldParameter(String name, List<Field> fields, List<Field> targetPath) throws DriverException {
		boolean anyRequired = fields.stream()
				.anyMatch(field -> !field.getAnnotation(ASolmeRioFieldParameter.class).optional());
		int lower = 0;
		if (anyRequired) {
			lower = 1;
		}
		ProcessorSpecificationParameter parameter = new ProcessorSpecificationParameter(name,
				new Multiplicity(lower, 1), targetPath, fields);
		ProcessorSpecificationAttribute[] attributes = new ProcessorSpecificationAttribute[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			ASolmeRioFieldParameter annotation = field.getAnnotation(ASolmeRioFieldParameter.class);
			attributes[i] = new ProcessorSpecificationAttribute(parameter, annotation.attribute(),
					toClassType(field.getGenericType(), field.getType()), null, !annotation.optional());
		}
		checkUniqueAttributeNames(name, attributes);
		parameter.setAttributes(attributes);
		register(parameter);
	}

	/** Adds the parameter given by the method. */
	private void addMethodParameter(ASolmeRioParameter annotation, Method method, List<Field> targetPath)
			throws DriverException {
		ProcessorSpecificationParameter parameter = new ProcessorSpecificationParameter(annotation.name(),
				new Multiplicity(annotation.minOccurrences(), annotation.maxOccurrences()), targetPath, method);
		Parameter[] arguments = method.getParameters();
		ProcessorSpecificationAttribute[] attributes = new ProcessorSpecificationAttribute[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			ASolmeRioAttribute attributeAnnotation = arguments[i].getAnnotation(ASolmeRioAttribute.class);
			if (attributeAnnotation == null) {
				throw illegal("Argument " + i + " of parameter method " + method.getName() + " has no @"
						+ ASolmeRioAttribute.class.getSimpleName());
			}
			String defaultValue = null;
			if (!ASolmeRioAttribute.NO_DEFAULT_VALUE.equals(attributeAnnotation.defaultValue())) {
				defaultValue = attributeAnnotation.defaultValue();
			}
			attributes[i] = new ProcessorSpecificationAttribute(parameter, attributeAnnotation.name(),
					toClassType(arguments[i].getParameterizedType(), arguments[i].getType()), defaultValue,
					defaultValue == null);
		}
		checkUniqueAttributeNames(annotation.name(), attributes);
		parameter.setAttributes(attributes);
		register(parameter);
	}

	/** Checks that no attribute name is used twice within a parameter. */
	private void checkUniqueAttributeNames(String parameterName, ProcessorSpecificationAttribute[] attributes)
			throws DriverException {
		for (int i = 0; i < attributes.length; i++) {
			for (int j = i + 1; j < attributes.length; j++) {
				if (attributes[i].getName().equals(attributes[j].getName())) {
					throw illegal("Attribute " + attributes[i].getName() + " is declared twice for parameter "
							+ parameterName);
				}
			}
		}
	}

	/** Registers the parameter, checking that its name is not used yet. */
	private void register(ProcessorSpecificationParameter parameter) throws DriverException {
		if (parameters.containsKey(parameter.getName())) {
			throw illegal("Parameter " + parameter.getName() + " is declared twice");
		}
		parameters.put(parameter.getName(), parameter);
	}

	/**
	 * Returns the class type for a declared type: its erasure, plus further bounds of a type
	 * variable as interfaces.
	 */
	private static ClassType toClassType(Type genericType, Class<?> erasure) {
		if (genericType instanceof TypeVariable<?> typeVariable && typeVariable.getBounds().length > 1) {
			Type[] bounds = typeVariable.getBounds();
			Class<?>[] interfaces = new Class<?>[bounds.length - 1];
			for (int i = 1; i < bounds.length; i++) {
				interfaces[i - 1] = erase(bounds[i]);
			}
			return new ClassType(erasure, interfaces);
		}
		return new ClassType(erasure);
	}

	/** Returns the class of a type bound. */
	private static Class<?> erase(Type type) {
		if (type instanceof Class<?> cls) {
			return cls;
		}
		if (type instanceof ParameterizedType parameterizedType) {
			return (Class<?>) parameterizedType.getRawType();
		}
		if (type instanceof TypeVariable<?> typeVariable) {
			return erase(typeVariable.getBounds()[0]);
		}
		return Object.class;
	}

	/** Determines the output type from the most specific {@code process()} method. */
	private ClassType determineOutputType() throws DriverException {
		Class<?> returnType = null;
		for (Method method : processorClass.getMethods()) {
			if ("process".equals(method.getName()) && method.getParameterCount() == 0 && !method.isBridge()) {
				returnType = method.getReturnType();
			}
		}
		if (returnType == null) {
			throw illegal("Processor class has no process() method");
		}
		if (returnType == void.class || returnType == Void.class) {
			return null;
		}
		return new ClassType(returnType);
	}

	/** Returns the name of the processor, i.e. its fully qualified class name. */
	public String getName() {
		return processorClass.getName();
	}

	/** Returns the parameters. */
	public ProcessorSpecificationParameter[] getParameters() {
		return parameters.values().toArray(new ProcessorSpecificationParameter[0]);
	}

	/** Returns the parameter with the given name or null. */
	public ProcessorSpecificationParameter getParameter(String name) {
		return parameters.get(name);
	}

	/** Returns the output type; null if the processor returns nothing. */
	public ClassType getOutputType() {
		return outputType;
	}

	/** Creates a new processor object. */
	public ISolmeRioProcessor createProcessor() throws ReflectiveOperationException {
		return processorClass.getConstructor().newInstance();
	}

	/** Returns the name. */
	@Override
	public String toString() {
		return getName();
	}
}
