package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.lang.ToStringHelpers;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Data class, which holds information about the blacklisting of a finding.
 */
@IndexValueClass(containedInBackup = true)
public class FindingBlacklistInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the field "findingId". Used via {@link JsonProperty}. */
	private static final String FINDING_ID_PROPERTY = "findingId";

	/** The name of the field "timestamp". Used via {@link JsonProperty}. */
	private static final String TIMESTAMP_PROPERTY = "timestamp";

	/** The name of the field "user". Used via {@link JsonProperty}. */
	private static final String USER_PROPERTY = "user";

	/** The name of the field "rationale". Used via {@link JsonProperty}. */
	private static final String RATIONALE_PROPERTY = "rationale";

	/** The name of the field "type". Used via {@link JsonProperty}. */
	private static final String TYPE_PROPERTY = "type";

	/** The name of the field "approvalState". Used via {@link JsonProperty}. */
	private static final String APPROVAL_STATE_PROPERTY = "approvalState";

	/** The finding id of the blacklisted finding */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** The timestamp at which finding was blacklisted (or the blacklisting was updated) */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/** The user who blacklisted the finding (or updated the blacklist entry) */
	@JsonProperty(USER_PROPERTY)
	private final String user;

	/** Stores the rationale for blacklisting the finding */
	@JsonProperty(RATIONALE_PROPERTY)
	private final String rationale;

	/** Stores the type of blacklisting */
	@JsonProperty(TYPE_PROPERTY)
	private final EFindingBlacklistType type;

	/** Stores the approval state */
	@JsonProperty(APPROVAL_STATE_PROPERTY)
	private final IApprovalState approvalState;

	/** Constructor */
	public FindingBlacklistInfo(FindingBlacklistInfo info) {
		// Copies fields directly without the null checks of the main constructor; every field is
		// immutable, so sharing the references is enough.
		this.findingId = info.findingId;
		this.timestamp = info.timestamp;
		this.user = info.user;
		this.rationale = info.rationale;
		this.type = info.type;
		this.approvalState = info.approvalState;
	}

	/** Constructor */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
								@JsonProperty(TIMESTAMP_PROPERTY) long timestamp,
								@JsonProperty(USER_PROPERTY) String user,
								@JsonProperty(RATIONALE_PROPERTY) String rationale,
								@JsonProperty(TYPE_PROPERTY) EFindingBlacklistType type,
								@JsonProperty(APPROVAL_STATE_PROPERTY) IApprovalState approvalState) {
		// The exception message is the JSON property name, so a missing field in input is named
		// directly. Rationale alone is optional and becomes an empty string, never null.
		this.findingId = Objects.requireNonNull(findingId, FINDING_ID_PROPERTY);
		this.timestamp = timestamp;
		this.user = Objects.requireNonNull(user, USER_PROPERTY);
		this.rationale = Objects.requireNonNullElse(rationale, "");
		this.type = Objects.requireNonNull(type, TYPE_PROPERTY);
		this.approvalState = Objects.requireNonNull(approvalState, APPROVAL_STATE_PROPERTY);
	}

	/** Constructor. Create an approved {@link FindingBlacklistInfo} */
	@TestOnly
	public static FindingBlacklistInfo approved(String findingId, long timestamp, String user, String rationale,
												EFindingBlacklistType type) {
		// The author approves their own entry at the same timestamp, with no approval rationale.
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, type,
				new IApprovalState.Approved(user, timestamp, null));
	}

	/** Create a clone of this finding blacklist info with an approved state */
	public FindingBlacklistInfo cloneWithApproval(String approvedBy, long approvedAt, String rationale) {
		// Only a pending entry can be resolved; approving or rejecting an already approved or
		// rejected entry throws instead of overwriting the earlier decision.
		if (!(approvalState instanceof IApprovalState.Pending)) {
			throw new IllegalStateException("Not in %s state".formatted(IApprovalState.Pending.class.getSimpleName()));
		}
		// The blacklisting rationale is kept; the parameter rationale belongs to the approval
		// only. The original timestamp and user stay unchanged.
		return new FindingBlacklistInfo(findingId, timestamp, user, this.rationale, type,
				new IApprovalState.Approved(approvedBy, approvedAt, rationale));
	}

	/** Create a clone of this finding blacklist info with a rejected state */
	public FindingBlacklistInfo cloneWithRejection(String rejectedBy, long rejectedAt, String rationale) {
		if (!(approvalState instanceof IApprovalState.Pending)) {
			throw new IllegalStateException("Not in %s state".formatted(IApprovalState.Pending.class.getSimpleName()));
		}
		// As for approval, the parameter rationale goes to the rejection state, not to the
		// blacklisting itself.
		return new FindingBlacklistInfo(findingId, timestamp, user, this.rationale, type,
				new IApprovalState.Rejected(rejectedBy, rejectedAt, rationale));
	}

	/** Returns the finding id */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the timestamp at which the finding was blacklisted */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the user who blacklisted the finding */
	public String getUser() {
		return user;
	}

	/** Returns the rationale for blacklisting the finding. Returns an empty string if no rationale was given */
	public String getRationale() {
		return rationale;
	}

	/** Returns the type of blacklisting */
	public EFindingBlacklistType getType() {
		return type;
	}

	/** Returns the approval state of the blacklisting */
	public IApprovalState getApprovalState() {
		return approvalState;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof FindingBlacklistInfo other) {
			// All six fields take part, so two entries for the same finding differing only in
			// approval state are not equal.
			return Objects.equals(findingId, other.findingId) &&
					Objects.equals(rationale, other.rationale) &&
					timestamp == other.timestamp &&
					Objects.equals(user, other.user) &&
					type == other.type &&
					Objects.equals(approvalState, other.approvalState);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Must cover the same fields as equals.
		return Objects.hash(findingId, rationale, timestamp, user, type, approvalState);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}

	/**
	 * Java serialization calls this after reading an instance; entries stored before the type or
	 * approval state existed arrive with those fields null, and rebuilding through the checked
	 * constructor fills them in and restores its non-null rules.
	 */
	private Object readResolve() throws ObjectStreamException {
		EFindingBlacklistType patchedType = patchType(this);
		IApprovalState patchApprovalState = patchApprovalState(this);

		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, patchedType, patchApprovalState);
	}

	private static EFindingBlacklistType patchType(FindingBlacklistInfo info) {
		if (info.type != null) {
			return info.type;
		}

		// Guesses the type from the rationale text of entries stored without one.
		return resolveType(info.rationale);
	}

	private static EFindingBlacklistType resolveType(String rationale) {
		// Matching is case-insensitive and needs both words anywhere in the text, so "Positive,
		// not false" also yields FALSE_POSITIVE; a null or empty rationale falls through to
		// TOLERATION.
		if (!StringUtils.isEmpty(rationale) && rationale.toLowerCase().contains("false")
				&& rationale.toLowerCase().contains("positive")) {
			return EFindingBlacklistType.FALSE_POSITIVE;
		}

		// fall back to toleration
		return EFindingBlacklistType.TOLERATION;
	}

	private static IApprovalState patchApprovalState(FindingBlacklistInfo info) {
		if (info.approvalState != null) {
			return info.approvalState;
		}

		// Entries stored before the approval workflow count as approved by their own author at
		// their own timestamp. The Approved constructor rejects a timestamp of zero or less, so
		// such an old entry fails to load.
		return new IApprovalState.Approved(info.user, info.timestamp, null);
	}

	/**
	 * The approval state of the finding blacklisting.
	 */
	@Schema(oneOf = {IApprovalState.Pending.class, IApprovalState.IResolvedState.class})
	@IndexValueClass(containedInBackup = true)
	public sealed interface IApprovalState extends Serializable permits IApprovalState.Pending, IApprovalState.IResolvedState {

		/**
		 * The blacklisting is resolved (approval or rejection).
		 */
		@JsonGetter
		boolean resolved();

		/** Json deserialization constructor */
		@JsonCreator
		static IApprovalState fromJson(JsonNode jsonNode) {
			// The "resolved" flag written by the resolved() getter decides the subtype. A node
			// without it makes get return null and fails with a NullPointerException.
			if (jsonNode.get("resolved").booleanValue()) {
				return IResolvedState.fromJson(jsonNode);
			}
			return Pending.fromJson(jsonNode);
		}

		/**
		 * The blacklisting is still pending. Needs approval/rejection to be resolved
		 */
		@IndexValueClass(containedInBackup = true)
		public record Pending() implements IApprovalState {

			/** Json deserialization constructor */
			@JsonCreator
			static Pending fromJson(JsonNode jsonNode) {
				return new Pending();
			}

			@Override
			@Schema(extensions = @Extension(name = "x-Melnevo", properties = @ExtensionProperty(name = "type", value = "false")))
			public boolean resolved() {
				return false;
			}

		}

		/**
		 * The blacklisting is in a resolved state. Either approved or rejected
		 */
		@Schema(oneOf = {IApprovalState.Approved.class, IApprovalState.Rejected.class})
		@IndexValueClass(containedInBackup = true)
		public sealed interface IResolvedState extends IApprovalState permits Approved, Rejected {

			/**
			 * The blacklisting is approved
			 */
			@JsonGetter
			boolean approved();

			@Schema(extensions = @Extension(name = "x-Melnevo", properties = @ExtensionProperty(name = "type", value = "true")))
			@Override
			default boolean resolved() {
				return true;
			}

			@JsonGetter
			String by();

			@JsonGetter
			long at();

			@JsonGetter
			String rationale();

			/** Json deserialization constructor */
			@JsonCreator
			static IResolvedState fromJson(JsonNode jsonNode) {
				// Dispatches on the "approved" flag written by the approved() getter; it must be
				// present for any resolved state.
				if (jsonNode.get("approved").booleanValue()) {
					return Approved.fromJson(jsonNode);
				}
				return Rejected.fromJson(jsonNode);
			}

		}

		/**
		 * The blacklisting is approved. Added by [by] at [at] ([rationale] is an optional field)
		 */
		@IndexValueClass(containedInBackup = true)
		public record Approved(String by, long at, String rationale) implements IResolvedState {

			public Approved {
				Objects.requireNonNull(by, "by");
				// Zero and negative times are refused, so a resolved state always carries a real
				// time. A missing "at" in JSON reads as 0 and is refused here.
				if (at <= 0) {
					throw new IllegalArgumentException("at must be greater than 0");
				}
				// A null rationale, including a JSON null or missing field, is stored as an empty
				// string.
				rationale = Objects.requireNonNullElse(rationale, "");
			}

			/** Json deserialization constructor */
			@JsonCreator
			static Approved fromJson(JsonNode jsonNode) {
				// A missing "rationale" node makes get return null and throws; the field must be
				// present, though its value may be null.
				return new Approved(jsonNode.get("by").textValue(), jsonNode.get("at").longValue(),
						jsonNode.get("rationale").textValue());
			}

			@Schema(extensions = @Extension(name = "x-Melnevo", properties = @ExtensionProperty(name = "type", value = "true")))
			@Override
			public boolean approved() {
				return true;
			}

		}

		/**
		 * The blacklisting entry in this finding has been rejected. Added by [by] at [at] ([rationale] is an optional field)
		 */
		@IndexValueClass(containedInBackup = true)
		public record Rejected(String by, long at, String rationale) implements IResolvedState {

			public Rejected {
				Objects.requireNonNull(by, "by");
				// Same rules as Approved: the resolver is required and the time must be positive.
				if (at <= 0) {
					throw new IllegalArgumentException("at must be greater than 0");
				}
				rationale = Objects.requireNonNullElse(rationale, "");
			}

			/** Json deserialization constructor */
			@JsonCreator
			static Rejected fromJson(JsonNode jsonNode) {
				// The same field layout as Approved, told apart only by the "approved" flag.
				return new Rejected(jsonNode.get("by").textValue(), jsonNode.get("at").longValue(),
						jsonNode.get("rationale").textValue());
			}

			@Schema(extensions = @Extension(name = "x-Melnevo", properties = @ExtensionProperty(name = "type", value = "false")))
			@Override
			public boolean approved() {
				return false;
			}

		}

	}
}
