package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A configuration of a project. Contains the name, analysis profile, and
 * connectors to the source and issue data storages of a project.
 */
@ExportToJavaScript
public class ProjectConfiguration implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * These constants are used by both the field annotations and the creator parameters, which
	 * keeps the JSON names of the two in step.
	 */
	private static final String NAME_PROPERTY = "name";

	private static final String ID_PROPERTY = "id";

	private static final String PROFILE_PROPERTY = "profile";

	/** The name of the project. */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/** The id of the project. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** An alias for the project configuration. */
	@JsonProperty("alias")
	private String alias;

	/** A description for the project configuration. */
	@JsonProperty("description")
	private String description;

	/** The name of the analysis profile used in this project. */
	@JsonProperty(PROFILE_PROPERTY)
	private String profile;

	/**
	 * The optionally embedded profile.
	 */
	@JsonProperty("embeddedProfile")
	private AnalysisProfile embeddedProfile;

	/** The metric threshold configuration for this project. */
	@JsonProperty("metricThresholdConfiguration")
	private MetricThresholdConfiguration metricThresholdConfiguration;

	/** The configuration of the connectors. */
	@JsonProperty("connectors")
	private final List<ConnectorConfiguration> connectors = new ArrayList<>();

	/**
	 * Constructor for Jackson.
	 */
	@JsonCreator
	public ProjectConfiguration(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(PROFILE_PROPERTY) String profile) {
		// Only name, id and profile are set through the constructor. Jackson fills the other
		// annotated fields after construction.
		this.name = name;
		// The id is final and has no setter, so it cannot change once the object is created.
		this.id = id;
		this.profile = profile;
	}

	/**
	 * Returns the name of the project.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the project.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the alias of the project.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Sets the alias of the project.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Returns the description of the project.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of the project.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the id of the project.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the name of the analysis profile used in this project.
	 */
	public String getAnalysisProfileName() {
		return profile;
	}

	/**
	 * Sets the analysis profile used in this project.
	 */
	public void setAnalysisProfileName(String profile) {
		this.profile = profile;
	}

	/**
	 * Returns the optionally embedded profile, may be {@code null}.
	 */
	public AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** Sets the embedded profile. */
	public void setEmbeddedProfile(AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/**
	 * Returns the configuration of the connectors to retrieve the data of this
	 * project.
	 */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		return CollectionUtils.asUnmodifiable(connectors);
	}

	/** Retrieve the connectors with a specific connector type, wrap the result in a list. */
	public List<ConnectorConfiguration> getConnectorsByName(String connectorName) {
		// Despite the method name, this matches on the connector type. It returns an empty list
		// when no connector has that type.
		return CollectionUtils.filter(getConnectors(),
				config -> config.getType().equals(connectorName));
	}

	/**
	 * Adds the configuration for a connector for this project.
	 */
	public void addConnector(ConnectorConfiguration connector) {
		connectors.add(connector);
	}

	/**
	 * Get {@link #metricThresholdConfiguration} - may return {@code null}.
	 */
	public MetricThresholdConfiguration getMetricThresholdConfiguration() {
		return metricThresholdConfiguration;
	}

	/** Set {@link #metricThresholdConfiguration}. */
	public void setMetricThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration) {
		this.metricThresholdConfiguration = metricThresholdConfiguration;
	}

	/**
	 * Returns an error message if the id or the name contains invalid characters.
	 */
	public Optional<String> validateIdentifiers() {
		// Both checks always run, so the message can report both problems at once, e.g. "<id
		// error>, <name error>".
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getId(), "Id").ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name").ifPresent(errorMessageJoiner::add);

		// A joiner with nothing added has length 0, so valid identifiers yield an empty Optional.
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}
		return Optional.empty();
	}

}
