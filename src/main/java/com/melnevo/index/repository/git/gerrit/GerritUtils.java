package com.melnevo.index.repository.git.gerrit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;
import org.eclipse.jgit.lib.Ref;

/** Computation functions shared among Melnevo Gerrit interactions */
public class GerritUtils {

	/**
	 * Returns the last commit on a branch that has a repository log entry not referring to a blacklist upload.
	 * Otherwise returns an empty optional.
	 */
	public static Optional<ParentedCommitDescriptor> getLastCommitOnBranch(List<ParentedCommitDescriptor> commitsForBranch,
																		   RepositoryLogIndex repositoryLogIndex) throws StorageException {
		// Walks from the end of the list backwards, so the list must be ordered oldest to newest
		// for the result to be the latest commit.
		for (int i = commitsForBranch.size() - 1; i >= 0; i--) {
			ParentedCommitDescriptor commit = commitsForBranch.get(i);
			RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
			// Commits with no log entry, or whose repository identifier starts with the blacklist
			// upload prefix, are skipped; StringUtils.startsWith treats a null identifier as not
			// matching.
			if (repositoryLogEntry != null && !StringUtils.startsWith(repositoryLogEntry.getRepositoryIdentifier(),
					"Finding blacklist uploads")) {
				return Optional.of(commit);
			}
		}
		// Also returned for an empty commit list.
		return Optional.empty();
	}

	/**
	 * Returns references to commits and patchsets. The references are filtered for parseability. */
	public static Collection<Ref> retrieveParsedChangeReferences(Collection<Ref> changedReferences, ILogger logger) {
		List<Ref> parsedReferences = new ArrayList<>();
		for (Ref changeRef : changedReferences) {
			String changedReferenceName = changeRef.getName();
			// The pattern for change refs is "refs/changes/*"
			if (StringUtils.countMatches(changedReferenceName, '/') < 4) {
				logger.warn("Could not parse ref: " + changedReferenceName + ". Skipping...");
				continue;
			}
			// Kept references stay in their input order.
			parsedReferences.add(changeRef);
		}
		return parsedReferences;
	}

}
