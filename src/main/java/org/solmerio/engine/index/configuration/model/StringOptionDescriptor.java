package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

/**
 * Descriptor for string-based configuration properties.
 */
public class StringOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor for {@link ConfigExposed} annotations. */
	public StringOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor for annotation-less definition. */
	public StringOptionDescriptor(String name, String description,
			boolean multilineText, IConfigOptionDescriptorBehaviour wrappedObject) {
		super(name, description, multilineText, wrappedObject);
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) {
		// The raw text is stored without trimming or validation.
		return optionValue;
	}
}
