package com.melnevo.core.authenticate.tfs;

import com.microsoft.tfs.core.clients.webservices.GroupWellKnownSIDConstants;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityDescriptor;
import com.microsoft.tfs.core.clients.webservices.IdentityPropertyScope;
import com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor;
import com.microsoft.tfs.core.clients.webservices.MembershipQuery;
import com.microsoft.tfs.core.clients.webservices.ReadIdentityOptions;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.tfs.TfsConnection;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities for querying the TFS server. */
public class TfsAuthorizationUtils {

	/**
	 * Group names per server URI, shared by all callers; entries are emptied together once the
	 * invalidation time passes.
	 */
	private static ConcurrentHashMap<String, Set<String>> groupCache = new ConcurrentHashMap<>();
	/**
	 * Epoch milliseconds after which the cache is cleared; 0 forces a clear on the first call.
	 */
	private static volatile long groupCacheInvalidation = 0;

	/** Returns the names of all groups on the given server. This is cached for up to one hour. */
	public static Set<String> getAllGroupNames(ExternalCredentials serverCredentials)
			throws AuthenticationToolServiceException {
		// clear group cache after one hour to make sure we're not using too old data.
		if (DateUtils.getNow().getTime() > groupCacheInvalidation) {
			// Next expiry is one hour ahead: 3600000 ms = 60 min * 60 s * 1000 ms. Two threads may
			// both pass the check and both clear, which only costs a refetch.
			groupCacheInvalidation = DateUtils.getNow().getTime() + 3600000L;
			groupCache.clear();
		}

		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			// The connection is opened even on a cache hit; the lambda runs only when the URI is
			// absent, and a RuntimeException inside it leaves no entry cached.
			return groupCache.computeIfAbsent(serverCredentials.uri, key -> {
				IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();
				// Everyone group is read with expanded membership, so its members cover all groups
				// reachable from it.
				TeamFoundationIdentity rootIdentity = findGroupById(identityService,
						GroupWellKnownSIDConstants.EVERYONE_GROUP_SID);
				// Only members of the TFS identity type are kept as group candidates; Windows
				// users and other types are dropped before the bulk read.
				IdentityDescriptor[] groupDescriptors = Arrays.stream(rootIdentity.getMembers())
						.filter(c -> "Microsoft.TeamFoundation.Identity".equals(c.getIdentityType()))
						.toArray(IdentityDescriptor[]::new);
				TeamFoundationIdentity[] groupIdentities = getIdentities(identityService, groupDescriptors);
				// The Everyone group itself is included, and isContainer drops any non-group
				// identity that passed the type filter.
				return Stream.concat(Stream.of(rootIdentity), Arrays.stream(groupIdentities))
						.filter(TeamFoundationIdentity::isContainer).map(TeamFoundationIdentity::getDisplayName)
						.collect(Collectors.toSet());
			});
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException("Could not read groups from TFS server", e);
		}
	}

	/** Finds the group with the given name or an empty optional if it doesn't exist. */
	public static Optional<UserGroup> findGroupByName(ExternalCredentials serverCredentials, String serverName,
			String groupName) throws AuthenticationToolServiceException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			// Lookup is by display name, so the returned group keeps the server's spelling of the
			// name and its identifier as the remote group.
			TeamFoundationIdentity identity = connection.getIdentityManagementServiceClient()
					.readIdentity(IdentitySearchFactor.DISPLAY_NAME, groupName, MembershipQuery.NONE,
							ReadIdentityOptions.NONE);
			if (identity == null) {
				return Optional.empty();
			}

			return Optional.of(new UserGroup(identity.getDisplayName(), EAuthenticationTool.TFS,
					identity.getDescriptor().getIdentifier(), serverName));
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException("Could not retrieve group '" + groupName + "' from TFS server",
					e);
		}
	}

	/** Finds the TFS group object with the given ID or null if it doesn't exist. */
	public static TeamFoundationIdentity findGroupById(ExternalCredentials serverCredentials,
			UserGroup group) throws AuthenticationToolServiceException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			// Returns null when the identifier matches nothing; callers use that to tell a deleted
			// group.
			return findGroupById(connection.getIdentityManagementServiceClient(), group.getRemoteGroup());
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException("Could not retrieve group '" + group.getRemoteGroup() +
					"' from TFS server", e);
		}
	}

	/** Finds all user IDs of members of the given group. */
	public static Set<String> getUsersForGroup(ExternalCredentials serverCredentials, UserGroup group)
			throws AuthenticationToolServiceException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();
			TeamFoundationIdentity groupIdentity = findGroupById(identityService, group.getRemoteGroup());
			// Dereferences the group without a null check, so a missing group ends as a
			// RuntimeException wrapped below.
			TeamFoundationIdentity[] identities = getIdentities(identityService, groupIdentity.getMembers());
			// Nested groups are skipped, not expanded; only direct non-container members become
			// user IDs.
			return Arrays.stream(identities).filter(i -> !i.isContainer())
					.map(TfsAuthorizationUtils::getQueryableUserId).collect(Collectors.toSet());
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException(
					"Could not retrieve members of group '" + group.getRemoteGroup() + "' from TFS server", e);
		}
	}

	private static TeamFoundationIdentity[] getIdentities(IIdentityManagementService2 identityService,
			IdentityDescriptor[] descriptors) {
		// Empty property array and NONE scope: no extended properties are requested in this bulk
		// read.
		return identityService.readIdentities(descriptors, MembershipQuery.NONE,
				ReadIdentityOptions.NONE, new String[]{}, IdentityPropertyScope.NONE);
	}

	private static TeamFoundationIdentity findGroupById(IIdentityManagementService2 identityService,
			String groupSid) {
		// EXPANDED membership is needed so getMembers returns the group's members.
		return identityService.readIdentity(IdentitySearchFactor.IDENTIFIER, groupSid, MembershipQuery.EXPANDED,
				ReadIdentityOptions.NONE);
	}

	/**
	 * Tries to find the best ID for the user that can be queried from other systems.
	 * <p>
	 * For Windows system users this is their distinguished name. For other users this is their
	 * email. If that fails we use the TFS user ID.
	 */
	private static String getQueryableUserId(TeamFoundationIdentity identity) {
		// Priority: DN for Windows identities, then Mail, then the TFS unique name as the last
		// resort.
		if ("System.Security.Principal.WindowsIdentity".equals(identity.getDescriptor().getIdentityType())) {
			String userId = getIdentityProperty(identity, "DN");
			if (userId != null) {
				return userId;
			}
		}
		String userId = getIdentityProperty(identity, "Mail");
		if (userId != null) {
			return userId;
		}

		return identity.getUniqueName();
	}

	/** Returns the property or null if it is not set or not a non-empty string */
	private static String getIdentityProperty(TeamFoundationIdentity identity, String name) {
		Object property = identity.getProperty(name);
		// Non-string values, including null, count as not set.
		if (!(property instanceof String)) {
			return null;
		}
		String value = (String) property;
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		return value;
	}

}
