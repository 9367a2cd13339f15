/*
 * Checked exceptions that each carry a ready-made VotingRecord: Error builds an ERROR record and
 * Skipped a SKIPPED one. The record's comment becomes the exception message, so a catcher can log
 * the message and store the record from getRecord.
 */
package com.melnevo.index.merge_request.voting;

import org.solmerio.engine.index.shared.CommitDescriptor;

public abstract class VotingException extends Exception {

	private static final long serialVersionUID = 1L;
	private final VotingRecord record;

	/**
	 * Private, so only the nested subclasses can create instances; record must not be null,
	 * because its comment is read at once.
	 */
	private VotingException(VotingRecord record) {
		super(record.getComment());
		this.record = record;
	}

	private VotingException(VotingRecord record, Throwable e) {
		super(record.getComment(), e);
		this.record = record;
	}

	public VotingRecord getRecord() {
		return record;
	}

	public static class Error extends VotingException {

		private static final long serialVersionUID = 1L;

		public Error(CommitDescriptor commit, String comment) {
			super(VotingRecord.error(commit, comment));
		}

		public Error(CommitDescriptor commit, String comment, Throwable e) {
			super(VotingRecord.error(commit, comment), e);
		}

		public Error(CommitDescriptor commit, Throwable e) {
			// The comment is the cause's message, so a cause without a message gives a record with
			// a null comment.
			super(VotingRecord.error(commit, e.getMessage()), e);
		}
	}

	public static class Skipped extends VotingException {

		private static final long serialVersionUID = 1L;

		public Skipped(CommitDescriptor commit, String comment) {
			super(VotingRecord.skipped(commit, comment));
		}
	}
}
