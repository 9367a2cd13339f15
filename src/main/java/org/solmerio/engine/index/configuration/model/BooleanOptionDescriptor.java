package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Descriptor for boolean options. */
public class BooleanOptionDescriptor extends ConfigOptionDescriptorBase {

	/** {@inheritDoc} */
	public BooleanOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/**
	 * Constructor.
	 * 
	 * @param name        name (human readable) of the option. May contain blanks.
	 * @param description description (short) of the option
	 * @param behaviour   method of retrieval and assignment of values
	 */
	public BooleanOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		// Options built this way are never multiline text.
		super(name, description, false, behaviour);
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return parseBoolean(optionValue, getName());
	}

	/**
	 * Parses a value into a boolean.
	 * 
	 * @param value                  the value to be parsed
	 * @param nameForErrorReporting  name used for error messages that may occur
	 *                               during parsing
	 * @return parsed boolean
	 */
	public static boolean parseBoolean(String value, String nameForErrorReporting)
			throws ProjectConfigurationException {
		// Only "true" or "false" in any letter case is accepted; empty, null, "1" or "yes" throw
		// instead of defaulting to false.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else if ("false".equalsIgnoreCase(value)) {
			return false;
		}

		throw new ProjectConfigurationException("Invalid value for boolean " + nameForErrorReporting + ": " + value);
	}
}
