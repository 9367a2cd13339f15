package com.melnevo.ide.commons.findings;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;
import java.util.Optional;

/**
 * A finding as the plug-in shows it: the data of a Melnevo finding together with the local resource it lies in and
 * the resource in Melnevo it was reported for. Lines are one-based; 0 means the finding has no line (e.g. it
 * concerns the whole file).
 */
public final class Finding {

	/** The id of the finding in Melnevo. */
	private final String id;

	/** The message of the finding. */
	private final String message;

	/** The category of the finding. */
	private final String category;

	/** The group of the finding within its category. */
	private final String group;

	/** The first line of the finding (one-based), 0 if none. */
	private final int firstLine;

	/** The last line of the finding (one-based), 0 if none. */
	private final int lastLine;

	/** The assessment of the finding. */
	private final EAssessment assessment;

	/** The branch the finding was found on, {@code null} if unknown. */
	private final String baseBranch;

	/** The local resource that contains the finding. */
	private final ResourceReference localResource;

	/** The resource in Melnevo the finding was reported for. */
	private final RemoteResourceReference remoteResource;

	/** Constructor. */
	public Finding(String id, String message, String category, String group, int firstLine, int lastLine,
			EAssessment assessment, String baseBranch, ResourceReference localResource,
			RemoteResourceReference remoteResource) {
		this.id = Objects.requireNonNull(id);
		this.message = message;
		this.category = category;
		this.group = group;
		this.firstLine = firstLine;
		this.lastLine = lastLine;
		this.assessment = Objects.requireNonNull(assessment);
		this.baseBranch = baseBranch;
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
	}

	/** Returns the id of the finding in Melnevo. */
	public String getId() {
		return id;
	}

	/** Returns the message of the finding. */
	public String getMessage() {
		return message;
	}

	/** Returns the category of the finding. */
	public String getCategory() {
		return category;
	}

	/** Returns the group of the finding within its category. */
	public String getGroup() {
		return group;
	}

	/** Returns the first line (one-based), 0 if the finding has no line. */
	public int getFirstLine() {
		return firstLine;
	}

	/** Returns the last line (one-based), 0 if the finding has no line. */
	public int getLastLine() {
		return lastLine;
	}

	/** Returns the assessment of the finding. */
	public EAssessment getAssessment() {
		return assessment;
	}

	/** Returns the branch the finding was found on, if known. */
	public Optional<String> getBaseBranch() {
		return Optional.ofNullable(baseBranch);
	}

	/** Returns the local resource that contains the finding. */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	/** Returns the resource in Melnevo the finding was reported for. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		Finding that = (Finding) other;
		return firstLine == that.firstLine && lastLine == that.lastLine && Objects.equals(id, that.id)
				&& Objects.equals(message, that.message) && Objects.equals(category, that.category)
				&& Objects.equals(group, that.group) && assessment == that.assessment
				&& Objects.equals(baseBranch, that.baseBranch) && Objects.equals(localResource, that.localResource)
				&& Objects.equals(remoteResource, that.remoteResource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, message, category, group, firstLine, lastLine, assessment, baseBranch, localResource,
				remoteResource);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
