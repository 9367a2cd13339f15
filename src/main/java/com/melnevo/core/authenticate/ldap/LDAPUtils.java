package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RoundRobinDNSServerSet;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility class for LDAP authentication tool. */
public class LDAPUtils {

	/** LDAP uses comma to split DN parts */
	private static final String LDAP_DN_PART_SPLITTER = ",";

	/** User attribute to express full ldap dn */
	static final String LDAP_USER_FULL_DN_FIELD = "ldap.user.uid.field";

	/** Number of connections per connection pool. */
	private static final int MAX_CONNECTIONS_PER_POOL = 10;

	/**
	 * Map of connection pool keys to connection pools. Keys of this map are created
	 * using the respective server descriptions' connection pool key.
	 */
	private static final Map<String, LDAPConnectionPool> LDAP_CONNECTION_POOLS = new HashMap<>();

	/** See {@link RoundRobinDNSServerSet#RoundRobinDNSServerSet}. */
	private static final long LDAP_DNS_CACHE_TIMEOUT = DateUtils.hoursToMilliseconds(1);

	/**
	 * The SSL socket factory
	 */
	private static SSLSocketFactory sslSocketFactory = null;

	/**
	 * Returns the {@link LDAPConnectionPool} for the given server. Creates the
	 * connection pool if it is created for the first time.
	 */
	public static LDAPConnectionPool getConnectionPool(LDAPServerDescription server) throws LDAPException {
		String poolKey = server.getConnectionPoolKey();
		LDAPConnectionPool connectionPool;

		// Lookup and creation happen under one lock so that concurrent callers with the same key
		// share a single pool. Pool creation connects to the server while the lock is held, which
		// blocks all other callers until it finishes.
		synchronized (LDAP_CONNECTION_POOLS) {
			connectionPool = LDAP_CONNECTION_POOLS.get(poolKey);
			if (connectionPool == null) {
				connectionPool = createNewConnectionPool(server);
				LDAP_CONNECTION_POOLS.put(poolKey, connectionPool);
			}
		}

		return connectionPool;
	}

	/** Removes a given connection pool */
	public static void removeConnectionPool(LDAPServerDescription server) {
		// Removing and closing happen under the same lock as getConnectionPool, so a caller never
		// receives a pool that is being closed. A later call will create a new pool for this key.
		synchronized (LDAP_CONNECTION_POOLS) {
			LDAPConnectionPool pool = LDAP_CONNECTION_POOLS.remove(server.getConnectionPoolKey());
			if (pool != null) {
				pool.close();
			}
		}
	}

	/**
	 * Skips connection pools and returns a new connection to the given server.
	 * Should only be used when it is certain that only very few connections are
	 * needed
	 */
	public static LDAPConnection createSingleConnection(LDAPServerDescription server) throws LDAPException {
		// This connection is not bound with the configured bind credentials and is not pooled. The
		// caller must close it.
		return createServerSet(server).getConnection();
	}

	/** Creates a new LDAP connection pool */
	private static LDAPConnectionPool createNewConnectionPool(LDAPServerDescription server) throws LDAPException {
		ServerSet serverSet = createServerSet(server);
		// Every pooled connection binds as the configured bind DN, and the pool holds at most
		// MAX_CONNECTIONS_PER_POOL connections.
		return new LDAPConnectionPool(serverSet, new SimpleBindRequest(server.bindDN, server.bindPassword),
				MAX_CONNECTIONS_PER_POOL);
	}

	private static ServerSet createServerSet(LDAPServerDescription server) throws LDAPException {
		LDAPConnectionOptions options = createLDAPConnectionOptions();
		SSLSocketFactory factory = getSSLSocketFactory(server);
		// FAILOVER tries the addresses resolved for the hostname in order. Resolved addresses are
		// cached for LDAP_DNS_CACHE_TIMEOUT, which is one hour. A null factory yields plain,
		// non-SSL sockets.
		return new RoundRobinDNSServerSet(server.hostname, server.port,
				RoundRobinDNSServerSet.AddressSelectionMode.FAILOVER, LDAP_DNS_CACHE_TIMEOUT, null, factory, options);
	}

