package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Class representing a group of Users */
@ExportToJavaScript
public class UserGroup implements Serializable, ISubject {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Java bean property name for {@link #name}. */
	private static final String NAME_PROPERTY = "name";

	/** Java bean property name for {@link #authenticationTool}. */
	private static final String AUTHENTICATION_TOOL_PROPERTY = "authenticationTool";

	/** Java bean property name for {@link #remoteGroup}. */
	private static final String REMOTE_GROUP_PROPERTY = "remoteGroup";

	/** Java bean property name for {@link #remoteServer}. */
	private static final String REMOTE_SERVER_PROPERTY = "remoteServer";

	/** Names of the users in this group */
	@JsonProperty("userNames")
	private final Set<String> userNames = new HashSet<String>();

	/** Name of this group */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** which authentication tool this group stems from */
	@JsonProperty(AUTHENTICATION_TOOL_PROPERTY)
	private final EAuthenticationTool authenticationTool;

	/** Contains the name associated on the remote server */
	@JsonProperty(REMOTE_GROUP_PROPERTY)
	@Nullable
	private String remoteGroup;

	/** Name of remote server where this group lives. */
	@JsonProperty(REMOTE_SERVER_PROPERTY)
	@Nullable
	private String remoteServer;

	/** Creates a new group with an implicit {@link EAuthenticationTool#MELNEVO} */
	public UserGroup(String name) {
		// Local groups have no remote group or server, so originatesFrom matches them only when
		// the server name passed is null.
		this(name, EAuthenticationTool.MELNEVO, null, null);
	}

	/** Creates a new group */
	@JsonCreator
	public UserGroup(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(AUTHENTICATION_TOOL_PROPERTY) EAuthenticationTool authenticationTool,
			@JsonProperty(REMOTE_GROUP_PROPERTY) String remoteGroup,
			@JsonProperty(REMOTE_SERVER_PROPERTY) String remoteServer) {
		// Asserts only the authentication tool, since originatesFrom dereferences it. The name is
		// not checked although it serves as the subject id.
		CCSMAssert.isNotNull(authenticationTool);
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Add a user to this group */
	public void addUser(User user) {
		// Records the lower-cased user name from User. The user's own group ids are not updated.
		userNames.add(user.getUsername());
	}

	/** Remove a user from this group */
	public void removeUser(User user) {
		userNames.remove(user.getUsername());
	}

	/** Returns the name of this group */
	public String getName() {
		return name;
	}

	/** Returns all names of Users in this group */
	public UnmodifiableSet<String> getUserNames() {
		// Callers get a read-only view backed by the live set, so later addUser calls show through
		// it.
		return CollectionUtils.asUnmodifiable(userNames);
	}

	/** Set all names of Users in this group */
	public void setUserNames(Set<String> userNames) {
		// The final set is refilled instead of replaced, so views returned earlier by getUserNames
		// stay valid. Passing getUserNames() itself would empty the set before copying from it.
		this.userNames.clear();
		this.userNames.addAll(userNames);
	}

	/** Add user names to this group */
	public void addUserNames(Set<String> usernames) {
		userNames.addAll(usernames);
	}

	/** Returns the authentication tool this group stems from */
	public EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/** Returns true iff this Group was retrieved from the given remoteServer */
	public boolean originatesFrom(EAuthenticationTool authenticationTool, String serverName) {
		// Objects.equals treats two nulls as equal, so a local group matches a null server name.
		// The tool comparison needs the non-null tool asserted in the constructor.
		return this.authenticationTool.equals(authenticationTool) && Objects.equals(remoteServer, serverName);
	}

	/** Returns the name of this {@link UserGroup} on the {@link #remoteServer} */
	public String getRemoteGroup() {
		return remoteGroup;
	}

	/** Set information on the remote server from which this group was retrieved */
	public void setRemoteInfo(String remoteGroup, String remoteServer) {
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Returns the name of the server from which this group was retrieved */
	public String getRemoteServer() {
		return remoteServer;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public String getSubjectId() {
		return getName();
	}

	/** {@inheritDoc} */
	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.GROUP;
	}

}
