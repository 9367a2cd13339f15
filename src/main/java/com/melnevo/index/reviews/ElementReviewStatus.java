/*
 * Immutable review state for one uniform path: the status, the user who last changed it and the
 * upload timestamp. ElementReviewChangePersister builds it from each upload and stores it in
 * ElementReviewStatusIndex. The JSON property annotations fix the serialized field names.
 */
package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public class ElementReviewStatus implements Serializable {

	private static final long serialVersionUID = 1;

	@JsonProperty("status")
	private final EReviewStatus status;

	@JsonProperty("lastChangeUser")
	private final String lastChangeUser;

	/**
	 * Filled from the upload commit's timestamp by the persister.
	 */
	@JsonProperty("timestamp")
	private final long timestamp;

	public ElementReviewStatus(EReviewStatus status, String lastChangeUser, long timestamp) {
		this.status = status;
		this.lastChangeUser = lastChangeUser;
		this.timestamp = timestamp;
	}

	public EReviewStatus getStatus() {
		return status;
	}

	public String getLastChangeUser() {
		return lastChangeUser;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
