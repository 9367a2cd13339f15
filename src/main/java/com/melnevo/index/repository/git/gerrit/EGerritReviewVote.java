package com.melnevo.index.repository.git.gerrit;

/** The votes Melnevo gives on a Gerrit review label (e.g. Code-Review). */
public enum EGerritReviewVote {

	/** The change is recommended (+1). */
	RECOMMEND("+1"),

	/** The change is disliked (-1). */
	DISLIKE("-1");

	/** The value of the vote as sent to Gerrit. */
	private final String label;

	/** Constructor. */
	EGerritReviewVote(String label) {
		this.label = label;
	}

	/** Returns the value of the vote as sent to Gerrit, e.g. "+1". */
	public String getLabel() {
		return label;
	}
}
