/*
 * Describes options held in AccountCredentials fields, wrapping the raw option text as an account
 * reference rather than plain text.
 */
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

/** Descriptor for account credentials options. */
public class AccountCredentialsOptionDescriptor extends ConfigOptionDescriptorBase {

	/** {@inheritDoc} */
	public AccountCredentialsOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) {
		// Receives only non-null text, since setValue stores the current value instead when given
		// null.
		return new AccountCredentials(optionValue);
	}
}
