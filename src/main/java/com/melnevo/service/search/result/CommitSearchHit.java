/*
 * Builds a search result for a hit on a commit. The source name is parsed as a JSON commit
 * descriptor and its log entry is looked up. The result carries a title with the date and branch,
 * plus the entry with its author resolved.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.date.DateUtils;

public class CommitSearchHit extends SearchHitBase {

	private final UserAliasLookup userAliasLookup;
	private final RepositoryLogIndex logIndex;

	public CommitSearchHit(SearchSource source, List<SearchToken> tokens, String project,
			UserAliasLookup userAliasLookup, RepositoryLogIndex logIndex) {
		super(source, tokens, project);
		this.userAliasLookup = userAliasLookup;
		this.logIndex = logIndex;
	}

	@Override
	public SearchResult createSearchResult() throws StorageException {
		CommitDescriptor commit;
		try {
			commit = CommitDescriptor.fromJson(source.getSourceName());
		} catch (SolmeRioException e) {
			// Parse failures surface as StorageException, the only checked exception that
			// createSearchResult declares.
			throw new StorageException("Failed to parse commit " + source.getSourceName(), e);
		}

		RepositoryLogEntry logEntry = logIndex.getEntry(commit);
		if (logEntry == null) {
			// Returns null when the commit has no log entry, so callers must skip the hit.
			return null;
		}

		// The descriptor's string form serves as the result URL.
		String url = commit.toString();

		SearchResult searchResult = new SearchResult(
				"Commit at " + DateUtils.getUiFormattedDateString(commit.getTimestamp()) + " ("
						+ commit.getBranchName() + ")",
				url, project);

		searchResult
				.addInfo(new CommitResultInfo(new UserResolvedRepositoryLogEntry(logEntry,
						userAliasLookup.resolveUserAndSanitize(logEntry.getAuthor()))));

		return searchResult;
	}

}
