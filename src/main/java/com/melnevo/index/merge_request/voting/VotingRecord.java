package com.melnevo.index.merge_request.voting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Persistable compact representation of a vote.
 */
@ExportToTypeScript
public class VotingRecord implements Serializable {

	private static final long serialVersionUID = -1L;

	/**
	 * Set when the object is constructed, so a record deserialized by Java serialization keeps the
	 * stored time.
	 */
	@JsonProperty("timestamp")
	public final long timestamp = System.currentTimeMillis();

	@JsonProperty("state")
	public final EVotingState state;

	/**
	 * Null for unvoted records and for errors converted from storage failures.
	 */
	@JsonProperty("commit")
	public final @Nullable CommitDescriptor commit;

	@JsonProperty("comment")
	public final String comment;

	@ExportToTypeScript
	public enum EVotingState {
		/** Melnevo successfully voted on this commit. */
		VOTED,
		/** This revision was skipped intentionally. */
		SKIPPED,
		/** An error occurred during the voting process */
		ERROR,
		/** Melnevo successfully voted positively on this commit. */
		VOTED_POSITIVE,
		/** Melnevo successfully voted negatively on this commit. */
		VOTED_NEGATIVE,
		/** Melnevo has not voted yet */
		UNVOTED
	}

	/**
	 * Private so records are made only through the factories, which fix the state for each case.
	 */
	private VotingRecord(EVotingState state, CommitDescriptor commit, String comment) {
		this.state = state;
		this.commit = commit;
		this.comment = comment;
	}

	public EVotingState getState() {
		return state;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public String toString() {
		return "VotingRecord{" +
				"timestamp=" + timestamp +
				", state=" + state +
				", comment='" + comment + '\'' +
				'}';
	}

	/**
	 * The caller picks the state; the recorder passes only VOTED, VOTED_POSITIVE or VOTED_NEGATIVE
	 * here.
	 */
	static VotingRecord successful(EVotingState state, CommitDescriptor commit, String comment) {
		return new VotingRecord(state, commit, comment);
	}

	/** internal error */
	static VotingRecord error(CommitDescriptor commit, String comment) {
		return new VotingRecord(EVotingState.ERROR, commit, comment);
	}

	public static VotingRecord skipped(CommitDescriptor commit, String comment) {
		return new VotingRecord(EVotingState.SKIPPED, commit, comment);
	}

	/**
	 * The only factory that leaves commit null; used as the state before any vote is stored.
	 */
	public static VotingRecord unvoted() {
		return new VotingRecord(EVotingState.UNVOTED, null, "Melnevo has not yet voted.");
	}
}
