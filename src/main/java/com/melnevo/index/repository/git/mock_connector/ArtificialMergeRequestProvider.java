/*
 * Turns a fixed list of branch names in a local git repository into merge requests that always
 * have status OPEN. The branch at list position i becomes request i, targeting the default branch,
 * and its source head is the commit the branch ref currently points to. Each request is built
 * again from the repository on every call, so it reflects the branch heads at that moment. A
 * branch whose ref cannot be found or read is skipped. The adapter hands the stored fields to the
 * base provider.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.mock_connector.data.ArtificialMergeRequest;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * A simple merge request provider that returns one merge request per branch
 * listed in {@link #branchNamesForMergeRequests}. The merge requests are from
 * the branch to the defined {@link #defaultBranchName}.
 */
public class ArtificialMergeRequestProvider extends MergeRequestProvider<ArtificialMergeRequest> {

	private final String defaultBranchName;
	private final Repository repository;
	private final UnmodifiableList<String> branchNamesForMergeRequests;
	private final String repositoryIdentifier;

	public ArtificialMergeRequestProvider(String repositoryIdentifier, String repositoryUri, String defaultBranchName,
			Set<String> branchNamesForMergeRequests) throws URISyntaxException, RepositoryException, IOException {
		this.repositoryIdentifier = repositoryIdentifier;
		this.repository = GitUtils.getExistingLocalRepository(new File(UrlUtils.convertUriFromUrl(repositoryUri)));
		this.defaultBranchName = defaultBranchName;
		// Copying the set into a list fixes its iteration order once, because every list position
		// serves as a merge request id.
		this.branchNamesForMergeRequests = CollectionUtils.asUnmodifiable(new ArrayList<>(branchNamesForMergeRequests));
	}

	private List<ArtificialMergeRequest> createArtificialMergeRequests() {
		// Ids are list positions taken before branches are skipped, so skipped branches leave
		// gaps. For example, branches [a, missing, c] yield requests 0 and 2 only.
		return IntStream.range(0, branchNamesForMergeRequests.size())
				.mapToObj(id -> createArtificialMergeRequest(id, branchNamesForMergeRequests.get(id)))
				.flatMap(Optional::stream).collect(Collectors.toList());
	}

	@Override
	public ArtificialMergeRequest getPlatformMergeRequest(long id) {
		// Only the upper bound is checked. With three branches, id 3 returns null, while ids 0 to
		// 2 fit in an int, so the cast below keeps them unchanged.
		if (id >= branchNamesForMergeRequests.size()) {
			return null;
		}
		// An id within range can still yield null when its branch cannot be resolved.
		return createArtificialMergeRequest(id, branchNamesForMergeRequests.get(((int) id))).orElse(null);
	}

	@Override
	protected List<ArtificialMergeRequest> getPlatformMergeRequests() {
		return createArtificialMergeRequests();
	}

	private Optional<ArtificialMergeRequest> createArtificialMergeRequest(long id, String branchName) {
		Ref branchRef;
		try {
			// JGit's findRef also accepts a short name such as a plain branch name and searches
			// the usual ref prefixes for it.
			branchRef = repository.findRef(branchName);
		} catch (IOException e) {
			// A read failure is treated like a missing branch, so the request is dropped without
			// an error.
			return Optional.empty();
		}
		if (branchRef == null) {
			return Optional.empty();
		}
		// A ref from which GitUtils cannot derive a branch name is skipped as well.
		String sourceBranchName = GitUtils.getBranchNameFromRef(branchRef).orElse(null);
		if (sourceBranchName == null) {
			return Optional.empty();
		}
		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryIdentifier, id);
		// The source head is the hex name of the ref's object id.
		return Optional.of(new ArtificialMergeRequest(identifier, EMergeRequestStatus.OPEN,
				"Request to merge " + sourceBranchName + " into " + defaultBranchName, sourceBranchName,
				branchRef.getObjectId().getName(),
				defaultBranchName, "https://vendor.example"));
	}

	@Override
	protected MergeRequestProvider.MergeRequestAdapter createMergeRequestAdapter(
			ArtificialMergeRequest mergeRequest) {
		return new MergeRequestProvider.MergeRequestAdapter() {
			@Override
			public MergeRequestIdentifier getIdentifier() {
				return mergeRequest.identifier;
			}

			@Override
			public EMergeRequestStatus getStatus() {
				return mergeRequest.status;
			}

			@Override
			public String getTitle() {
				return mergeRequest.title;
			}

			@Override
			public SourceBranchAndCommit getSourceBranchAndCommit() {
				return new SourceBranchAndCommit(mergeRequest.sourceBranch, mergeRequest.sourceHead);
			}

			@Override
			public String getTargetBranch() {
				return mergeRequest.targetBranch;
			}

			@Override
			public String getUrl() {
				return mergeRequest.url;
			}
		};
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(ArtificialMergeRequest mergeRequest) {
		// Every request stays within the same repository.
		return false;
	}
}
