package org.solmerio.engine.core.driver.specification;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A parameter of a processor: either a method annotated with
 * {@link org.solmerio.engine.core.core.ASolmeRioParameter} (one attribute per method argument,
 * called once per occurrence) or the fields annotated with
 * {@link org.solmerio.engine.core.core.ASolmeRioFieldParameter} that name the same parameter (one
 * attribute per field, at most one occurrence). The method or fields may belong to a parameter
 * object reached from the processor through {@link org.solmerio.engine.core.core.ASolmeRioParameterObject}
 * fields.
 */
public class ProcessorSpecificationParameter {

	/** Value of an attribute that is not given in an occurrence (only for optional field attributes). */
	public static final Object NOT_GIVEN = new Object();

	/** The name of the parameter. */
	private final String name;

	/** The allowed number of occurrences. */
	private final Multiplicity multiplicity;

	/** The attributes. */
	private ProcessorSpecificationAttribute[] attributes;

	/** The fields leading from the processor to the object holding the method or fields. */
	private final List<Field> targetPath;

	/** The parameter method; null for field parameters. */
	private final Method method;

	/** The fields of the attributes (same order); null for method parameters. */
	private final List<Field> fields;

	/** Constructor for a method parameter. */
	/* package */ ProcessorSpecificationParameter(String name, Multiplicity multiplicity, List<Field> targetPath,
			Method method) {
		this.name = name;
		this.multiplicity = multiplicity;
		this.targetPath = targetPath;
		this.method = method;
		this.fields = null;
	}

	/** Constructor for a field parameter. */
	/* package */ ProcessorSpecificationParameter(String name, Multiplicity multiplicity, List<Field> targetPath,
			List<Field> fields) {
		this.name = name;
		this.multiplicity = multiplicity;
		this.targetPath = targetPath;
		this.method = null;
		this.fields = fields;
	}

	/** Sets the attributes (done once while the specification is built). */
	/* package */ void setAttributes(ProcessorSpecificationAttribute[] attributes) {
		this.attributes = attributes;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the allowed number of occurrences. */
	public Multiplicity getMultiplicity() {
		return multiplicity;
	}

	/** Returns the attributes (in the order of the method arguments or fields). */
	public ProcessorSpecificationAttribute[] getAttributes() {
		return attributes.clone();
	}

	/** Returns the attribute with the given name or null. */
	public ProcessorSpecificationAttribute getAttribute(String attributeName) {
		for (ProcessorSpecificationAttribute attribute : attributes) {
			if (attribute.getName().equals(attributeName)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Applies one occurrence of the parameter to the processor: calls the method with the values,
	 * or sets the fields to them (skipping values that are {@link #NOT_GIVEN}).
	 *
	 * @param values
	 *            the values of the attributes, in the order of {@link #getAttributes()}.
	 * @throws SolmeRioException
	 *             if the parameter method rejects the values.
	 */
	public void applyTo(Object processor, Object[] values) throws SolmeRioException {
		Object target = processor;
		try {
			for (Field field : targetPath) {
				target = field.get(target);
				if (target == null) {
					throw new SolmeRioException("Parameter object " + field.getName() + " of "
							+ processor.getClass().getName() + " is not initialized (needed for parameter " + name + ")");
				}
			}
			if (method != null) {
				method.invoke(target, values);
				return;
			}
			for (int i = 0; i < fields.size(); i++) {
				if (values[i] != NOT_GIVEN) {
					fields.get(i).set(target, values[i]);
				}
			}
		} catch (IllegalAccessException e) {
			throw new SolmeRioException("Cannot access parameter " + name + " of " + processor.getClass().getName()
					+ ": " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof SolmeRioException solmeRioException) {
				throw solmeRioException;
			}
			if (cause instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (cause instanceof Error error) {
				throw error;
			}
			throw new SolmeRioException("Setting parameter " + name + " failed: " + cause.getMessage(), cause);
		}
	}

	/** Returns the name and multiplicity. */
	@Override
	public String toString() {
		return name + multiplicity;
	}
}
