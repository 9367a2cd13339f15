package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

/**
 * Creates a JSON object with the properties of a finding id and an optional branch name.
 */
public class FindingIdWithBranch implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** This property is used to store the finding id. */
	private static final String FINDING_ID_PROPERTY = "findingId";

	/** This property is used to store the branch name. */
	private static final String BRANCH_NAME_PROPERTY = "branchName";

	/** The finding id */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** The branch name of the finding */
	@JsonProperty(BRANCH_NAME_PROPERTY)
	private String branchName;

	/**
	 * Creates a new <code>FindingIdWithBranch</code>
	 */
	@JsonCreator
	public FindingIdWithBranch(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(BRANCH_NAME_PROPERTY) String branchName) {
		// No null checks: Jackson may pass null for either property when it is missing from the
		// JSON.
		this.findingId = findingId;
		this.branchName = branchName;
	}

	/** Returns the finding id */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the branch name of the finding. */
	public Optional<String> getBranchName() {
		// A null branch, whether from JSON or the setter, is reported as an empty Optional.
		return Optional.ofNullable(branchName);
	}

	/** Sets the branch name of the finding */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}
}
