package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.shared.ServiceUtils;

/**
 * Single entry in the metric schema change to be recorded.
 */
public class MetricSchemaChangeEntry implements Serializable {

	/** Version of this class for serializability. */
	private static final long serialVersionUID = 1;

	/** The name of the metric id attribute. */
	private static final String METRIC_ID_PROPERTY = "metricId";

	/** The name of the analysis group attribute. */
	private static final String ANALYSIS_GROUP_PROPERTY = "analysisGroup";

	/** The name of the {@link #metricDefinition} attribute. */
	private static final String METRIC_DEFINITION_PROPERTY = "metricDefinition";

	/**
	 * The metric id by which a metric can be addressed in a repository.
	 */
	@JsonProperty(METRIC_ID_PROPERTY)
	private final String metricId;

	/**
	 * The analysis group to which the metric belongs.
	 */
	@JsonProperty(ANALYSIS_GROUP_PROPERTY)
	private final String analysisGroup;

	/**
	 * The metric definition, such as name, description, etc.
	 */
	@JsonProperty(METRIC_DEFINITION_PROPERTY)
	private final MetricDirectorySchemaEntry metricDefinition;

	/** Constructor */
	@JsonCreator
	public MetricSchemaChangeEntry(@JsonProperty(METRIC_ID_PROPERTY) String metricId,
			@JsonProperty(ANALYSIS_GROUP_PROPERTY) String analysisGroup,
			@JsonProperty(METRIC_DEFINITION_PROPERTY) MetricDirectorySchemaEntry metricDefinition) {
		this.metricId = metricId;
		this.analysisGroup = analysisGroup;
		this.metricDefinition = metricDefinition;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The label metricDirectoryEntry follows the getter name, not the field name
		// metricDefinition.
		return "MetricSchemaChangeEntry [metricId=" + metricId + ", analysisGroup=" + analysisGroup
				+ ", metricDirectoryEntry=" + metricDefinition + "]";
	}

	/** @see #metricId */
	public String getMetricId() {
		return metricId;
	}

	/** @see #analysisGroup */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/** @see #metricDefinition */
	public MetricDirectorySchemaEntry getMetricDirectoryEntry() {
		return metricDefinition;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Identity rests on metricId alone, matching equals. Entries with the same id but a
		// different group or definition count as equal, so a set keeps one entry per metric id. A
		// null metricId throws here.
		return metricId.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// instanceof, unlike a class comparison, lets subclass instances equal plain ones when
		// their ids match.
		if (!(other instanceof MetricSchemaChangeEntry))
			return false;

		return metricId.equals(((MetricSchemaChangeEntry) other).metricId);
	}

	/**
	 * Validates metric id and naming (especially whether the identifiers in the
	 * entry are valid).
	 */
	public Optional<String> validateIdentifiers() {
		// Each invalid identifier contributes its own message, so all problems are reported at
		// once.
		StringJoiner errorMessageJoiner = new StringJoiner(", ");

		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMetricId(), "Metric id")
				.ifPresent(errorMessageJoiner::add);
		// Dereferences the definition, so an entry without a metric definition fails here instead
		// of being reported as invalid.
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMetricDirectoryEntry().getName(), "Name")
				.ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getAnalysisGroup(), "Group name")
				.ifPresent(errorMessageJoiner::add);

		// Messages are joined with ", " and end with a period, for example "A, B.". An empty
		// result means all three identifiers are valid.
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString() + '.');
		} else {
			return Optional.empty();
		}
	}
}
