package org.solmerio.engine.service.repository;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Webservice to get the branches of a project. The returned list of branches is
 * for each user individualized: it also contains a branch alias specific to the
 * requesting user for the precommit branch.
 */
@Path("api/projects/{project}/branches")
@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
public class ProjectBranchesService extends ApiBase {

	/**
	 * Returns the branches info of the project: the default branch, the sorted
	 * live branches and the sorted remaining branches, excluding precommit
	 * branches of other users.
	 */
	@GET
	@Operation(summary = "Get branches info", description = "Gets the branches info containing a branch alias specific to the "
			+ "requesting user for the precommit branch.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BranchesInfo getBranches() throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(ProjectRepositoryChangeIndex.class,
				null);
		// The result depends on the requesting user, because only that user's precommit branch is
		// kept.
		return getBranchesInfo(getUser().getUsername(), projectRepositoryChangeIndex);
	}

	/** Returns the {@link BranchesInfo} instance for the given user */
	private static BranchesInfo getBranchesInfo(String currentUser,
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex) throws StorageException {
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();

		// Precommit branches of other users are removed before anything else, so they show up in
		// neither list.
		Set<String> allBranches = filterPrecommitBranches(repositoryStatus.getBranchNames(), currentUser);
		String precommitBranch = PreCommitUtils.createPrecommitBranchName(currentUser);

		Set<String> liveBranches = repositoryStatus.getLiveBranchNames();
		// The live branch set is changed in place, so it has to be one the caller may modify.
		liveBranches.add(repositoryStatus.getDefaultBranchName());
		liveBranches.add(precommitBranch);
		// Restricting to allBranches drops the default and precommit names when they do not exist,
		// and drops any other user's precommit branch.
		liveBranches.retainAll(allBranches);

		// The remaining branches are allBranches minus liveBranches, so no branch appears in both
		// lists.
		BranchesInfo branchesInfo = new BranchesInfo(repositoryStatus.getDefaultBranchName(),
				CollectionUtils.sort(liveBranches, NumbersAwareStringComparator.INSTANCE), CollectionUtils
				.sort(CollectionUtils.differenceSet(allBranches, liveBranches), NumbersAwareStringComparator.INSTANCE));
		// The alias is added even when the user's precommit branch does not exist.
		branchesInfo.addBranchAlias(precommitBranch, "My precommit branch");
		return branchesInfo;
	}

	/**
	 * Filters the given set of branches such that the only precommit branch it
	 * contains is the current user's precommit branch.
	 */
	private static Set<String> filterPrecommitBranches(Set<String> branches, String currentUser) {
		return CollectionUtils.filterToSet(branches, branch -> {
			if (PreCommitUtils.isPrecommitBranch(branch)) {
				// A precommit branch is kept only if it equals the name built for the current
				// user.
				return branch.equals(PreCommitUtils.createPrecommitBranchName(currentUser));
			}
			return true;
		});
	}

}
