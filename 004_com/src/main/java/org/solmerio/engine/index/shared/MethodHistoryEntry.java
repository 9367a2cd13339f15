package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** A history entry for a method of a source file. */
@ExportToJavaScript
public class MethodHistoryEntry extends CommitAssociatedObjectBase {

	/** */
	private static final long serialVersionUID = 1L;

	/**
	 * The uniform path of the artifact from the transaction which is assigned to
	 * the {@link MethodAnalysisResult}.
	 */
	@JsonProperty(value = "uniformPath")
	public final String uniformPath;

	/** The entry author. */
	@JsonProperty(value = "author")
	public final String author;

	/** The commit message. */
	@JsonProperty(value = "message")
	public final String message;

	/** Revision number (a transaction id). */
	@JsonProperty(value = "revision")
	public final String revision;

	/** How the method changed. */
	@JsonProperty(value = "methodChangeType")
	public final EMethodChangeType methodChangeType;

	/**
	 * Start offset of the method or initializer body.
	 */
	@JsonProperty(value = "startOffset")
	public final int startOffset;

	/** End offset of the method or initializer body. */
	@JsonProperty(value = "endOffset")
	public final int endOffset;

	/** Start line of the method or initializer body. */
	@JsonProperty(value = "startLine")
	public final int startLine;

	/** Name of the corresponding method (can also be an initializer). */
	@JsonProperty(value = "methodName")
	public final String methodName;

	/** Test/Production category of this entry. */
	@JsonProperty(value = "testPartition")
	public final String testPartition;

	/** The path where this method was before (changed/moved/captured). */
	@JsonProperty(value = "originPath")
	public final String originPath;

	/**
	 * The method name for the previous method (changed/moved/captured).
	 */
	@JsonProperty(value = "originMethodName")
	public final String originMethodName;

	/** Repository identifier. */
	@JsonProperty(value = "repositoryIdentifier")
	public final String repositoryIdentifier;

	/** Constructor. */
	public MethodHistoryEntry(CommitDescriptor commitDescriptor,
			String uniformPath, OffsetBasedRegion methodRegion,
			int startLine, String methodName, RepositoryLogEntry repositoryLogEntry,
			EMethodChangeType methodChangeType, String originPath,
			String previousMethodName, String testPartition) {

		// repositoryLogEntry and methodRegion are dereferenced here, so neither may be null.
		super(commitDescriptor);

		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.methodName = methodName;

		// Author, message, revision and repository identifier are read once at construction. Later
		// calls to setAuthor or setMessage on the log entry do not change this entry.
		this.author = repositoryLogEntry.getAuthor();
		this.message = repositoryLogEntry.getMessage();
		this.revision = repositoryLogEntry.getRevision();
		this.repositoryIdentifier = repositoryLogEntry.getRepositoryIdentifier();

		this.methodChangeType = methodChangeType;

		// Only the start and end of the region are kept, not the region object.
		this.startOffset = methodRegion.getStart();
		this.endOffset = methodRegion.getEnd();

		this.originPath = originPath;
		// The previousMethodName parameter is exposed in JSON as originMethodName.
		this.originMethodName = previousMethodName;

		this.testPartition = testPartition;
	}

	/** Returns commit, path, method name and change type of this entry. */
	@Override
	public String toString() {
		return getCommit().toString() + " " + uniformPath + "#" + methodName + " " + methodChangeType;
	}

	/** Returns the method change type. */
	public EMethodChangeType getMethodChangeType() {
		return this.methodChangeType;
	}

	/** Returns the repository identifier */
	public String getRepositoryIdentifier() {
		return this.repositoryIdentifier;
	}

}