	/** Creates the connection options */
	private static LDAPConnectionOptions createLDAPConnectionOptions() {
		LDAPConnectionOptions options = new LDAPConnectionOptions();
		options.setFollowReferrals(true);
		options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
		return options;
	}

	/** Get the SSL socket factory */
	private static SSLSocketFactory getSSLSocketFactory(LDAPServerDescription server) throws LDAPException {
		if (!server.useSSL) {
			return null;
		}

		// The socket factory is created once and shared by every server that uses SSL. It does not
		// depend on the server argument.
		synchronized (LDAPUtils.class) {
			if (sslSocketFactory == null) {
				// only certificates trusted by the JVM's default trust store are accepted
				SSLUtil sslUtil = new SSLUtil();

				try {
					sslSocketFactory = sslUtil.createSSLSocketFactory();
				} catch (GeneralSecurityException e) {
					throw new LDAPException(ResultCode.OTHER, e);
				}
			}
		}
		return sslSocketFactory;
	}

	/**
	 * Connect to LDAP if necessary and find the server entry for the given user.
	 * The argument <code>uidOrDN</code> may be either a uid which is the value of
	 * the <code>loginAttribute</code> to be looked up using the provided server, or
	 * the DN of the corresponding entry in LDAP.
	 * 
	 * @throws StorageException
	 */
	public static Optional<User> findUser(String uidOrDN, LDAPServerDescription server, String ldapServerName,
			ServerOptionIndex optionIndex, ILogger logger) throws LDAPException, StorageException {
		Entry entry = null;
		// A syntactically valid DN is read directly. Anything else is looked up by email when it
		// contains '@' and an email attribute is configured, and by the login attribute otherwise
		// or if the email search finds nothing.
		if (DN.isValidDN(uidOrDN)) {
			entry = getConnectionPool(server).getEntry(uidOrDN);
		} else {
			if (!StringUtils.isEmpty(server.emailAttribute) && uidOrDN.contains("@")) {
				entry = searchEntry(server, Filter.createEqualityFilter(server.emailAttribute, uidOrDN), logger);
			}

			if (entry == null) {
				entry = searchEntry(server, Filter.createEqualityFilter(server.loginAttribute, uidOrDN), logger);
			}
		}

		// A foreign security principal is replaced by the entry found on the configured server of
		// its trusted domain. The returned user then carries that server's name and attributes,
		// not this one's.
		if (entry != null && isForeignSecurityPrincipal(entry)) {
			ForeignSecurityPrincipal foreignSecurityPrincipal = resolveForeignSecurityPrincipal(entry, server,
					optionIndex, logger);
			if (foreignSecurityPrincipal == null) {
				return Optional.empty();
			}

			return Optional.of(createUserFromForeignSecurityPrincipal(foreignSecurityPrincipal));

		} else if (entry != null && isUserEntry(entry)) {
			// Disabled accounts produce no user, just as if no entry had been found.
			if (isDeactivatedUser(entry)) {
				logger.warn("Failed to resolve user. Account disabled: " + uidOrDN);
				return Optional.empty();
			}
			return Optional.of(createUserFromEntry(server, ldapServerName, entry));
		}

		return Optional.empty();
	}

	/** Create a user instance from a foreign security principal */
	private static User createUserFromForeignSecurityPrincipal(ForeignSecurityPrincipal foreignSecurityPrincipal)
			throws LDAPException {
		return createUserFromEntry(foreignSecurityPrincipal.getServer().getDescription(),
				foreignSecurityPrincipal.getServer().getName(), foreignSecurityPrincipal.getEntry());
	}

