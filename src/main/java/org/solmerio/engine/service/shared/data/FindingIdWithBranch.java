package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * This wraps the finding id and the branch name that are necessary to
 * uniquely identify a finding.
 */
@ExportToJavaScript
public class FindingIdWithBranch implements Serializable {

	/** Version of this class for serializability. */
	private static final long serialVersionUID = 1;

	/** The name of the {@link #findingId} attribute. */
	private static final String FINDING_ID_PROPERTY = "findingId";
	/** The name of the {@link #branchName} attribute. */
	private static final String BRANCH_NAME_PROPERTY = "branchName";

	/** The finding id. */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** The name of the branch in which the finding resides. */
	@JsonProperty(BRANCH_NAME_PROPERTY)
	@Nullable
	private String branchName;

	/** Constructor. Does not check for nullability. */
	@JsonCreator
	public FindingIdWithBranch(
			@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(BRANCH_NAME_PROPERTY) String branchName) {
		// Either value may be null. A null branch name is kept as is and reported as an empty
		// Optional.
		this.findingId = findingId;
		this.branchName = branchName;
	}

	/** Returns the finding id. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the branch name. */
	public Optional<String> getBranchName() {
		return Optional.ofNullable(branchName);
	}

	/** Sets the branch name */
	public void setBranchName(String branchName) {
		// The branch name takes part in equals and hashCode. Changing it while the object is a key
		// in a hash-based collection makes it unfindable there.
		this.branchName = branchName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes means a subclass instance is never equal to a plain instance, even
		// with identical fields.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FindingIdWithBranch that = (FindingIdWithBranch) o;
		// Two ids without a branch are equal to each other, but never equal to the same id with a
		// named branch.
		return Objects.equals(findingId, that.findingId) &&
				Objects.equals(branchName, that.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(findingId, branchName);
	}

}
