/*
 * Lists the files touched by the commits linked to one issue, whose ID is the request target.
 * After a read-permission check and a check that the issue exists in the IssueIndex, it gets the
 * issue's commits from the commit–issue mapping index and loads the repository log entries for
 * them. The entries are grouped by commit, and each group is enriched with history information
 * read at that commit's branch and timestamp. The enriched entries of all commits are joined into
 * one list and serialized as the response.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;

/** Service to get the files affected by an issue (via commits). */
@ASolmeRioService(id = "issue-affected-files", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the files affected by the commits to a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogFileHistoryEntry>", description = "The list of files affected by the issue")
public class IssueAffectedFilesService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes first, so a caller without read access learns nothing, not
		// even whether the issue exists.
		getPermissions().checkReadCurrentProject();

		String issueId = query.getTarget();

		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		MelnevoIssue issue = issueIndex.getValue(issueId);

		// An unknown issue ID yields a not-found error instead of an empty list.
		if (issue == null) {
			throw new ServiceNotFoundException("No such issue: " + issueId);
		}

		RepositoryCommitIssueMappingIndex commitMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);

		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());

		List<CommitDescriptor> commits = commitMappingIndex.getCommitsForIssue(issueId);
		List<RepositoryLogFileHistoryEntry> affectedFiles = new ArrayList<>();
		// Grouping by commit lets the history index be opened once per commit rather than once per
		// file entry.
		ListMap<CommitDescriptor, RepositoryLogFileEntry> entriesByCommit = new ListMap<>();
		logFileIndex.getEntriesByCommits(commits)
				.forEach(entry -> entriesByCommit.add(entry.getCommit(), entry));

		for (CommitDescriptor commit : entriesByCommit.getKeys()) {
			List<RepositoryLogFileEntry> logFileEntries = entriesByCommit.getCollection(commit);
			// The history index is opened as of the commit's branch and timestamp, so the added
			// history reflects the repository at that commit, not its latest state.
			ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class, HistoryAccessOption
					.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			// Entries are appended commit by commit in the order getKeys() returns them.
			affectedFiles.addAll(RepositoryLogFileUtils.augmentWithHistoryInformation(logFileEntries, historyIndex));
		}

		return serializeObjectToHttp(affectedFiles, query);
	}

}