	/**
	 * Searches for an entry with the connection pool for the given server
	 * configuration. If more then one entry is returned only the first one will be
	 * used. If no entry is retrieved, a log warning will be shown.
	 */
	private static Entry searchEntry(LDAPServerDescription server, Filter query, ILogger logger) throws LDAPException {
		// An empty attribute array requests all user attributes. When several entries match, the
		// first returned entry is used, and the server decides the order.
		SearchResult searchResult = getConnectionPool(server).search(server.baseDN, SearchScope.SUB, query, new String[] {});
		if (searchResult.getEntryCount() != 0) {
			return searchResult.getSearchEntries().get(0);
		}

		logger.warn("Empty result for query " + query + " executed on server " + server + ": " + searchResult.toString());
		return null;
	}

	/**
	 * Resolve foreign security principal from a given entry by looking up the
	 * trusted domain and the matching configured server. Returns null when
	 * resolving failed.
	 * 
	 * @throws StorageException
	 */
	private static ForeignSecurityPrincipal resolveForeignSecurityPrincipal(Entry entry,
			LDAPServerDescription server, ServerOptionIndex optionIndex, ILogger logger)
			throws LDAPException, StorageException {

		// Only the first objectSID value is read. An entry without this attribute makes this line
		// fail rather than return null.
		String userSid = decodeSID(entry.getAttributeValueByteArrays("objectSID")[0]);

		// strip rid in order to compare to the objectSID of the SystemCN entries
		// objectSID := {userSID}-{rid} domain.objectSID := {userSID}
		String userRid = StringUtils.removeLastPart(userSid, '-');

		for (Entry trustedDomain : getTrustedDomains(entry, server)) {
			String domainSid = decodeSID(trustedDomain.getAttributeValueByteArrays("securityIdentifier")[0]);

			// match trustDomain via SID
			if (userRid.equals(domainSid)) {
				String hostname = trustedDomain.getAttributeValue("trustPartner");
				for (String configuredServerName : AuthenticationToolUtils.getServerNames(EAuthenticationTool.LDAP,
						optionIndex)) {

					// find matching server description via hostname
					NamedServer<LDAPServerDescription> configuredServer = ServerDescriptionBase.getServer(optionIndex,
							EAuthenticationTool.LDAP, LDAPServerDescription.class, configuredServerName);
					LDAPServerDescription serverDescription = configuredServer.getDescription();
					// Servers are matched by an exact, case-sensitive comparison of the configured
					// hostname with the trustPartner value. The first configured server that
					// matches wins.
					if (serverDescription.hostname.equals(hostname)) {
						return resolveForeignSecurityPrincipal(userSid, configuredServer, logger);
					}
				}
			}
		}
		logger.error("Unable to resolve foreign security principal: " + entry);
		return null;
	}

	/**
	 * Searches the connection pool of the given configured server for the entry
	 * with the given SID. Returns null when resolving failed.
	 */
	private static ForeignSecurityPrincipal resolveForeignSecurityPrincipal(String userSid,
			NamedServer<LDAPServerDescription> configuredServer, ILogger logger)
			throws LDAPSearchException, LDAPException {
		// The shared pool of the matched server is used, and created on first use.
		Entry entry = searchEntry(configuredServer.getDescription(),
				Filter.createEqualityFilter("objectSid", userSid), logger);
		if (entry == null) {
			logger.error("Search for foreign security principal with SID " + userSid + " on server "
					+ configuredServer.getName() + " returned no results");
			return null;
		}
		return new ForeignSecurityPrincipal(entry, configuredServer);
	}

	/** Retrieves the trusted domain entries */
	private static List<SearchResultEntry> getTrustedDomains(Entry entry, LDAPServerDescription server)
			throws LDAPSearchException, LDAPException {
		// Trusted domain objects are looked up under cn=System of the entry's own domain. For
		// example, the DN "cn=x,cn=ForeignSecurityPrincipals,dc=corp,dc=example" yields the base
		// "cn=System,dc=corp,dc=example".
		String baseDn = "cn=System";
		String dcPart = getDcPart(entry.getDN());
		if (!StringUtils.isEmpty(dcPart)) {
			baseDn += LDAP_DN_PART_SPLITTER + dcPart;
		}

		List<SearchResultEntry> servers = getConnectionPool(server).search(baseDn, SearchScope.SUB,
				Filter.createEqualityFilter("objectClass", "trustedDomain"), new String[] {}).getSearchEntries();
		return servers;
	}

