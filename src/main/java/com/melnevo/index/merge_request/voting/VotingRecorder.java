/*
 * Runs one voting action for a single commit and stores its outcome in a VotingRecordIndex. record
 * first logs the commit with its revision from the RepositoryLogIndex, then runs the action. A
 * VOTED, VOTED_POSITIVE or VOTED_NEGATIVE result is stored with a generated comment. Any other
 * returned state stores nothing, and a thrown VotingException stores the record it carries. A
 * StorageException from the action becomes an Error record, while storage failures in the
 * recorder's own lookups and writes reach the caller.
 */
package com.melnevo.index.merge_request.voting;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;

public class VotingRecorder {

	private static final Logger LOGGER = LogManager.getLogger();

	private final VotingRecordIndex votingRecordIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	private final CommitDescriptor commit;
	/**
	 * Appended to the stored comment only in the default branch of getVotingComment.
	 */
	private final String reason;

	/**
	 * Create a recorder instance for a regular branch commit.
	 */
	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
						  CommitDescriptor commit) {
		// Delegates with a fixed reason text.
		this(votingRecordIndex, repositoryLogIndex, commit, "Voted on regular code commit");
	}

	/**
	 * Create a recorder instance for a specified purpose.
	 */
	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
						  CommitDescriptor commit, String reason) {
		this.votingRecordIndex = votingRecordIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.commit = commit;
		this.reason = reason;
	}

	/** Executes the given action, and then writes the resulting/possible errors to storage. */
	public void record(RecordedVotingAction action) throws StorageException {
		try {
			logCommitAndRevision();
			// vote turns a StorageException from the action into VotingException.Error, so the
			// catch below handles both kinds of failure.
			VotingRecord.EVotingState state = vote(action);

			// log success message
			if (state == VotingRecord.EVotingState.VOTED || state == VotingRecord.EVotingState.VOTED_NEGATIVE || state == VotingRecord.EVotingState.VOTED_POSITIVE) {
				// The record is built after the vote, so its timestamp is taken now, and its
				// comment looks up the revision again in the log index.
				votingRecordIndex.setVotingRecord(commit, VotingRecord.successful(state, commit, getVotingComment(state)));
				LOGGER.info(LoggingUtils.INTERACTION, (Supplier<?>) () -> "Successfully voted on " + commit);
			}
			// else do not store a successful record but keep an 'unvoted' state
		} catch (VotingException e) {
			// log error message
			if (e.getRecord().getState() == VotingRecord.EVotingState.ERROR) {
				LOGGER.error(LoggingUtils.INTERACTION, "Could not vote on " + commit + ": " + e.getMessage(), e);
			} else {
				LOGGER.info(LoggingUtils.INTERACTION,
						"Voting for " + commit + " terminated with state '" + e.getRecord().getState() +
								"' and message '" + e.getMessage() + "'");
			}

			// store voting record
			votingRecordIndex.setVotingRecord(commit, e.getRecord());
		}
	}

	private String getVotingComment(VotingRecord.EVotingState state) throws StorageException {
		// Example: with revision abc123 and VOTED_NEGATIVE this yields "Voted on code commit
		// abc123. The vote is negative due to findings being present."
		String comment = "Voted on code commit " + getRevision();
		switch (state) {
			case VOTED:
				comment += ". The vote is not marked as negative or positive.";
				break;
			case VOTED_POSITIVE:
				comment += ". The vote is positive due to no findings being present.";
				break;
			case VOTED_NEGATIVE:
				comment += ". The vote is negative due to findings being present.";
				break;
			default:
				comment += ". " + reason;
				break;
		}
		return comment;
	}

	/**
	 * Without a log entry the commit's string form plus a marker stands in, so the comment is
	 * still built.
	 */
	private String getRevision() throws StorageException {
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		if (repositoryLogEntry != null) {
			return repositoryLogEntry.getRevision();
		}
		return commit + " (Revision not available)";
	}

	/**
	 * Uses the same lookup as getRevision. The Supplier builds the message only if info logging is
	 * enabled.
	 */
	private void logCommitAndRevision() throws StorageException {
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		if (repositoryLogEntry != null) {
			LOGGER.info(LoggingUtils.INTERACTION,
					(Supplier<?>) () -> "Voting on " + commit + " with revision " + repositoryLogEntry.getRevision());
		} else {
			LOGGER.info(LoggingUtils.INTERACTION, (Supplier<?>) () -> "Voting on " + commit + " (Revision not available)");
		}
	}

	/**
	 * The Error gets a null commit, and its comment is the StorageException's message.
	 */
	private static VotingRecord.EVotingState vote(RecordedVotingAction action) throws VotingException {
		try {
			return action.vote();
		} catch (StorageException e) {
			// catch exceptions during storage access and convert them to VotingException.Error
			throw new VotingException.Error(null, e);
		}
	}

	/**
	 * Returning a VOTED state leads to a stored record. Returning any other state leaves storage
	 * untouched. Throwing a VotingException chooses the stored record directly.
	 */
	@FunctionalInterface
	public interface RecordedVotingAction {
		/**
		 * Perform a vote and return the resulting state. If a specific thing happens, throw a VotingException (with
		 * the proper EVotingState).
		 */
		VotingRecord.EVotingState vote() throws StorageException, VotingException;
	}

}
