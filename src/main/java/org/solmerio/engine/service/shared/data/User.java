package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** This contains information about a user */
@ExportToJavaScript
public class User implements Serializable, ISubject {
	/** Version used for serialization */
	private static final long serialVersionUID = 1;

	/** Java bean property name for {@link #username}. */
	private static final String USERNAME_PROPERTY = "username";

	/** Java bean property name for {@link #firstName}. */
	private static final String FIRST_NAME_PROPERTY = "firstName";

	/** Java bean property name for {@link #lastName}. */
	private static final String LAST_NAME_PROPERTY = "lastName";

	/** Java bean property name for {@link #emailAddress}. */
	private static final String EMAIL_ADDRESS_PROPERTY = "emailAddress";

	/** Java bean property name for {@link #authenticator}. */
	private static final String AUTHENTICATOR_PROPERTY = "authenticator";

	/** Contains the user name associated with this user. */
	@JsonProperty(USERNAME_PROPERTY)
	private final String username;

	/** Contains the first name of the user. */
	@JsonProperty(FIRST_NAME_PROPERTY)
	private final String firstName;

	/** Contains the last name associated with this user */
	@JsonProperty(LAST_NAME_PROPERTY)
	private final String lastName;

	/** Contains the email address associated with this user */
	@JsonProperty(EMAIL_ADDRESS_PROPERTY)
	private String emailAddress;

	/** MD5 hash used to lookup profile picture on gravatar.com */
	@JsonProperty("gravatarHash")
	@Nullable
	private String gravatarHash = "dummy";

	/** Flag to use the Gravatar profile picture as the user's avatar. */
	@JsonProperty("useGravatar")
	private boolean useGravatar = false;

	/** Different ways of specifying this author */
	@JsonProperty("aliases")
	private List<String> aliases = new ArrayList<>();

	/** Contains information needed to get additional details of this author */
	@JsonProperty(AUTHENTICATOR_PROPERTY)
	@Nullable
	private String authenticator;

	/** Names of the groups of which this user is member */
	@JsonProperty("groupIds")
	private Set<String> groupIds = new HashSet<>();

	/** Custom additional detail fields of the user. */
	@XStreamOmitField
	@JsonIgnore
	@Nullable
	private HashMap<String, String> additionalDetails = new HashMap<>();

	/** Creates a user. */
	@JsonCreator
	public User(@JsonProperty(USERNAME_PROPERTY) String username,
			@JsonProperty(FIRST_NAME_PROPERTY) String firstName,
			@JsonProperty(LAST_NAME_PROPERTY) String lastName,
			@JsonProperty(EMAIL_ADDRESS_PROPERTY) String emailAddress,
			@JsonProperty(AUTHENTICATOR_PROPERTY) String authenticator) {
		// The assertion comes first because the next line dereferences username. Without it a null
		// would fail there with a bare NullPointerException.
		CCSMAssert.isNotNull(username, "Username must not be null");
		// user names are always stored in lower case
		this.username = username.toLowerCase();
		// Only the user name is normalized. The names, email and authenticator are stored as
		// given.
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/** Returns the first name of the user. */
	public String getFirstName() {
		return firstName;
	}

	/** Returns the last name of the user. */
	public String getLastName() {
		return lastName;
	}

	/** Returns the email address of the user. */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * @return Information, which authentication mechanism was used to retrieve
	 *         information on the user.
	 */
	public String getAuthenticator() {
		return authenticator;
	}

	/** Sets information on how the information on this user was authenticated. */
	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	/** Returns the user name of the user. */
	public String getUsername() {
		return username;
	}

	/** Returns <first name> <last name> of the user. */
	public String getFullName() {
		// A null first or last name appears as the text "null", for example "null Smith".
		return getFirstName() + " " + getLastName();
	}

	/** Returns all the different ways this author is specified */
	public List<String> getAliases() {
		// The live list is returned, so changes by the caller alter this user. The same holds for
		// getGroupIds and setAliases.
		return aliases;
	}

	/** Sets all the different ways this author is specified */
	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	/** Gets the MD5 hash used on gravatar.com to look up profile pics */
	public String getGravatarHash() {
		// Starts out as the placeholder "dummy" until setGravatarHash is called.
		return gravatarHash;
	}

	/** Sets the MD5 hash of the user's email address */
	public void setGravatarHash(String gravatarHash) {
		this.gravatarHash = gravatarHash;
	}

	/** Returns whether to use the Gravatar profile picture for this user. */
	public boolean usesGravatar() {
		return useGravatar;
	}

	/** Sets whether to use the Gravatar profile picture for this user. */
	public void setUsesGravatar(boolean useGravatar) {
		this.useGravatar = useGravatar;
	}

	/** Add a group to this user */
	public void addGroup(UserGroup group) {
		// Membership is recorded by group name only. UserGroup.addUser must also be called for the
		// group to list this user, since neither side updates the other.
		groupIds.add(group.getName());
	}

	/** Removes a group from this user */
	public void removeGroup(UserGroup group) {
		groupIds.remove(group.getName());
	}

	/** Returns all Groups of which this user is a member */
	public Set<String> getGroupIds() {
		return groupIds;
	}

	/** Sets all Groups of which this user is a member */
	public void setGroupIds(Set<String> groupIds) {
		// The given set is kept by reference, not copied. A later addGroup or addGroupIds mutates
		// the caller's set and fails if that set is unmodifiable.
		this.groupIds = groupIds;
	}

	/** Add groups to user */
	public void addGroupIds(Set<String> groupIds) {
		this.groupIds.addAll(groupIds);
	}

	/** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		return username + " (" + firstName + " " + lastName + ")";
	}

	/** Returns user info in the format expected by WebUI authentication. */
	public String toWebUIString() {
		return firstName + " " + lastName + " [" + username + "]";
	}

	/** Get additional detail field for the user. */
	public String getAdditionalField(String fieldName) {
		// Returns null both for an absent key and for a key stored with a null value.
		return getAdditionalDetailsMap().get(fieldName);
	}

	/** Set additional detail field for the user. */
	public void setAdditionalField(String key, String value) {
		getAdditionalDetailsMap().put(key, value);
	}

	/** Returns additionalDetails. */
	public HashMap<String, String> getAdditionalDetailsMap() {
		// The field is excluded from both XStream and Jackson, so after deserialization it can be
		// null despite its initializer. This lazy creation keeps getAdditionalField and
		// setAdditionalField from failing on such instances.
		if (additionalDetails == null) {
			additionalDetails = new HashMap<String, String>();
		}
		return additionalDetails;
	}

	/** Sets additionalDetails */
	public void setAdditionalDetailsMap(HashMap<String, String> additionalDetailsMap) {
		this.additionalDetails = additionalDetailsMap;
	}

	/** ISubject implementation. */
	@Override
	public String getSubjectId() {
		return getUsername();
	}

	/** ISubject implementation. */
	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.USER;
	}
}