	/**
	 * Keeps only the dc= components of a DN, in their original order, joined by commas. A DN with
	 * no dc= part yields an empty string. The DN is split on every comma, so a comma escaped
	 * inside a value also splits.
	 */
	private static String getDcPart(String dn) {
		List<String> dcParts = new ArrayList<>();
		String[] parts = dn.split(LDAP_DN_PART_SPLITTER);
		for (String part : parts) {
			if (part.toLowerCase().startsWith("dc=")) {
				dcParts.add(part);
			}
		}
		return StringUtils.concat(dcParts, LDAP_DN_PART_SPLITTER);
	}

	/** Checks whether the given entry is a foreign security principal */
	private static boolean isForeignSecurityPrincipal(Entry entry) {
		CaseInsensitiveStringSet attributeValues = getObjectClassValues(entry);
		return attributeValues.contains("foreignSecurityPrincipal");
	}

	/**
	 * This method takes an objectSID value as returned by something like <code>
	 * SearchResultEntry.getAttribute("objectSID").getValueByteArray()</code> and
	 * converts its contents to a more readable string.
	 *
	 * @param sid The objectSID value to convert
	 * @return a string representing the objectSID's identity
	 */
	public static String decodeSID(byte[] sid) {

		final StringBuilder strSid = new StringBuilder("S-");

		// get version
		final int revision = sid[0];
		strSid.append(Integer.toString(revision));

		// next byte is the count of sub-authorities
		final int countSubAuths = sid[1] & 0xFF;

		// get the authority
		long authority = 0;
		for (int i = 2; i <= 7; i++) {
			// Builds the 48-bit identifier authority big-endian from bytes 2..7: byte 2 is shifted
			// by 40 bits and byte 7 by 0. Each byte is sign-extended before the shift, so this
			// only holds for bytes below 0x80.
			authority |= ((long) sid[i]) << (8 * (5 - (i - 2)));
		}
		strSid.append("-");
		// The authority is written in hexadecimal, while the sub-authorities are written in
		// decimal.
		strSid.append(Long.toHexString(authority));

		// iterate all the sub-auths
		int offset = 8;
		// Sub-authorities start at byte 8, right after the 8-byte header of revision, count and
		// authority. Sub-authority j therefore spans bytes 8+4j to 11+4j, and the array must hold
		// at least 8+4*count bytes.
		int size = 4; // 4 bytes for each sub auth
		for (int j = 0; j < countSubAuths; j++) {
			long subAuthority = 0;
			for (int k = 0; k < size; k++) {
				// Sub-authorities are 32-bit little-endian values. Masking with 0xFF keeps high
				// bytes from sign-extending, so every sub-authority prints as an unsigned decimal
				// in the range 0..4294967295.
				subAuthority |= (long) (sid[offset + k] & 0xFF) << (8 * k);
			}

			strSid.append("-").append(subAuthority);
			offset += size;
		}

		return strSid.toString();
	}

	/** Creates a user object from given entry */
	private static User createUserFromEntry(LDAPServerDescription server, String ldapServerName, Entry entry)
			throws LDAPException {
		String firstName = StringUtils.emptyIfNull(entry.getAttributeValue(server.firstNameAttribute));
		String lastName = StringUtils.emptyIfNull(entry.getAttributeValue(server.lastNameAttribute));
		String email = StringUtils.emptyIfNull(entry.getAttributeValue(server.emailAttribute));
		String authenticator = AuthenticationToolUtils.buildAuthenticator(LDAPAuthenticator.IDENTIFIER,
				ldapServerName);

		// username is used throughout the system to identify users so it can't be empty
		String username = entry.getAttributeValue(server.loginAttribute);
		// An entry without a login attribute value is rejected, even if it was found by DN or by
		// email.
		if (StringUtils.isEmpty(username)) {
			throw new LDAPException(ResultCode.OTHER, "Obtained empty login using attribute " + server.loginAttribute);
		}

		User user = new User(username, firstName, lastName, email, authenticator);

		// The entry's DN is stored so that getUserDN can later skip a directory search.
		user.setAdditionalField(LDAP_USER_FULL_DN_FIELD, entry.getDN());
		return user;
	}

