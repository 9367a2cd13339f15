package com.melnevo.index.issues;

/** Signals a failure while talking to an issue tracker or while processing its data. */
public class BugTrackerException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message) {
		super(message);
	}

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
