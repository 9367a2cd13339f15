package com.melnevo.wia;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies an issue (or spec item) across connectors: the ID of the issue
 * tracker connector and the ID of the issue in the external tool. Both together
 * form the internal ID under which the issue is stored.
 */
public final class MelnevoIssueId implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Separates connector ID and external ID in the internal ID. Connector IDs must
	 * not contain it; external IDs may.
	 */
	private static final String INTERNAL_ID_SEPARATOR = "|";

	/** The ID of the connector the issue comes from. */
	private final String connectorId;

	/** The ID of the issue in the external tool. */
	private final String externalId;

	/** Constructor. */
	public MelnevoIssueId(String connectorId, String externalId) {
		this.connectorId = connectorId;
		this.externalId = externalId;
	}

	/**
	 * Parses an internal ID as returned by {@link #getInternalId()}. The internal
	 * ID is split at the first separator.
	 */
	public static MelnevoIssueId fromInternalId(String internalId) {
		int separatorIndex = internalId.indexOf(INTERNAL_ID_SEPARATOR);
		if (separatorIndex < 0) {
			throw new IllegalArgumentException("Not an internal issue ID: " + internalId);
		}
		return new MelnevoIssueId(internalId.substring(0, separatorIndex),
				internalId.substring(separatorIndex + INTERNAL_ID_SEPARATOR.length()));
	}

	/** Returns the ID of the connector the issue comes from. */
	public String getConnectorId() {
		return connectorId;
	}

	/** Returns the ID of the issue in the external tool. */
	public String getExternalId() {
		return externalId;
	}

	/** Returns the internal ID, which combines connector ID and external ID. */
	public String getInternalId() {
		return connectorId + INTERNAL_ID_SEPARATOR + externalId;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MelnevoIssueId)) {
			return false;
		}
		MelnevoIssueId other = (MelnevoIssueId) obj;
		return connectorId.equals(other.connectorId) && externalId.equals(other.externalId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(connectorId, externalId);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getInternalId();
	}
}
