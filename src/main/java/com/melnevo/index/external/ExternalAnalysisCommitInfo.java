package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The information stored with each commit of external analysis results (see
 * {@link ExternalAnalysisResultIndex}): the partition the upload went to, who uploaded it with
 * which message, and which elements were added, changed or deleted.
 */
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The partition of the upload. */
	private final String partition;

	/** The user who uploaded. */
	private final String username;

	/** The message of the upload. */
	private final String message;

	/** The elements (uniform paths, without partition) added, changed or deleted by the upload. */
	private final KeyDelta fileDelta;

	/** Creates the commit info for the upload of the session, written at the given commit. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, ExternalAnalysisSessionInfo session, KeyDelta fileDelta) {
		super(commit);
		this.partition = session.getPartition();
		this.username = session.getUsername();
		this.message = session.getMessage();
		this.fileDelta = fileDelta;
	}

	/** Creates a copy of the commit info with another file delta. */
	public ExternalAnalysisCommitInfo(ExternalAnalysisCommitInfo other, KeyDelta fileDelta) {
		super(other.getCommit());
		this.partition = other.partition;
		this.username = other.username;
		this.message = other.message;
		this.fileDelta = fileDelta;
	}

	/** Returns the partition of the upload. */
	public String getPartition() {
		return partition;
	}

	/** Returns the user who uploaded. */
	public String getUsername() {
		return username;
	}

	/** Returns the message of the upload. */
	public String getMessage() {
		return message;
	}

	/** Returns the elements added, changed or deleted by the upload. */
	public KeyDelta getFileDelta() {
		return fileDelta;
	}

	@Override
	public String toString() {
		return getCommit() + " (" + partition + ")";
	}
}
