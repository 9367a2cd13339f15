package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Descriptor for list-based configuration properties.
 */
public class StringListOptionDescriptor extends CollectionOptionDescriptorBase<List<String>> {

	/** Constructor for {@link ConfigExposed} annotations. */
	public StringListOptionDescriptor(ConfigExposed annotation, Field field) {
		// The string passed here is the type name shown in the UI.
		super(annotation, field, "List<String>");
	}

	/** Constructor for annotation-less definition. */
	public StringListOptionDescriptor(String name, String description, boolean multilineText, IConfigOptionDescriptorBehaviour wrappedObject) {
		super(name, description, multilineText, wrappedObject);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> convertFromList(List<String> value) {
		// The parsed list is returned as it is: order and duplicates are kept.
		return value;
	}

}