	/**
	 * Fetches the user and updates it in the {@link UserIndex} if the user entry has
	 * been found. If the user entry has not been found, no update happens which in
	 * effect means the user data gets preserved in the current state of the index.
	 */
	public static Optional<User> updateOrImportUser(String uid, LDAPServerDescription server, String ldapServerName,
			UserIndex userIndex, ServerOptionIndex optionIndex, ILogger logger, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		Optional<User> user;
		try {
			user = findUser(uid, server, ldapServerName, optionIndex, logger);
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Importing/Updating user failed", e);
		}
		if (user.isPresent()) {
			// The DN field is passed so that UserUtils can handle it specially when updating the
			// stored user.
			UserUtils.updateUserInIndex(userIndex, user.get(), Optional.of(LDAP_USER_FULL_DN_FIELD), messageBroker);
		} else {
			logger.warn("User not found or account disabled: " + uid);
		}
		return user;
	}

	/**
	 * Returns list of users for given group name. Nested groups are imported
	 * recursively. We do not differentiate between members that are group entries
	 * or user entries and return a flattened list of users as a result.
	 * 
	 * @param serverName
	 *            The configured server name
	 * @param server
	 *            The used LDAP server
	 * @param userGroup
	 *            The group to import.
	 * @return Map of servers to the user names belonging to this group.
	 * @throws LDAPException
	 *             for LDAP-related errors.
	 * @throws InternalServiceException
	 * @throws StorageException
	 */
	public static ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(String serverName,
			LDAPServerDescription server, UserGroup userGroup, ServerOptionIndex optionIndex, ILogger logger)
			throws LDAPException, InternalServiceException, StorageException {
		return getUsersInGroup(serverName, server, userGroup.getRemoteGroup(), optionIndex, new HashSet<>(), logger);
	}

	/**
	 * Returns list of users for given group name. Nested groups are imported
	 * recursively. We do not differentiate between members that are group entries
	 * or user entries and return a flattened list of users as a result.
	 *
	 * @param alreadyImportedGroups
	 *            contains groups which were already imported. This parameter is
	 *            necessary for the recursive behavior to prevent infinite loops.
	 * @throws LDAPException
	 *             for LDAP-related errors.
	 * @throws InternalServiceException
	 * @throws StorageException
	 */
	private static ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(String serverName,
			LDAPServerDescription server, String ldapGroupNameOrDN, ServerOptionIndex optionIndex,
			Set<String> alreadyImportedGroups, ILogger logger) throws LDAPException, InternalServiceException, StorageException {

		ListMap<NamedServer<LDAPServerDescription>, String> users = new ListMap<>();

		// A group that cannot be found throws InternalServiceException instead of returning an
		// empty result.
		Entry groupEntry = searchForGroupEntry(ldapGroupNameOrDN, server);
		if (isForeignSecurityPrincipal(groupEntry)) {
			ForeignSecurityPrincipal foreignSecurityPrincipal = resolveForeignSecurityPrincipal(groupEntry, server,
					optionIndex, logger);
			// If resolution fails, the principal entry itself is used, and its member attribute is
			// likely absent, giving an empty result.
			if (foreignSecurityPrincipal != null) {
				groupEntry = foreignSecurityPrincipal.getEntry();
				server = foreignSecurityPrincipal.getServerDescription();
				serverName = foreignSecurityPrincipal.getServerName();
			}
		}

		// collect logins of group members (which may either be users or other groups,
		// see below)
		Attribute attribute = groupEntry.getAttribute(server.memberUid);

		// groups without users should still be persisted in the index
		if (attribute != null) {

			// iterate over group members and identify sub groups and users -- a member may
			// be deactivated in which case it will not be present in the answer at all
			importMembersInGroup(attribute, serverName, server, ldapGroupNameOrDN, users, optionIndex,
					alreadyImportedGroups, logger);
		}
		return users;
	}

