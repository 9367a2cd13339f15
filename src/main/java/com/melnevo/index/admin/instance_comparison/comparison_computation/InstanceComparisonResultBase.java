package com.melnevo.index.admin.instance_comparison.comparison_computation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Result object of an {@link InstanceComparisonContributorBase}.
 */
@ExportToJavaScript
public abstract class InstanceComparisonResultBase implements Serializable {
	private static final long serialVersionUID = 1L;

	/** JSON field names. */
	private static final String CONTRIBUTOR_PROPERTY = "contributor";
	private static final String ONLY_IN_LOCAL_INSTANCE_PROPERTY = "onlyInLocalInstance";
	private static final String ONLY_IN_REMOTE_INSTANCE_PROPERTY = "onlyInRemoteInstance";
	private static final String DIFFS_PROPERTY = "diffs";

	/** The contributor that provided the result. */
	@JsonProperty(CONTRIBUTOR_PROPERTY)
	private final String contributor;

	/** Findings that are only present on the local instance. */
	@JsonProperty(ONLY_IN_LOCAL_INSTANCE_PROPERTY)
	protected final List<InstanceComparisonDiffEntry> onlyInLocalInstance;

	/** Findings that are only present on the remote instance. */
	@JsonProperty(ONLY_IN_REMOTE_INSTANCE_PROPERTY)
	protected final List<InstanceComparisonDiffEntry> onlyInRemoteInstance;

	/** Diffs of findings that are present on both instances. */
	@JsonProperty(DIFFS_PROPERTY)
	protected final List<InstanceComparisonDiffEntry> diffs;

	/** Constructor. */
	@JsonCreator
	public InstanceComparisonResultBase(@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
			@JsonProperty(ONLY_IN_LOCAL_INSTANCE_PROPERTY) List<InstanceComparisonDiffEntry> onlyInLocalInstance,
			@JsonProperty(ONLY_IN_REMOTE_INSTANCE_PROPERTY) List<InstanceComparisonDiffEntry> onlyInRemoteInstance,
			@JsonProperty(DIFFS_PROPERTY) List<InstanceComparisonDiffEntry> diffs) {
		// The lists are stored as given, without copying, so later changes by the caller show
		// through the getters.
		this.contributor = contributor;
		this.onlyInLocalInstance = onlyInLocalInstance;
		this.onlyInRemoteInstance = onlyInRemoteInstance;
		this.diffs = diffs;
	}

	/** Getter. */
	public String getContributor() {
		return contributor;
	}

	/** Getter. */
	public List<InstanceComparisonDiffEntry> getOnlyInLocalInstance() {
		return onlyInLocalInstance;
	}

	/** Getter. */
	public List<InstanceComparisonDiffEntry> getOnlyInRemoteInstance() {
		return onlyInRemoteInstance;
	}

	/** Getter. */
	public List<InstanceComparisonDiffEntry> getDiffs() {
		return diffs;
	}

	/** Returns true iff all three lists of diff entries are empty. */
	public boolean isEmpty() {
		// All three lists must be non-null, otherwise this throws a NullPointerException; the
		// trigger passes empty lists, not null.
		return onlyInLocalInstance.isEmpty() && onlyInRemoteInstance.isEmpty() && diffs.isEmpty();
	}
}
