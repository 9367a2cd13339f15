package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Single entry in a history of a method. */
@ExportToJavaScript
public class MethodHistoryEntry extends CommitAssociatedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the file containing the method. */
	@JsonProperty("uniformPath")
	public final String uniformPath;

	/** Author of the commit in which the method was changed. */
	@JsonProperty("author")
	public final String author;

	/** The commit message of the commit in which the method was changed. */
	@JsonProperty("message")
	public final String message;

	/** The revision number of the commit in which the method was changed. */
	@JsonProperty("revision")
	public final String revision;

	/** The way the method was changed (added, modified, ...). */
	@JsonProperty("methodChangeType")
	public final EMethodChangeType methodChangeType;

	/** Starting offset of the relevant method. */
	@JsonProperty("startOffset")
	public final int startOffset;

	/** End offset of the relevant method. */
	@JsonProperty("endOffset")
	public final int endOffset;

	/** Line where the relevant method is declared. */
	@JsonProperty("startLine")
	public final int startLine;

	/** The name of the relevant method. */
	@JsonProperty("methodName")
	public final String methodName;

	/** The test partitions to which the method was changed. */
	@JsonProperty("testPartition")
	public final String testPartition;

	/** Origin uniform path linked to this method history at this time. Should be null for deleted or new methods. */
	@JsonProperty("originPath")
	public final String originPath;

	/**
	 * Origin method name linked to this method history at this time, Should be null for deleted or new methods.
	 */
	@JsonProperty("originMethodName")
	public final String originMethodName;

	/**
	 * Id of the repository to which this history's uniform path belongs.
	 */
	@JsonProperty("repositoryIdentifier")
	public final String repositoryIdentifier;

	/** Constructor. All final fields are created using the given parameters. */
	public MethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region, int startLine,
			String methodName, RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType, String originPath,
			String originMethodName, String testPartition) {
		// The repository log must not be null. Author, message, revision and repository id are
		// read from it once, so later setMessage or setAuthor calls on the log do not reach this
		// entry.
		super(commit);
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.methodName = methodName;
		this.author = repositoryLog.getAuthor();
		this.message = repositoryLog.getMessage();
		this.revision = repositoryLog.getRevision();
		this.repositoryIdentifier = repositoryLog.getRepositoryIdentifier();
		this.methodChangeType = methodChangeType;
		// Both offsets come from the region, which must not be null.
		this.startOffset = region.getStart();
		this.endOffset = region.getEnd();
		this.originPath = originPath;
		this.originMethodName = originMethodName;
		this.testPartition = testPartition;
	}

	/**
	 * Returns whether the method change type is one of the types addressing the change range.
	 */
	public boolean isEntryAddressingChange() {
		// Only ADDED, MODIFIED and BRANCHED_MODIFIED count. Every other type, including null,
		// yields false.
		return methodChangeType == EMethodChangeType.ADDED || methodChangeType == EMethodChangeType.MODIFIED
				|| methodChangeType == EMethodChangeType.BRANCHED_MODIFIED;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The commit must be set, otherwise this throws a NullPointerException.
		return "" + getCommit().toString() + " " + uniformPath + "#" + methodName + " " + methodChangeType;
	}

	/** Returns the {@link #methodChangeType}. */
	public EMethodChangeType getMethodChangeType() {
		return methodChangeType;
	}

	/** @returns {@link #repositoryIdentifier}. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}
}