	/**
	 * Detects whether the given members represent sub groups or user instances. We
	 * do not differentiate between group and user entries and include all members
	 * in the result set.
	 */
	private static void importMembersInGroup(Attribute attribute, String serverName, LDAPServerDescription server,
			String ldapGroupNameOrDN, ListMap<NamedServer<LDAPServerDescription>, String> users,
			ServerOptionIndex optionIndex, Set<String> alreadyImportedGroups, ILogger logger) {
		for (String member : attribute.getValues()) {
			// The visited set is shared across the whole recursion, so a group reached twice is
			// expanded only once. This prevents cycles between nested groups.
			if (alreadyImportedGroups.contains(member)) {
				continue;
			}
			try {
				// Members that are not groups are added as-is, as login or DN values, under the
				// current server, with no check that they are users.
				if (groupExists(member, server, optionIndex, logger)) {
					alreadyImportedGroups.add(member);
					users.addAll(getUsersInGroup(serverName, server, member, optionIndex, alreadyImportedGroups, logger));
				} else {
					// there's no guarantee that this entry is a user but since we don't find any
					// sub-group we hope for the best
					users.add(new NamedServer<>(serverName, server), member);
				}
			} catch (LDAPException | InternalServiceException | StorageException e) {
				logger.error("Could not resolve group member " + member + " in LDAP group " + ldapGroupNameOrDN
						+ ". Skipping member.");
			}
		}
	}

	/** Checks whether the given group is an LDAP group */
	public static boolean groupExists(String groupName, LDAPServerDescription server, ServerOptionIndex optionIndex,
			ILogger logger) throws LDAPException, StorageException {
		Entry entry;
		if (DN.isValidDN(groupName)) {
			entry = getConnectionPool(server).getEntry(groupName);
		} else {
			SearchResult searchResult = searchForGroup(groupName, server);
			if (searchResult.getSearchEntries().isEmpty()) {
				return false;
			}

			// use first entry for dn checking
			entry = searchResult.getSearchEntries().get(0);
		}

		if (entry != null && isForeignSecurityPrincipal(entry)) {
			ForeignSecurityPrincipal foreignSecurityPrincipal = resolveForeignSecurityPrincipal(entry, server,
					optionIndex, logger);
			if (foreignSecurityPrincipal != null) {
				entry = foreignSecurityPrincipal.getEntry();
			}
		}

		return entry != null && isGroupEntry(entry);
	}

	/** Searches for an LDAP group */
	private static SearchResult searchForGroup(String groupName, LDAPServerDescription server) throws LDAPSearchException, LDAPException {
		Filter filter = Filter.createEqualityFilter(server.groupAttribute, groupName);
		return getConnectionPool(server).search(server.groupsBaseDN, SearchScope.SUB, filter, new String[] {});
	}

	private static boolean isGroupEntry(Entry entry) {
		CaseInsensitiveStringSet attributeValues = getObjectClassValues(entry);
		return attributeValues.contains("group") || attributeValues.contains("groupOfNames")
				|| attributeValues.contains("posixgroup");
	}

	/** Checks whether the given entry is an LDAP user */
	private static boolean isUserEntry(Entry entry) {
		CaseInsensitiveStringSet attributeValues = getObjectClassValues(entry);
		return attributeValues.contains("user") || attributeValues.contains("inetorgperson");
	}

	/** Checks whether the given entry denotes a deactivated user */
	private static boolean isDeactivatedUser(Entry entry) {
		Attribute userAccountControlAttribute = entry.getAttribute("UserAccountControl");
		if (getObjectClassValues(entry).contains("user") && userAccountControlAttribute != null) {
			Integer userAccountControlValue = userAccountControlAttribute.getValueAsInteger();
			// Bit 2 of UserAccountControl marks a disabled account. This is only checked for
			// entries of objectClass "user".
			return (userAccountControlValue & 2) > 0;
		}
		return false;
	}

