package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

/**
 * Descriptor for string-based pair list based configuration properties.
 */
public class StringValuePairListOptionDescriptor extends
		PairListOptionDescriptorBase<String> {

	/** Constructor. */
	public StringValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
		// The value type is given as String.class, so the UI type name is "String".
		super(annotation, field, String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected String parseSecond(String value) {
		// In case of a StringValuePairListOptionDescriptor, the value here is the same as the input value.
		return value;
	}

}
