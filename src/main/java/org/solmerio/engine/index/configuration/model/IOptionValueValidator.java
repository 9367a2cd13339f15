package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Can check if a given configuration is valid. Throws {@link ProjectConfigurationException} if not. */
public interface IOptionValueValidator {

	/** @throws ProjectConfigurationException if the value is invalid */
	void validate(String optionValue) throws ProjectConfigurationException;

}
