package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A single commit alert on a given commit location. Further information is provided in the contained
 * {@link ICommitAlertContext}.
 * <p>
 * Alerts are used to provide further information to committed code changes.
 */
@ExportToJavaScript
public class CommitAlert implements Serializable {

	/**
	 * The class is Serializable and stored in a commit index, so changing fields requires care
	 * with this version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The JSON names of both fields are part of the persisted and exported format; renaming the
	 * fields must keep these names.
	 */
	@JsonProperty("message")
	private final String message;

	@JsonProperty("context")
	private final ICommitAlertContext context;

	/** Constructor. */
	public CommitAlert(String message, ICommitAlertContext context) {
		// Both values are stored as given, with no null checks.
		this.message = message;
		this.context = context;
	}

	/** Returns the user-readable warning message. */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns context information with further information that can be used for the displaying the alert and persisting
	 * it.
	 */
	public ICommitAlertContext getContext() {
		return context;
	}

}
