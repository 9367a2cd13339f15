package org.solmerio.engine.core.driver.specification;

import org.solmerio.lib.commons.reflect.ClassType;

/** An attribute of a {@link ProcessorSpecificationParameter}. */
public class ProcessorSpecificationAttribute {

	/** The parameter the attribute belongs to. */
	private final ProcessorSpecificationParameter parameter;

	/** The name of the attribute. */
	private final String name;

	/** The type of the attribute's values. */
	private final ClassType type;

	/** The default value as text, or null if the attribute has none. */
	private final String defaultValue;

	/** Whether the attribute must be given (if the parameter occurs). */
	private final boolean required;

	/** Constructor. */
	/* package */ ProcessorSpecificationAttribute(ProcessorSpecificationParameter parameter, String name, ClassType type,
			String defaultValue, boolean required) {
		this.parameter = parameter;
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.required = required;
	}

	/** Returns the parameter the attribute belongs to. */
	public ProcessorSpecificationParameter getParameter() {
		return parameter;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the type of the attribute's values. */
	public ClassType getType() {
		return type;
	}

	/** Returns the default value as text, or null if the attribute has none. */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Returns whether the attribute must be given in an occurrence of its parameter (i.e. it has
	 * no default and is not an optional field parameter).
	 */
	public boolean isRequired() {
		return required;
	}

	/** Returns {@code parameter.attribute}. */
	@Override
	public String toString() {
		return parameter.getName() + "." + name;
	}
}
