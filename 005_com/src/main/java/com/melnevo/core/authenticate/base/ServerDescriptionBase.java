/*
 * Holds the shared userServer setting of authentication tool server configs and turns it into
 * delegate servers. validate() checks the string against a case-insensitive pattern of
 * comma-separated <tool>:<name> entries. With storage at hand, validate(IStorageInfo) parses the
 * string through getUserDelegateServers and checks that each named server is configured for its
 * tool. Both validators return null when the value is valid and an error message otherwise. The
 * static getServer loads a typed description for a named server and returns null for an empty
 * config.
 */
package com.melnevo.core.authenticate.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.regex.Pattern;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A base class for server description config beans of authentication tools.
 */
public abstract class ServerDescriptionBase implements IOptionWithStorageAwareValidation {

    /** Version. */
    private static final long serialVersionUID = 1L;

    /** Regular expression part for matching servers. */
    private static final String SINGLE_SERVER_PATTERN_PART = "((" + StringUtils.concat(EAuthenticationTool.values(), "|")
            + ")" + ":" + "[^,]+)";

    /** Server name pattern. */
    private static final Pattern USER_SERVER_PATTERN = Pattern.compile(
            " *(" + SINGLE_SERVER_PATTERN_PART + ")( *, *" + SINGLE_SERVER_PATTERN_PART + ")* *",
            Pattern.CASE_INSENSITIVE);

    /** The servers to fetch the users from */
    @JsonProperty("userServer")
    @AOptionFieldDescription(description = "Retrieve users from the following servers")
    public String userServer;

    /** The authentication tool in use */
    public abstract EAuthenticationTool getAuthenticationTool();

    /** Checks if the config (excluding the authentication tool's type) is empty */
    public abstract boolean isEmpty();

    /** Parses servers and gets the delegates. */
    public PairList<EAuthenticationTool, String> getUserDelegateServers() {
        // A null or empty userServer gives an empty list, so callers such as the group import fall
        // back to their own server. Parsing expects text that passed validateUserServer, since
        // each comma part must hold a colon for parts[1] to exist. Splitting only at the first
        // colon keeps later colons in the name: for tool values T and U, "T:a, U:b:c" gives (T,
        // "a") and (U, "b:c").
        PairList<EAuthenticationTool, String> delegates = new PairList<>();
        if (StringUtils.isEmpty(userServer)) {
            return delegates;
        }
        String[] authenticatorParts = userServer.split(",");
        for (String authenticatorString : authenticatorParts) {
            String[] parts = authenticatorString.trim().split(":", 2);
            EAuthenticationTool tool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class, parts[0]);
            delegates.add(tool, parts[1]);
        }
        return delegates;
    }

    /** {@inheritDoc} */
    @Override
    public String validate() {
        return validateUserServer(userServer);
    }

    /** Verifies that the user servers are valid */
    @VisibleForTesting
    /* package */ static String validateUserServer(String userServer) {
        if (StringUtils.isEmpty(userServer)) {
            return null;
        }
        // The whole string must match: optional spaces, one entry, then any number of further
        // entries, each after a comma with optional spaces around it. A tool name matches any enum
        // constant, ignoring case, and a server name is any run of non-comma characters.
        if (!USER_SERVER_PATTERN.matcher(userServer).matches()) {
            return "User server must be a comma separated list of <servertype>:<servername>, where <servertype> is one of "
                    + StringUtils.concat(EAuthenticationTool.values(), ", ");
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String validate(IStorageInfo storageInfo) throws StorageException {
        // Only the first missing server is reported; an empty userServer yields no pairs and
        // therefore null.
        ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(storageInfo.getGlobalStorageSystem());
        for (Pair<EAuthenticationTool, String> server : getUserDelegateServers()) {
            if (!AuthenticationToolUtils.getServerNames(server.getFirst(), optionIndex).contains(server.getSecond())) {
                return "User server '" + server.getFirst() + ":" + server.getSecond() + "' does not exist";
            }
        }
        return null;
    }

    /** Retrieves the strongly typed server description bean for the named server of the given authentication tool. */
    public static <ServerDescription extends ServerDescriptionBase> NamedServer<ServerDescription> getServer(
            ServerOptionIndex optionIndex, EAuthenticationTool authenticationTool, Class<ServerDescription> descriptionClass, String serverName)
            throws StorageException {
        ServerDescription serverDescription = ServerOptionRegistry.getInstance().getServerMultiOption(
                AuthenticationToolUtils.getOptionName(authenticationTool), serverName, descriptionClass, optionIndex);

        // An empty description counts as no configured server, so callers get null instead of a
        // wrapper.
        if (serverDescription.isEmpty()) {
            return null;
        }
        return new NamedServer<>(serverName, serverDescription);
    }

}
