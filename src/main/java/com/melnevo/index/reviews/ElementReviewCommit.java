package com.melnevo.index.reviews;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * One uploaded review status change for a single uniform path, tied to the commit it was uploaded
 * with.
 */
public class ElementReviewCommit extends CommitAssociatedObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The user that uploaded the new review status */
	private final String user;

	/** The uniform path to which the review status applies */
	private final String uniformPath;

	/** The review status: done, in rework, in review or none */
	private final EReviewStatus reviewStatus;

	/**
	 * No argument is checked; the persister calls the status's readable name, so a null status
	 * fails there.
	 */
	public ElementReviewCommit(CommitDescriptor commit, String user, String uniformPath, EReviewStatus reviewStatus) {
		super(commit);
		this.user = user;
		this.uniformPath = uniformPath;
		this.reviewStatus = reviewStatus;
	}

	public String getUser() {
		return user;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public EReviewStatus getReviewStatus() {
		return reviewStatus;
	}

	/**
	 * Each readable name ends up in repository log messages, so renaming one changes logged text.
	 */
	public enum EReviewStatus {
		DONE("Done"),
		REWORK("In rework"),
		REVIEW("In review"),
		NONE("No review yet");

		private final String readableName;

		EReviewStatus(String readableName) {
			this.readableName = readableName;
		}

		public String getReadableName() {
			return this.readableName;
		}
	}
}