	/** Returns a set of all object class values. */
	private static CaseInsensitiveStringSet getObjectClassValues(Entry entry) {
		return new CaseInsensitiveStringSet(Arrays.asList(entry.getAttributeValues("objectClass")));
	}

	/**
	 * Finds and fetches the group with the given name in the LDAP directory and
	 * creates a userGroup.
	 * 
	 * @throws InternalServiceException
	 * @throws AuthenticationToolServiceException
	 */
	public static UserGroup findGroup(String groupName, LDAPServerDescription server, String serverName)
			throws AuthenticationToolServiceException, InternalServiceException {
		SearchResultEntry resultEntry;
		try {
			resultEntry = searchForGroupEntry(groupName, server);
			// The group must carry groupAttribute, otherwise getAttribute returns null here.
			return new UserGroup(resultEntry.getAttribute(server.groupAttribute).getValue(), EAuthenticationTool.LDAP,
					resultEntry.getDN(), serverName);
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Fetching group failed", e);
		}
	}

	/**
	 * Searches for the group entry by name or DN. Throws an
	 * {@link InternalServiceException} if the group was not found.
	 */
	private static SearchResultEntry searchForGroupEntry(String groupNameOrDN, LDAPServerDescription serverDescription)
			throws LDAPException, LDAPSearchException, InternalServiceException {
		SearchResultEntry entry = null;
		if (DN.isValidDN(groupNameOrDN)) {
			entry = getConnectionPool(serverDescription).getEntry(groupNameOrDN);
			if (entry == null) {
				throw new InternalServiceException("LDAP group " + groupNameOrDN + " was not found.");
			}
		} else {
			SearchResult searchResult = searchForGroup(groupNameOrDN, serverDescription);
			if (searchResult.getSearchEntries().isEmpty()) {
				throw new InternalServiceException("LDAP group " + groupNameOrDN + " was not found.");
			}
			entry = searchResult.getSearchEntries().get(0);
		}
		return entry;
	}

	/**
	 * Returns a list of all users names which can be used for authentication
	 * 
	 * @throws LDAPException
	 *             in case of error
	 */
	public static List<String> listUsers(LDAPServerDescription server) throws LDAPException {
		return listAllWithAttribute(server, server.loginAttribute);
	}

	/**
	 * Returns a list of all values of the given attribute from the given server.
	 * Returns those LDAP entries where the attribute is present.
	 * 
	 * @throws LDAPException
	 */
	public static List<String> listAllWithAttribute(LDAPServerDescription server, String attribute)
			throws LDAPException {
		return listAllWithFilter(server, attribute, Filter.createPresenceFilter(attribute));
	}

	/**
	 * Returns a list of all values of the given attribute from the given server.
	 * Returns those LDAP entries where the attribute is present and which satisfy
	 * the given filter.
	 * 
	 * @throws LDAPException
	 */
	public static List<String> listAllWithFilter(LDAPServerDescription server, String attribute, Filter filter)
			throws LDAPException {
		// A size limit of 0 asks for no client-side limit, although the server may still enforce
		// its own limit.
		return listAllWithFilterAndLimit(server, server.baseDN, attribute, filter, 0);
	}

	/**
	 * Convenience method for
	 * {@link #listAllWithFilter(LDAPServerDescription, String, Filter)} providing
	 * the possibility to specify a base search DN and a limit for the number of
	 * results to return.
	 * 
	 * @param baseDN
	 *            The base DN, from which to search.
	 * @param limit
	 *            The number of results to return at most.
	 * @throws LDAPException
	 *             in case of error
	 */
	public static List<String> listAllWithFilterAndLimit(LDAPServerDescription server, String baseDN, String attribute,
			Filter filter, int limit) throws LDAPException {
		SearchRequest request = new SearchRequest(baseDN, SearchScope.SUB, filter, new String[] {});
		request.setSizeLimit(limit);

		try {
			SearchResult searchResult = getConnectionPool(server).search(request);
			return CollectionUtils.map(searchResult.getSearchEntries(), entry -> {
				// Entries lacking the attribute contribute a null element to the list.
				return entry.getAttributeValue(attribute);
			});
		} catch (LDAPSearchException e) {
			// When a size or admin limit is exceeded, the entries received so far are returned as
			// a partial list instead of failing the search.
			if (isRecoverableSearchException(e)) {
				return CollectionUtils.map(e.getSearchEntries(), entry -> {
					return entry.getAttributeValue(attribute);
				});
			}
			throw e;
		}
	}

