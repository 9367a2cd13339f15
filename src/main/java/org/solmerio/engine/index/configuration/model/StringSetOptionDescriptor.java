package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Descriptor for string set config options.
 */
public class StringSetOptionDescriptor extends CollectionOptionDescriptorBase<Set<String>> {

	/** Constructor for {@link ConfigExposed} annotations. */
	public StringSetOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, "Set<String>");
	}

	/** Constructor for annotation-less definition. */
	public StringSetOptionDescriptor(String name, String description, boolean multilineText, IConfigOptionDescriptorBehaviour wrappedObject) {
		super(name, description, multilineText, wrappedObject);
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> convertFromList(List<String> value) {
		// Duplicates are dropped and the input order is lost.
		return new HashSet<>(value);
	}

}
