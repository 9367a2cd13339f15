/*
 * Builds a search result for a hit on an issue by looking up the issue whose id is the source
 * name.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;

public class IssueSearchHit extends SearchHitBase {

	private final IssueIndex issueIndex;

	public IssueSearchHit(SearchSource source, List<SearchToken> tokens, String project, IssueIndex issueIndex) {
		super(source, tokens, project);
		this.issueIndex = issueIndex;
	}

	@Override
	public SearchResult createSearchResult() throws StorageException {
		String id = source.getSourceName();

		MelnevoIssue issue = issueIndex.getValue(id);
		if (issue == null) {
			// Returns null when the id is not in the index.
			return null;
		}

		String subject = issue.getSubject();
		// Passing the subject length lets IssueSearchResult sort later hits into subject hits and
		// description hits.
		SearchResult searchResult = new IssueSearchResult("Issue: " + id, id, project, subject.length());
		searchResult.addInfo(new IssueResultInfo(issue));

		return searchResult;
	}
}
