/*
 * Immutable, serializable record of one blacklisting of a finding: its ID, timestamp, user,
 * rationale and an optional type. Jackson builds instances through the annotated constructor,
 * whose parameter names come from the same constants as the field annotations. Instances are never
 * modified; the clone methods return new instances with one field replaced. The static
 * ensureBlacklistTypeSet overloads fill in a missing type, choosing an explicit type first, then a
 * guess from the rationale text, then TOLERATION.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contains information about a blacklisted finding. */
@IndexValueClass(containedInBackup = true)
public class FindingBlacklistInfo implements Serializable {

	/** Version used for serialization */
	private static final long serialVersionUID = 1;

	/**
	 * These keys are shared by the field annotations and the creator parameters, so changing one
	 * value changes the JSON key both written and expected on read.
	 */
	private static final String FINDING_ID_PROPERTY = "findingId";

	private static final String TIMESTAMP_PROPERTY = "timestamp";

	private static final String USER_PROPERTY = "user";

	private static final String RATIONALE_PROPERTY = "rationale";

	private static final String TYPE_PROPERTY = "type";

	/** The ID of the blacklisted finding. */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** Timestamp of blacklisting. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/** User who blacklisted the finding. */
	@JsonProperty(USER_PROPERTY)
	private final String user;

	/** Rationale/reason provided upon blacklist action. */
	@JsonProperty(RATIONALE_PROPERTY)
	private final String rationale;

    /**
     * May be null, for example when the JSON being read has no type key; ensureBlacklistTypeSet
     * replaces such records with typed copies.
     */
    @JsonProperty(TYPE_PROPERTY)
    private final @Nullable EFindingBlacklistType type;

    /** Clone constructor. */
    public FindingBlacklistInfo(FindingBlacklistInfo info) {
        this.findingId = info.findingId;
        this.timestamp = info.timestamp;
        this.user = info.user;
        this.rationale = info.rationale;
        this.type = info.type;
    }

    /**
     * A type that is absent from the JSON arrives here as null.
     */
    @JsonCreator
    public FindingBlacklistInfo(
            @JsonProperty(FINDING_ID_PROPERTY) String findingId,
            @JsonProperty(TIMESTAMP_PROPERTY) long timestamp,
            @JsonProperty(USER_PROPERTY) String user,
            @JsonProperty(RATIONALE_PROPERTY) String rationale,
            @JsonProperty(TYPE_PROPERTY) EFindingBlacklistType type) {
        this.findingId = findingId;
        this.timestamp = timestamp;
        this.user = user;
        this.rationale = rationale;
        this.type = type;
    }

	/** Create a clone of this and override the finding ID. */
	public FindingBlacklistInfo cloneWithNewFindingId(String findingId) {
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, type);
	}

	/** Create a clone of this and override the finding blacklist type. */
	public FindingBlacklistInfo cloneWithNewType(EFindingBlacklistType newType) {
		// Leaves this instance untouched; every other field is carried over into the new instance.
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, newType);
	}

    /**
     * A record that already has a type is returned as the same instance. Otherwise the rationale
     * is matched case-insensitively for both words anywhere and in any order: "Positive but false
     * alarm" gives FALSE_POSITIVE, while "Tolerated for now" or an empty rationale gives
     * TOLERATION.
     */
    public static FindingBlacklistInfo ensureBlacklistTypeSet(FindingBlacklistInfo blacklistInfo) {
        if (blacklistInfo.getType() != null) {
            return blacklistInfo;
        }

        String rationale = blacklistInfo.getRationale();
        if (!StringUtils.isEmpty(rationale) && rationale.toLowerCase().contains("false") &&
                rationale.toLowerCase().contains("positive")) {
            return blacklistInfo.cloneWithNewType(EFindingBlacklistType.FALSE_POSITIVE);
        }
        return blacklistInfo.cloneWithNewType(EFindingBlacklistType.TOLERATION);
    }

    /**
     * An existing type always wins over the argument, and a null argument falls back to the
     * rationale-based guess of the one-argument overload.
     */
    public static FindingBlacklistInfo ensureBlacklistTypeSet(FindingBlacklistInfo blacklistInfo, EFindingBlacklistType blacklistType) {
        if (blacklistInfo.getType() != null) {
            return blacklistInfo;
        } else if (blacklistType != null) {
            return blacklistInfo.cloneWithNewType(blacklistType);
        } else {
            return ensureBlacklistTypeSet(blacklistInfo);
        }
    }

	/** Get the rationale. */
	public String getRationale() {
		return this.rationale;
	}

	/** Returns the user. */
	public String getUser() {
		return user;
	}

	/** Returns the ID of the blacklisted finding. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the timestamp of the {@link EFindingBlacklistType} action. */
	public long getTimestamp() {
		return timestamp;
	}

    /** Returns the type of blacklist that was applied (e.g. FALSE_POSITIVE or TOLERATION). */
    public @Nullable EFindingBlacklistType getType() {
        return type;
    }

    /** {@inheritDoc} */
	@Override
	public final boolean equals(Object obj) {
		// A non-matching type, including null, is never equal; type is compared with == because
		// enum constants are singletons.
		if (obj instanceof FindingBlacklistInfo) {
			FindingBlacklistInfo other = (FindingBlacklistInfo) obj;
			return Objects.equals(findingId, other.findingId)
					&& Objects.equals(rationale, other.rationale)
					&& timestamp == other.timestamp
					&& Objects.equals(user,  other.user)
                    && type == other.type;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public final int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(findingId, rationale, timestamp, user, type);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
