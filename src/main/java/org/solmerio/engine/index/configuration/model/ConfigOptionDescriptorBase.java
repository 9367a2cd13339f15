package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Description of a option to be set.
 */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase
		implements WriteToFieldDescriptorBehaviour.IObjectInstanceRetriever {

	/** Method of retrieval and assignment of values. */
	@JsonIgnore
	@XStreamOmitField
	private IConfigOptionDescriptorBehaviour behaviour;

	/** Default value of this option (if any) */
	@JsonProperty("defaultValue")
	protected Object defaultValue;

	/** Type name as string */
	@JsonProperty("type")
	private final String type;

	/** Collection type as string */
	@JsonProperty("collectionType")
	private final String collectionType;

	/** Whether the value is a multiline text. */
	@JsonProperty("multilineText")
	private final boolean multilineText;

	/** Whether the check requires a re-analysis on changes to this option. */
	@JsonProperty("changeRequiresReAnalysis")
	private boolean changeRequiresReAnalysis;

	/**
	 * The names of other options that depend on the value of this option. When this
	 * option changes the other changed as well next time the dependent option is read. As
	 * reading a dependent option after the changing the first one is not guaranteed dtos
	 * should reset he changed option in addition to the dependend one to a value that
	 * invalidates caching.
	 */
	@JsonProperty("dependentOptions")
	private String[] dependentOptions;

	/**
	 * Class for a validator or null if no such validator exists. Class must implement
	 * {@link IOptionValueValidator}.
	 */
	@JsonIgnore
	@XStreamOmitField
	private final Class<? extends IOptionValueValidator> validatorClass;

	/**
	 * Constructor. Implicitly creates a behaviour to retrieve/assign values from/to field
	 * <code>field</code>. Field is set implicitly when this descriptor is added to a
	 * configuration.
	 */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field) {
		this(annotation, field, null);
	}

	/**
	 * Constructor. Implicitly creates a behaviour to retrieve/assign values from/to field
	 * <code>field</code>. Field is set implicitly when this descriptor is added to a
	 * configuration.
	 */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field, String collectionType) {
		// Copies every annotation attribute; the behaviour is bound to the field, and the instance
		// is supplied once the descriptor is attached to a configuration.
		this(annotation.name(), annotation.description(), annotation.validator(), annotation.visibility(),
				annotation.multilineText(), annotation.changeRequiresReAnalysis(), field, collectionType,
				annotation.dependentOptions());
	}

	/**
	 * Constructor. Implicitly creates a behaviour to retrieve/assign values from/to field
	 * <code>field</code>. Field is set implicitly when this descriptor is added to a
	 * configuration.
	 */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends IOptionValueValidator> validatorClass, EConfigVisibility configVisibility,
			boolean multilineText, boolean changeRequiresReAnalysisReport, Field field) {
		this(name, description, validatorClass, configVisibility, multilineText, changeRequiresReAnalysisReport, field,
				null, new String[0]);
	}

	/**
	 * Constructor. Implicitly creates a behaviour to retrieve/assign values from/to field
	 * <code>field</code>. Field is set implicitly when this descriptor is added to a
	 * configuration.
	 */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends IOptionValueValidator> validatorClass, EConfigVisibility configVisibility,
			boolean multilineText, boolean changeRequiresReAnalysisReport, Field field, String collectionType,
			String[] dependentOptions) {
		super(name, description, configVisibility);
		this.validatorClass = validatorClass;
		// Passes this descriptor as the instance retriever, so reads and writes only work after
		// setConfiguration has run.
		this.behaviour = new WriteToFieldDescriptorBehaviour(field, this);
		this.type = behaviour.getTypeName();
		this.collectionType = collectionType;
		this.multilineText = multilineText;
		this.changeRequiresReAnalysis = changeRequiresReAnalysisReport;
		this.dependentOptions = dependentOptions;
	}

	/**
	 * Constructor.
	 * 
	 * @param name        name (human readable) of the option. May contain blanks.
	 * @param description description (short) of the option
	 * @param multilineText whether the value is a multiline text
	 * @param behaviour method of retrieval and assignment of values
	 */
	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		// This constructor leaves changeRequiresReAnalysis false and dependentOptions null.
		super(name, description, EConfigVisibility.DEFAULT);
		// An interface as validator class means no validation; see validateValue.
		this.validatorClass = IOptionValueValidator.class;
		this.behaviour = behaviour;
		this.type = behaviour.getTypeName();
		this.collectionType = null;
		this.multilineText = multilineText;
	}

	/** {@inheritDoc} */
	@Override
	public Object getObjectInstance() {
		return getConfiguration();
	}

	/** {@inheritDoc} */
	@Override
	void setConfiguration(ConfigurationBase configuration) {
		super.setConfiguration(configuration);
		// The default is captured from the field's value at the moment of attachment, so fields
		// must be initialised before autoExpose runs.
		defaultValue = retrieveValue();
	}

	/**
	 * Get the current value of the option from its behaviour.
	 * 
	 * @return the value of the option.
	 */
	public Object retrieveValue() {
		return behaviour.retrieveValue();
	}

	/** Returns a string representation of the value of this option */
	public String retrieveValueAsString() {
		Object value = retrieveValue();
		if (value == null) {
			return null;
		}
		return String.valueOf(value);
	}

	/** {@inheritDoc} */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// this kind of config element is not dependent on a specific tool chain
		return true;
	}

	/**
	 * Sets the option to the given string value. This method will try to find an
	 * appropriate validator for the value and raise an exception if the value is invalid.
	 */
	@Override
	public void setValue(String optionValue) throws ProjectConfigurationException {
		// Validation runs before parsing and also sees null, so validators must tolerate null.
		validateValue(optionValue);

		// Null means keep the current value; it is written back unchanged.
		if (optionValue == null) {
			// if optionValue is null, use the current value of the option
			storeValue(retrieveValue());
		} else {
			// parse the value and store it here
			storeValue(parseValue(optionValue));
		}
	}

	/** Stores <code>value</code> in this descriptor. */
	protected void storeValue(Object value) throws AssertionError {
		behaviour.storeValue(value);
	}

	/**
	 * Validates <code>optionValue</code>.
	 */
	@SuppressWarnings("unchecked")
	private void validateValue(String optionValue) throws ProjectConfigurationException {
		// The annotation default is the IOptionValueValidator interface itself, which cannot be
		// instantiated, so it is treated as having no validator.
		if (validatorClass == null || validatorClass.isInterface()) {
			// no (valid) validator given, we can skip the validation
			return;
		}

		try {
			validatorClass.newInstance().validate(optionValue);
		} catch (InstantiationException | IllegalAccessException e) {
			// A validator class lacking an accessible no-argument constructor fails as an
			// assertion, not as a configuration error.
			CCSMAssert.fail("Could not create validator class " + validatorClass + ": " + e.getMessage());
		}
	}

	/**
	 * Sets the option's value and default value to the given string value. This method
	 * will try to find an appropriate validator for the value and raise an exception if
	 * the value is invalid. This differs from <code>setValue</code> in that not just the
	 * option's value but also its default value is changed.
	 */
	public void setValueAndDefaultValue(String optionValue) throws ProjectConfigurationException {
		setValue(optionValue);
		// Reads back the stored value so the default matches exactly what was parsed and stored.
		defaultValue = retrieveValue();
	}

	/**
	 * Parses <code>optionValue</code> into the corresponding Java object.
	 * 
	 * @throws ProjectConfigurationException in case parsing fails.
	 */
	protected abstract Object parseValue(String optionValue) throws ProjectConfigurationException;

	/** Get a comparator to sort by {@link EConfigVisibility} */
	public static Comparator<ConfigOptionDescriptorBase> getByVisibilityComparator() {
		return new Comparator<ConfigOptionDescriptorBase>() {

			/** {@inheritDoc} */
			@Override
			public int compare(ConfigOptionDescriptorBase descriptor1, ConfigOptionDescriptorBase descriptor2) {
				// Sorts by the enum's declaration order of visibility.
				return descriptor1.getVisibility().compareTo(descriptor2.getVisibility());
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public boolean isActive() {
		// Options never count as active, so a group made only of options is inactive.
		return false;
	}
}
