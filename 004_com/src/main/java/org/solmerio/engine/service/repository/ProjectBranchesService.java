/*
 * Serves a project's branch list on GET, splitting the branches the current user may see into live
 * and other ones. process checks read permission and the HTTP method, opens the repository change
 * index and hands it to getBranchesInfo. getBranchesInfo reads the repository status once and
 * first drops other users' precommit branches. It then widens the live set with the default branch
 * and the user's own precommit branch, and cuts that set back to branches that really exist. Both
 * groups are sorted with a number-aware comparator, and the user's precommit branch gets a fixed
 * display alias.
 */
package org.solmerio.engine.service.repository;

import java.util.Set;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Service to provide live branches of a given project.
 */
@ASolmeRioService(id = "branches", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Java type BranchesInfo", description = "Returns the branches of the given project.")
public class ProjectBranchesService extends SolmeRioServiceBase {

	/** The alias for a users precommit branch */
	private static final String PRECOMMIT_BRANCH_ALIAS = "My precommit branch";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {

		// The permission check comes before the method check and before any index is opened, so a
		// caller without read rights fails before storage is touched.
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);

		return serializeObjectToHttp(
				getBranchesInfo(getUser().getUsername(),
						projectRepositoryChangeIndex), query);
	}

	/**
	 * Gets the branches info by combining information accessible by a user and
	 * present in a repository.
	 */
	public static BranchesInfo getBranchesInfo(String currentUser,
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex)
			throws StorageException {
		// Every branch set below comes from this one status object, so the live and non-live
		// groups are built from the same state.
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();

		// allBranches holds every non-precommit branch plus, at most, the current user's own
		// precommit branch.
		Set<String> allBranches = filterPrecommitBranches(
				repositoryStatus.getBranchNames(), currentUser);
		String precommitBranch = PreCommitUtils
				.createPrecommitBranchName(currentUser);
		Set<String> liveBranches = repositoryStatus.getLiveBranchNames();
		// These two are marked live even if the status does not list them. retainAll then drops
		// any that does not exist: a user who never precommitted has no precommit branch, so it is
		// removed again here.
		liveBranches.add(repositoryStatus.getDefaultBranchName());
		liveBranches.add(precommitBranch);
		liveBranches.retainAll(allBranches);

		//Make sure the branches are sorted with NumbersAware
		BranchesInfo branchesInfo = new BranchesInfo(repositoryStatus
				.getDefaultBranchName(), CollectionUtils.sort(liveBranches,
				NumbersAwareStringComparator.INSTANCE), CollectionUtils.sort(CollectionUtils.differenceSet(
				allBranches, liveBranches),
				NumbersAwareStringComparator.INSTANCE));

		// The alias is attached whether or not the precommit branch survived the filtering above.
		branchesInfo.addBranchAlias(precommitBranch, PRECOMMIT_BRANCH_ALIAS);
		return branchesInfo;
	}

	/**
	 * Filter out all precommit branches for other than the current user.
	 */
	private static Set<String> filterPrecommitBranches(Set<String> branches,
			String currentUser) {
		// A precommit branch is kept only if its name equals the one built for currentUser, and
		// every other branch passes unchanged. With two users' precommit branches present, only
		// the caller's own remains.
		return CollectionUtils.filterToSet(branches, branch -> {
			if (PreCommitUtils.isPrecommitBranch(branch)) {
				return branch.equals(PreCommitUtils.createPrecommitBranchName(currentUser));
			}
			return true;
		});
	}
}
