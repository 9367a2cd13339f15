/*
 * Pairs an element history entry (change type, commit, optional origin) with the uniform path of
 * the file it concerns. One constructor wraps an existing entry by copying its fields. The other
 * rebuilds the entry from JSON using the property names the superclass declares, so both forms
 * serialize alike.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A single entry in a repostiory files history. */
@ExportToJavaScript
public class RepositoryLogFileHistoryEntry extends ElementHistoryEntry {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The UniformPath property name. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Uniform path of file. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Constructor. */
	public RepositoryLogFileHistoryEntry(String uniformPath, ElementHistoryEntry elementHistory) {
		// The copy constructor takes the commit, change type and origin from the given entry, so
		// whatever checks ran when that entry was built carry over here.
		super(elementHistory);
		this.uniformPath = uniformPath;
	}

	/** JSON constructor. */
	@JsonCreator
	public RepositoryLogFileHistoryEntry(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
                                         @JsonProperty(ElementHistoryEntry.CHANGE_TYPE_PROPERTY) ERepositoryChangeType changeType,
                                         @JsonProperty(ElementHistoryEntry.ORIGIN_PATH_PROPERTY) String originPath,
                                         @JsonProperty(ElementHistoryEntry.ORIGIN_COMMIT_PROPERTY) CommitDescriptor originCommit,
                                         @JsonProperty("commit") CommitDescriptor commit) {
		// The superclass JSON constructor assigns these values without checking the change type,
		// so any combination in the input is accepted as given.
		super(changeType, originPath, originCommit, commit);
		this.uniformPath = uniformPath;
	}

	/** Returns the {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Ends with the change type, for example EDIT.
		return getTimestamp() + " " + uniformPath + " " + getChangeType();
	}

}
