package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores metadata of external analysis uploads. Note that objects of this class
 * are persisted.
 */
public class ExternalAnalysisSessionInfo implements Serializable {

	/** ID. */
	private static final long serialVersionUID = 1L;

	/** The session ID. */
	private final String sessionId;

	/** The expected commit. */
	private final CommitDescriptor commit;

	/** User who owns this session. */
	private final String username;

	/** User provided message. */
	private final String message;

	/** The partition this session is written into. */
	private final String partition;

	/** Flag whether this session is still open. */
	private boolean open = true;

	/**
	 * If true, the uploaded external analysis is to be moved to the most-recent
	 * commit.
	 */
	private final boolean moveUploadToLastCommit;

	/** Constructor */
	public ExternalAnalysisSessionInfo(String sessionId, CommitDescriptor commit, String username, String message,
			String partition, boolean moveToLastCommit) throws StorageException {
		this.sessionId = sessionId;
		this.commit = commit;
		this.username = username;
		this.message = message;

		// Validation comes before assignment, so no session with an invalid partition name is ever
		// created or persisted.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);
		this.partition = partition;
		moveUploadToLastCommit = moveToLastCommit;
	}

	/** See {@link #sessionId}. */
	public String getSessionId() {
		return sessionId;
	}

	/** See {@link #commit}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** See {@link #username}. */
	public String getUsername() {
		return username;
	}

	/** See {@link #message}. */
	public String getMessage() {
		return message;
	}

	/** See {@link #partition}. */
	public String getPartition() {
		return partition;
	}

	/** See {@link #open}. */
	public boolean isOpen() {
		return open;
	}

	/** Marks this session as closed. */
	public void setCommitted() {
		// There is no way back to open: once committed, a session stays closed.
		open = false;
	}

	/** See {@link #moveUploadToLastCommit}. */
	public boolean shouldMoveUploadToLastCommit() {
		return moveUploadToLastCommit;
	}

	@Override
	public String toString() {
		// moveUploadToLastCommit and the open flag are left out of this text.
		return "ExternalAnalysisSessionInfo [sessionId=" + sessionId + ", commit=" + commit + ", username=" + username
				+ ", message=" + message + ", partition=" + partition + "]";
	}
}
