package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A single entry in a logical repository log that stating that a new revision of a path has been added. */
@ExportToJavaScript
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Uniform path of file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Flag signaling that file was deleted. */
	@JsonProperty("deleted")
	private final boolean deleted;

	/** Constructor. */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted) {
		super(commit);
		this.uniformPath = uniformPath;
		// A true value marks the revision that removed the file.
		this.deleted = deleted;
	}

	/** Returns {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns {@link #deleted}. */
	public boolean isDeleted() {
		return deleted;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Only the timestamp and the path are printed; the deleted flag is not shown.
		return getTimestamp() + " " + uniformPath + "";
	}

}
