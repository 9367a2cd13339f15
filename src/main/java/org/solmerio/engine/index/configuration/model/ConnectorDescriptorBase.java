package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for connector descriptors, which are instantiated for each project
 * depending on the {@link ConnectorInstance}s configured in that project.
 * 
 */
public abstract class ConnectorDescriptorBase extends ConfigurationBase
		implements Comparable<ConnectorDescriptorBase> {

	/** Notification added to the tooltip of the exclude and include list boxes. */
	protected static final String COMMENTS_TOOLTIP = "\nLines starting with '##' are ignored.";

	/** The type of this connector */
	public final EConnectorType connectorType;

	/** The associated connector enum for this connector instance. */
	public final IConnectorEnum<?> connectorEnum;

	/** A map from option names to their descriptors. */
	@XStreamOmitField
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> optionByName = new HashMap<>();

	/**
	 * The unique project id associated with the project of this
	 * {@link ConnectorInstance}.
	 */
	private String projectId;

	/** Constructor */
	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
	}

	/** Returns the readable name associated with the connector enum */
	public String getName() {
		// Name, description and both URLs come from connectorEnum, so a null enum makes these
		// getters and compareTo throw.
		return connectorEnum.getReadableName();
	}

	/** Returns the type of this connector. */
	public EConnectorType getConnectorType() {
		return connectorType;
	}

	/** Returns the description associated with the connector enum */
	public String getDescription() {
		return connectorEnum.getDescription();
	}

	/** Returns the website URL */
	public String getUrl() {
		return connectorEnum.getWebsiteUrl();
	}

	/** Returns the logo URL */
	public String getLogoUrl() {
		return connectorEnum.getLogoUrl();
	}

	/**
	 * Adds the given option and adds it to the lookup map.
	 * 
	 * @see #optionByName
	 */
	@Override
	protected void addOption(ConfigOptionDescriptorBase option) {
		// The base class registers the option first, so if it throws, the lookup map is left
		// unchanged. A later option with the same name replaces the earlier one in the map.
		super.addOption(option);
		optionByName.put(option.getName(), option);
	}

	/**
	 * Returns the configuration option with the given name, or <code>null</code>
	 * if no option with this name exists.
	 */
	public ConfigOptionDescriptorBase getOptionByName(String name) {
		// XStream and Jackson skip the lookup map, so it only holds options added through
		// addOption on this instance.
		return optionByName.get(name);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This class is not capable of storing metrics so this method in contrast to
	 * {@link ConfigurationBase#addMetricDescriptor(MetricDescriptor)} is not
	 * allowed to be called!
	 */
	@Override
	protected void addMetricDescriptor(MetricDescriptor metric) {
		// Throwing makes any path that tries to attach a metric to a connector fail loudly instead
		// of storing it without effect.
		throw new UnsupportedOperationException("Connectors may not have metrics!");
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This class is not capable of storing findings so this method in contrast to
	 * {@link ConfigurationBase#addFindingDescriptor(FindingDescriptor)} is not
	 * allowed to be called!
	 */
	@Override
	protected void addFindingDescriptor(FindingDescriptor finding) {
		throw new UnsupportedOperationException("Connectors may not have findings!");
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(ConnectorDescriptorBase other) {
		// Ordering uses only the readable name, so two descriptors of the same connector enum
		// compare as 0. A sorted set keeps just one of them.
		return getName().compareTo(other.getName());
	}

	/**
	 * Asserts that the given list is not empty. If there is an error, it adds
	 * the description.
	 *
	 * @param object
	 *            the list to check.
	 * @param description
	 *            a descrption of the thing that is not empty (e.g. the label of
	 *            an option or field). This is used to generate a human-readable
	 *            error message.
	 */
	protected void checkNotEmpty(List<String> object, String description) throws ProjectConfigurationException {
		if (object.isEmpty()) {
			// For description "Branches" and error location "repo A", the message is "Error: list
			// Branches in repo A may not be empty!". A null list throws before this check.
			throw new ProjectConfigurationException("Error: list " + description + getFormattedErrorLocation()
					+ " may not be empty!");
		}
	}

	/**
	 * Asserts that the given string is not empty. If there is an error, it adds
	 * the description.
	 *
	 * @param object
	 *            the string to check.
	 * @param description
	 *            a descrption of the thing that is not empty (e.g. the label of
	 *            an option or field). This is used to generate a human-readable
	 *            error message.
	 */
	protected void checkNotEmpty(String object, String description) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(object)) {
			throw new ProjectConfigurationException("Error: value " + description + getFormattedErrorLocation()
					+ " may not be empty!");
		}
	}

	/**
	 * Asserts that the given value is not negative. If there is an error, it
	 * adds the description.
	 *
	 * @param object
	 *            the value to check.
	 * @param description
	 *            a descrption of the thing that is not negative (e.g. the label
	 *            of an option or field). This is used to generate a
	 *            human-readable error message.
	 */
	protected void checkNonNegative(double object, String description) throws ProjectConfigurationException {
		// Zero passes. NaN also passes, because NaN < 0 is false.
		if (object < 0) {
			throw new ProjectConfigurationException("Error: value " + description + getFormattedErrorLocation()
					+ " may not be negative!");
		}
	}

	/**
	 * Returns the error location for validation messages formatted as " in
	 * LOCATION" or the empty string if there is no error location.
	 */
	private String getFormattedErrorLocation() {
		// Subclasses that do not override getErrorLocation return null here.
		String errorLocation = getErrorLocation();
		if (StringUtils.isEmpty(errorLocation)) {
			// With no location the message simply drops the suffix, e.g. "Error: value Url may not
			// be empty!".
			return "";
		}

		// For location "repo A" this yields " in repo A", including the leading space.
		return " in " + errorLocation;
	}

	/** Returns the error location for validation messages. */
	protected String getErrorLocation() {
		// by default, return null (meaning: no info here) so subclasses that
		// don't implement this don't break
		return null;
	}

	/**
	 * Validates this source. May throw exceptions if configuration is invalid.
	 */
	public abstract void validate() throws ConnectorValidationException;

	/**
	 * Stores all data. Can be used to store file data etc.
	 */
	public abstract void storeConfigurationData(SchemaAwareStorageSystem storageSystem) throws StorageException;

	/** Returns the unique project id associated with this project. */
	public String getProjectId() {
		// Stays null until setProjectId is called, because the constructor does not set it.
		return projectId;
	}

	/** Sets the unique project id associated with this Melnevo project. */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
