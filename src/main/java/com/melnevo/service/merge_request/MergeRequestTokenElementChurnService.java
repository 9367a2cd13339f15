package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Service for retrieving token element churn infos for a proposed merge.
 */
@ASolmeRioService(id = MergeRequestTokenElementChurnService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Provides a token element churn (i.e. the list of changed elements) for a given merge request.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArrayList<TokenElementChurnInfo>", description = "Returns a list of token element churn infos.")
public class MergeRequestTokenElementChurnService extends DirectedCommitDeltaServiceBase {

	/** The name of this service. */
	static final String SERVICE_NAME = "merge-request-element-churn/";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit, CommitDescriptor targetCommit) throws StorageException, ServiceException {
		// Only source-side commits count; merge commits that bring in target-side parents are
		// dropped, so changes from the target do not appear as churn.
		List<CommitDescriptor> relevantCommits = getRelevantCommits(getMergeBaseInfo());
		// The entries returned are matched to the commits by index, with null where no entry
		// exists, as the loop below assumes.
		List<RepositoryLogEntry> logEntries = openProjectIndex(RepositoryLogIndex.class, null).getEntries(relevantCommits);
		// Commits without a repository log entry are logged and skipped
		List<RepositoryLogEntry> existingLogEntries = new ArrayList<>();
		for (int i = 0; i < logEntries.size(); i++) {
			RepositoryLogEntry logEntry = logEntries.get(i);
			if (logEntry == null) {
				getLogger().error("Did not find log entry for commit " + relevantCommits.get(i));
			} else {
				existingLogEntries.add(logEntry);
			}
		}
		// Entries from the repository identifier "external analysis" are excluded, so uploads do
		// not show up as element changes.
		relevantCommits = CollectionUtils.filterAndMap(existingLogEntries,
				log -> !log.getRepositoryIdentifier().equals("external analysis"),
				RepositoryLogEntry::getCommit);

		// The file entries are indexed by the commits that remain after the two filters above.
		List<RepositoryLogFileEntry> logFileEntries = openProjectIndex(RepositoryLogFileIndex.class, null).getEntriesByCommits(relevantCommits);

		return filterExternalUploadLogFileEntries(query, logFileEntries);
	}

	/**
	 * Creates one churn info per path from the given log file entries, where the
	 * latest change of a path determines its change type.
	 */
	private HttpResult filterExternalUploadLogFileEntries(HttpQuery query, List<RepositoryLogFileEntry> logFileEntries) {
		// The map holds one entry per path; a later put replaces an earlier one.
		Map<String, TokenElementChurnInfo> churnInfos = new HashMap<>();

		// The sort happens in place and oldest first, so the newest change of a path is written
		// last and wins. For example, an edit followed by a delete results in DELETE.
		Collections.sort(logFileEntries,
				Comparator.comparing(CommitAssociatedObjectBase::getCommit, CommitDescriptor.BY_TIMESTAMP_COMPARATOR));

		for (RepositoryLogFileEntry logFileEntry : logFileEntries) {
			String uniformPath = logFileEntry.getUniformPath();
			if (logFileEntry.isDeleted()) {
				churnInfos.put(uniformPath, new TokenElementChurnInfo(uniformPath, ERepositoryChangeType.DELETE));
			} else {
				churnInfos.put(uniformPath, new TokenElementChurnInfo(uniformPath, ERepositoryChangeType.EDIT));
			}
		}

		// The values are sorted before serializing, which makes the output order independent of
		// hash order.
		return serializeObjectToHttp(CollectionUtils.sort(churnInfos.values()), query);
	}

	/**
	 * Returns the ancestors of the source commit that have fewer than two parents
	 * or whose parents are all ancestors of the source commit.
	 */
	private static List<CommitDescriptor> getRelevantCommits(MergeBaseInfo mergeParentInfo) {
		List<CommitDescriptor> relevantCommits = new ArrayList<>();
		for (ParentedCommitDescriptor commit : mergeParentInfo.ancestorsOfSource) {
			UnmodifiableList<CommitDescriptor> parents = commit.getParentCommits();
			// Commits with zero or one parent always belong to the source side.
			if (parents.size() < 2) {
				relevantCommits.add(commit);
			} else {
				// If all parents are ancestors of the source, the merge commit
				// still belongs to the source branch and is taken into account.
				if (CollectionUtils.allMatch(parents, mergeParentInfo.ancestorsOfSource::contains)) {
					relevantCommits.add(commit);
				}
			}
		}
		return relevantCommits;
	}
}
