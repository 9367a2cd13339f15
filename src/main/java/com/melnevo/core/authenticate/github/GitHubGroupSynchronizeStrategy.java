/*
 * Supports group synchronization against one GitHub organization. A group counts as existing when
 * GitHubUtils finds a team of that organization named by the group's remote group name. Group
 * imports needed during synchronization are built from the same organization.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * GitHub implementation of how to synchronize groups
 */
public class GitHubGroupSynchronizeStrategy extends GroupSynchronizeStrategyBase<GitHubOrganizationDescription> {

	public GitHubGroupSynchronizeStrategy(NamedServer<GitHubOrganizationDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
			throws AuthenticationToolServiceException {
		// The check uses the group's remote group name, not its local name.
		return GitHubUtils.teamExists(getServer(), group.getRemoteGroup());
	}

	@Override
	protected GroupImportStrategyBase<GitHubOrganizationDescription> createGroupImportStrategy(
			NamedServer<GitHubOrganizationDescription> server, ILogger logger) {
		// The new strategy is bound to this strategy's own server rather than the server
		// parameter; only the logger is passed through.
		return new GitHubGroupImportStrategy(getServer(), logger);
	}



}
