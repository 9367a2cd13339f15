package com.melnevo.core.authenticate.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.regex.Pattern;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for server options (see {@link ServerOptionBase}) that use centralized authentication. Centralized
 * authentication means users are not managed by (only) the current server, but rather implicitly accepted from a
 * delegate server.<br/>
 * <br/>
 * In conjunction with {@link ServerOptionBase} this provides a basic server option that provides a user server
 * property. The user server property is a field that contains the user description in the format &lt;authtype&gt;:
 * &lt;servername&gt;, e.g. LDAP:localhost or Openshift:os1. Note that the same property can contain multiple
 * authentication servers, in which case the individual names are comma separated.
 */
public abstract class ServerDescriptionBase implements IOptionWithStorageAwareValidation {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Regex part that defines a single server for the authentication. */
	private static final String SINGLE_SERVER_PATTERN_PART = "((" + StringUtils.concat(EAuthenticationTool.values(), "|")
			+ ")" + ":" + "[^,]+)";

	/** Regex pattern that defines the format for the user server property. */
	private static final Pattern USER_SERVER_PATTERN = Pattern.compile(
			" *(" + SINGLE_SERVER_PATTERN_PART + ")" + "( *, *" + SINGLE_SERVER_PATTERN_PART + ")* *",
			Pattern.CASE_INSENSITIVE);

	/** {@link ServerOptionField} for the user server option. */
	@JsonProperty("userServer")
	@OptionFieldDescription(description = "Retrieve users from the following servers")
	public String userServer;

	/** Returns the authentication tool of the server. */
	public abstract EAuthenticationTool getAuthenticationTool();

	/** Returns {@code true} if the server is not configured. */
	public abstract boolean isEmpty();

	/** Returns the delegate servers the current user list is retrieved from. */
	public PairList<EAuthenticationTool, String> getUserDelegateServers() {
		// An empty or null userServer yields an empty list rather than null.
		PairList<EAuthenticationTool, String> delegates = new PairList<>();
		if (StringUtils.isEmpty(userServer)) {
			return delegates;
		}

		// Assumes userServer already passed validateUserServer; an entry without a colon makes
		// parts[1] throw ArrayIndexOutOfBoundsException.
		String[] authenticatorParts = userServer.split(",");
		for (String authenticatorString : authenticatorParts) {
			// Splitting with a limit of 2 keeps any further colons in the server name, e.g.
			// "LDAP:host:389" gives tool "LDAP" and name "host:389".
			String[] parts = authenticatorString.trim().split(":", 2);
			// Tool names match case-insensitively, consistent with the CASE_INSENSITIVE validation
			// pattern.
			EAuthenticationTool tool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class, parts[0]);
			delegates.add(tool, parts[1]);
		}
		return delegates;
	}

	@Override
	public String validate() {
		return validateUserServer(userServer);
	}

	/** Validates the user server string. */
	@VisibleForTesting
	/* package */ static String validateUserServer(String userServer) {
		// An empty or null userServer counts as valid, meaning no delegate servers.
		if (StringUtils.isEmpty(userServer)) {
			return null;
		}

		// matches() requires the whole string to fit, so stray text makes it invalid. Spaces are
		// allowed around commas and at both ends, e.g. " LDAP:a , CROWD:b ".
		boolean matches = USER_SERVER_PATTERN.matcher(userServer).matches();
		if (!matches) {
			return "User server must be a comma separated list of <servertype>:<servername>, where <servertype> is one of "
					+ StringUtils.concat(EAuthenticationTool.values(), ", ");
		}
		return null;
	}

	/**
	 * Runs after the format check and additionally requires that each named delegate server
	 * actually exists for its tool.
	 */
	@Override
	public String validate(IStorageInfo storageInfo) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(storageInfo.getGlobalStorageSystem());
		for (Pair<EAuthenticationTool, String> server : getUserDelegateServers()) {
			// Server names are compared exactly, so case must match the configured name even
			// though the tool prefix is case-insensitive.
			if (!AuthenticationToolUtils.getServerNames(server.getFirst(), optionIndex).contains(server.getSecond())) {
				return "User server '" + server.getFirst() + ":" + server.getSecond() + "' does not exist";
			}
		}
		return null;
	}

	/**
	 * Returns the configured server for the given authentication tool.
	 *
	 * @param descriptionClass
	 *            the concrete server description class
	 * @param serverName
	 *            the name of the server
	 * @return the named server or null if it isn't configured
	 */
	public static <ServerDescription extends ServerDescriptionBase> NamedServer<ServerDescription> getServer(
			ServerOptionIndex optionIndex, EAuthenticationTool authenticationTool,
			Class<ServerDescription> descriptionClass, String serverName) throws StorageException {
		// The multi-option is looked up by the tool's option name and the server name.
		ServerDescription serverDescription = ServerOptionRegistry.getInstance().getServerMultiOption(
				AuthenticationToolUtils.getOptionName(authenticationTool), serverName, descriptionClass, optionIndex);
		// A description that reports itself as empty counts as not configured, so null is returned
		// instead of a NamedServer.
		if (serverDescription.isEmpty()) {
			return null;
		}
		return new NamedServer<>(serverName, serverDescription);
	}

}
