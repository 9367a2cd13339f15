package com.melnevo.index.gitbridge.abap;

import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Author and transport of a commit of ABAP changes: the user who changed the objects and, if the changes were
 * recorded in a transport, the transport request (with its text) and task. Changes with equal commit info are
 * committed together.
 */
public class CommitInfo {

	/** The name of the user. */
	private final String userName;

	/** The id of the transport request (may be null). */
	private final String transportRequestId;

	/** The id of the transport task (may be null). */
	private final String transportTaskId;

	/** The text of the transport request (may be null). */
	private final String transportText;

	/** Constructor for changes without transport. */
	public CommitInfo(String userName) {
		this(userName, null, null, null);
	}

	/** Constructor for changes in a transport request without task. */
	public CommitInfo(String userName, String transportRequestId, String transportText) {
		this(userName, transportRequestId, null, transportText);
	}

	/** Constructor for changes in a task of a transport request. */
	public CommitInfo(String userName, String transportRequestId, String transportTaskId, String transportText) {
		this.userName = userName;
		this.transportRequestId = transportRequestId;
		this.transportTaskId = transportTaskId;
		this.transportText = transportText;
	}

	/** Returns the name of the user. */
	public String getUserName() {
		return userName;
	}

	/** Returns whether the changes were recorded in a transport (request or task). */
	public boolean hasTransport() {
		return !StringUtils.isEmpty(transportRequestId) || !StringUtils.isEmpty(transportTaskId);
	}

	/** Returns the commit message: the transport text with the request id, or what of them is given. */
	public String getCommitMessage() {
		String transportId = transportRequestId;
		if (StringUtils.isEmpty(transportId)) {
			transportId = transportTaskId;
		}
		if (!StringUtils.isEmpty(transportText) && !StringUtils.isEmpty(transportId)) {
			return transportText + " (" + transportId + ")";
		}
		if (!StringUtils.isEmpty(transportText)) {
			return transportText;
		}
		if (!StringUtils.isEmpty(transportId)) {
			return "Transport request " + transportId;
		}
		return "ABAP changes";
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof CommitInfo info && Objects.equals(userName, info.userName)
				&& Objects.equals(transportRequestId, info.transportRequestId)
				&& Objects.equals(transportTaskId, info.transportTaskId)
				&& Objects.equals(transportText, info.transportText);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(userName, transportRequestId, transportTaskId, transportText);
	}
}
