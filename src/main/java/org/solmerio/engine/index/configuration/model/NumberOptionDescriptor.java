package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Field;
import java.util.function.Function;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Mapper for string options to numbers.
 * 
 * @param <T>
 *            The type of number to parse
 */
public class NumberOptionDescriptor<T extends Number> extends ConfigOptionDescriptorBase {

	/**
	 * Mapper that transforms the string into a number
	 */
	@JsonIgnore
	private final Function<String, T> mapper;

	/** Constructor for {@link ConfigExposed} annotations. */
	public NumberOptionDescriptor(ConfigExposed annotation, Field field, Function<String, T> mapper) {
		super(annotation, field);
		this.mapper = mapper;
	}

	/** Constructor for annotation-less definition. */
	public NumberOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour wrappedObject,
			Function<String, T> mapper) {
		super(name, description, false, wrappedObject);
		this.mapper = mapper;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected T parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// Only NumberFormatException is converted; any other exception from the mapper reaches
			// the caller unchanged.
			return mapper.apply(optionValue);
		} catch (NumberFormatException e) {
			// The original exception is kept as the cause, and the message names the option and
			// the rejected text.
			throw new ProjectConfigurationException("Invalid number for option " + getName() + ": " + optionValue, e);
		}
	}
}
