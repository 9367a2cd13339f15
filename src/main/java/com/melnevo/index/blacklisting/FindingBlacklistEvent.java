package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Represents a blacklisting of a finding. */
public class FindingBlacklistEvent implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1;

	/** Property name for the ID of the blacklisted finding */
	private static final String FINDING_ID_PROPERTY = "findingId";

	/** Property name for the user. */
	private static final String USER_PROPERTY = "user";

	/** Property name for the blacklist update type */
	private static final String TYPE_PROPERTY = "type";

	/** Property name for the uniform path */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Property name for the blacklist information */
	private static final String BLACKLIST_INFO_PROPERTY = "blacklistInfo";

	/** Id of the blacklisted finding */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** The user who changed the blacklist state of the finding */
	@JsonProperty(USER_PROPERTY)
	private final String user;

	/** Type of blacklist event */
	@JsonProperty(TYPE_PROPERTY)
	private final EFindingBlacklistUpdateType type;

	/** The uniform path of the blacklisted finding */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Information about the blacklisted finding */
	@JsonProperty(BLACKLIST_INFO_PROPERTY)
	@Nullable
	private final FindingBlacklistInfo blacklistInfo;

	/** Constructor */
	@JsonCreator
	private FindingBlacklistEvent(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(TYPE_PROPERTY) EFindingBlacklistUpdateType type,
			@JsonProperty(USER_PROPERTY) String user,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(BLACKLIST_INFO_PROPERTY) FindingBlacklistInfo blacklistInfo) {
		this.findingId = findingId;
		this.type = type;
		this.user = user;
		this.uniformPath = uniformPath;
		this.blacklistInfo = blacklistInfo;
	}

	/** Factory method for a {@link EFindingBlacklistUpdateType#REMOVE} event */
	public static FindingBlacklistEvent createRemovedEvent(String blacklistedFindingId,
			String user,
			String uniformPath) {
		// REMOVE events never carry blacklist info, so getBlacklistInfo is empty for them.
		return new FindingBlacklistEvent(blacklistedFindingId, EFindingBlacklistUpdateType.REMOVE,
				user, uniformPath, null);
	}

	/** Factory method for a {@link EFindingBlacklistUpdateType#ADD} event */
	public static FindingBlacklistEvent createAddedEvent(String blacklistedFindingId,
			FindingBlacklistInfo blacklistInfo, String user, String uniformPath) {
		// ADD events must carry info, since toString and the persister read it unconditionally.
		CCSMAssert.isNotNull(blacklistInfo);
		return new FindingBlacklistEvent(blacklistedFindingId, EFindingBlacklistUpdateType.ADD,
				user, uniformPath, blacklistInfo);
	}

	/**
	 * Factory method to create a {@link FindingBlacklistEvent} based on a serialized string.
	 */
	public static FindingBlacklistEvent fromString(String serialized) throws SolmeRioException {
		// Fails with an exception rather than returning null when the string deserializes to
		// nothing.
		return JsonUtils.deserializeFromJsonWithNullCheck(serialized, FindingBlacklistEvent.class);
	}

	/** @see #fromString(String) */
	public String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	/** Returns the id of the blacklisted finding. */
	public String getFindingId() {
		return findingId;
	}

	/** The type of this event. */
	public EFindingBlacklistUpdateType getType() {
		return type;
	}

	/** Returns the user who changed the blacklist state of the finding. */
	public String getUser() {
		return user;
	}

	/** @return information about the blacklisted finding */
	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		return Optional.ofNullable(blacklistInfo);
	}

	/** Returns the uniform path of the blacklisted finding */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		switch (getType()) {
		case ADD:
			// Relies on ADD events having non-null info; an ADD created through the JSON
			// constructor without info would throw here.
			return "Finding " + getFindingId() + " added to blacklist: " + blacklistInfo.getRationale();

		case REMOVE:
			return "Finding " + getFindingId() + " removed from blacklist";

		default:
			return "Unknown type " + getType() + " for finding " + getFindingId();
		}
	}
}
