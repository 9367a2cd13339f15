/*
 * Adapts the base group import flow to one GitHub organization by handing each step to
 * GitHubUtils, together with the server given to the constructor. Groups are looked up as teams,
 * and their members are listed by user name. Each member is then imported or updated through the
 * same helper that the user import and synchronize classes call, so all these paths create users
 * the same way.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * GitHub implementation of the group import strategy
 */
public class GitHubGroupImportStrategy extends GroupImportStrategyBase<GitHubOrganizationDescription> {


	public GitHubGroupImportStrategy(NamedServer<GitHubOrganizationDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException {
		// The group name is resolved as a team of this strategy's organization.
		return GitHubUtils.findTeam(groupName, getServer());
	}

	@Override
	protected Optional<User> updateOrImportUser(String userName,
			NamedServer<GitHubOrganizationDescription> server, UserIndex userIndex, ServerOptionIndex optionIndex,
			IMessageBroker mesageBroker) throws AuthenticationToolServiceException, StorageException {
		// The helper receives the server held by this strategy, not the server parameter. The
		// option index parameter is not passed on.
		return GitHubUtils.updateOrImportUser(userName, getServer(), userIndex, mesageBroker);
	}

	@Override
	protected ListMap<NamedServer<GitHubOrganizationDescription>, String> getUsersInGroup(UserGroup group,
			ServerOptionIndex optionIndex) throws AuthenticationToolServiceException {
		// Only this strategy's own server is ever added as a key, so the map holds at most one
		// server, with all team members listed under it.
		ListMap<NamedServer<GitHubOrganizationDescription>, String> users = new ListMap<>();
		List<String> gitHubUsers = GitHubUtils.getUserNamesFromGroup(getServer(), group);
		users.addAll(getServer(), gitHubUsers);
		return users;
	}


}