	private static boolean isRecoverableSearchException(LDAPSearchException e) {
		ResultCode resultCode = e.getResultCode();
		return ResultCode.SIZE_LIMIT_EXCEEDED.equals(resultCode)
				|| ResultCode.ADMIN_LIMIT_EXCEEDED.equals(resultCode);
	}

	/**
	 * Returns full dn for a user object. If the user does not yet contain an LDAP
	 * complaint dn as additional field, we retrieve it via an LDAP search. Returns
	 * <code>null</code> if the user's DN could not be found.
	 * 
	 * @throws StorageException
	 */
	public static String getUserDN(LDAPServerDescription server, User user, String serverName,
			ServerOptionIndex optionIndex, ILogger logger) throws LDAPException, StorageException {
		String dn = user.getAdditionalField(LDAP_USER_FULL_DN_FIELD);
		if (dn == null) {
			Optional<User> newUser = findUser(user.getUsername(), server, serverName, optionIndex, logger);
			if (!newUser.isPresent()) {
				return null;
			}
			// The looked-up user is not written back to the index here, so the DN lookup is
			// repeated on each call until the index is updated.
			return newUser.get().getAdditionalField(LDAP_USER_FULL_DN_FIELD);
		}
		return dn;
	}

	private static List<String> listAttributeWithPrefix(LDAPServerDescription server, String baseDN, String attribute,
			String prefix, int limit, String errorMessage) throws AuthenticationToolServiceException {
		// This is a prefix match on the attribute, of the form "attribute=prefix*".
		Filter filter = Filter.createSubstringFilter(attribute, prefix, null, null);
		try {
			return listAllWithFilterAndLimit(server, baseDN, attribute, filter, limit);
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException(errorMessage, e);
		}
	}

	/**
	 * "Suggest username with prefix..."
	 *
	 * Returns the names of the first users with the same given prefix.
	 *
	 * @param prefix
	 *            The desired username prefix.
	 * @param limit
	 *            The maximal number of usernames that should be returned.
	 */
	public static List<String> listUserNamesWithPrefix(LDAPServerDescription server, String prefix, int limit)
			throws AuthenticationToolServiceException {
		return listAttributeWithPrefix(server, server.baseDN, server.loginAttribute, prefix, limit,
				"Failed fetching user suggestions!");
	}

	/**
	 * "Suggest group name with prefix..."
	 *
	 * Returns the names of the first groups with the same given prefix.
	 *
	 * @param prefix
	 *            The desired group name prefix.
	 * @param limit
	 *            The maximal number of group names that should be returned.
	 */
	public static List<String> listGroupNamesWithPrefix(LDAPServerDescription server, String prefix, int limit)
			throws AuthenticationToolServiceException {
		return listAttributeWithPrefix(server, server.groupsBaseDN, server.groupAttribute, prefix, limit,
				"Failed fetching group suggestions!");
	}

	private static class ForeignSecurityPrincipal {

		private final Entry entry;
		private final NamedServer<LDAPServerDescription> server;

		public ForeignSecurityPrincipal(Entry entry, NamedServer<LDAPServerDescription> server) {
			this.entry = entry;
			this.server = server;
		}

		public String getServerName() {
			return server.getName();
		}

		public LDAPServerDescription getServerDescription() {
			return server.getDescription();
		}

		public Entry getEntry() {
			return entry;
		}

		public NamedServer<LDAPServerDescription> getServer() {
			return server;
		}
	}

}
