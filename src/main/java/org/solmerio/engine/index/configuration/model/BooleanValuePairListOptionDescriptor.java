/*
 * Handles PairList options with String keys and Boolean values, parsing each value with the shared
 * boolean rules.
 */
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Descriptor for boolean/pair list options. */
public class BooleanValuePairListOptionDescriptor extends PairListOptionDescriptorBase<Boolean> {

	/** {@inheritDoc} */
	public BooleanValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, Boolean.class);
	}

	/** {@inheritDoc} */
	@Override
	protected Boolean parseSecond(String value) throws ProjectConfigurationException {
		// Accepts only true or false in any case, such as TRUE; anything else throws, naming this
		// option.
		return BooleanOptionDescriptor.parseBoolean(value, getName());
	}
}
