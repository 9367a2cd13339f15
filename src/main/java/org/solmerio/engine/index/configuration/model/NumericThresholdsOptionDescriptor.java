package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Descriptor for numeric threshold configuration properties. */
public class NumericThresholdsOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor for {@link ConfigExposed} annotations. */
	public NumericThresholdsOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor for annotation-less definition. */
	public NumericThresholdsOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour wrappedObject) {
		super(name, description, false, wrappedObject);
	}

	/** {@inheritDoc} */
	@Override
	public String retrieveValueAsString() {
		// The stored thresholds are written back as JSON, the same form that parseValue reads.
		return JsonUtils.serializeToJSON(retrieveValue());
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			NumericThresholds thresholds = JsonUtils.deserializeFromJsonWithNullCheck(optionValue, NumericThresholds.class);
			// Yellow must be strictly below red, so equal values such as 5 and 5 are rejected.
			if (thresholds.getYellowThreshold() >= thresholds.getRedThreshold()) {
				throw new ProjectConfigurationException(
						"Error: lower threshold is higher than or equal to upper threshold for option " + getName());
			}
			return thresholds;
		} catch (SolmeRioException e) {
			// Only SolmeRioException is wrapped here; the ordering error above is already a
			// ProjectConfigurationException and passes through unchanged.
			throw new ProjectConfigurationException("Could not parse thresholds for option " + getName() + ": " + e.getMessage(), e);
		}
	}
}
