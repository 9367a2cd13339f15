/*
 * Extends blacklist info with the user it names, resolved through an alias lookup and serialized
 * as resolvedUser next to the inherited fields.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

public class UserResolvedFindingBlacklistInfo extends FindingBlacklistInfo {

	private static final long serialVersionUID = 1L;

	@JsonProperty("resolvedUser")
	private final User resolvedUser;

	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo findingBlacklistInfo,
											UserAliasLookup userAliasLookup) {
		super(findingBlacklistInfo);
		// getUser reads the user copied in by super, which the lookup resolves and sanitizes
		// before it is stored.
		this.resolvedUser = userAliasLookup.resolveUserAndSanitize(getUser());
	}
}
