/*
 * Builds a findings-tracking test scenario for one commit by pairing the files it changed with
 * their token content and tracked findings, both in the commit itself and in each of its parents.
 * process checks administrative access, turns the request target into a commit with parseCommit
 * and serializes the result. The instance buildScenario reads the commit's log entries, rejects
 * commits without a first parent, and opens content and findings indexes at each commit's branch
 * and timestamp. The static buildScenario then walks the changed paths and fills a
 * FindingTrackingTestScenario with one slot per parent.
 */
package com.melnevo.service.findings.scenario;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to extract test scenarios from test projects.
 */
@ASolmeRioService(id = "debug-finding-tracking-test-data/", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "This service can be used to obtain test data for findings tracking from a life instance.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingTrackingTestScenario", description = "Returns the tracking scenario derived from the revision specified by the timestamp provided as part of the URL after the slash.")
public class FindingTrackingTestDataService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The access check runs before any index is opened, so a caller without administrative
		// rights is rejected before storage is touched.
		getPermissions().checkAccessAdministrativeServices();
		return serializeObjectToHttp(buildScenario(parseCommit(query.getTarget())), query);
	}

	private FindingTrackingTestScenario buildScenario(CommitDescriptor commit)
			throws StorageException, ServiceException {

		RepositoryLogFileIndex logFileindex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
		// The log entries list the paths the commit touched; only these paths go into the
		// scenario.
		List<RepositoryLogFileEntry> logEntries = logFileindex.getEntriesByCommit(commit);
		// A commit with no log entries would give an empty scenario, so it is rejected as a bad
		// request.
		if (CollectionUtils.isNullOrEmpty(logEntries)) {
			throw new BadRequestException("No log entries found for commit: " + commit);
		}

		ParentedCommitDescriptor parentedCommit = openCommitDescriptorIndex().getCommit(commit);
		// A commit without a first parent has no old side to track findings from, so it is
		// rejected.
		if (parentedCommit == null || parentedCommit.getFirstParentCommit() == null) {
			throw new BadRequestException("Selected commit without parent commit!");
		}

		TokenElementIndex newContentIndex = openTokenElementIndex(commit);
		TrackedFindingsIndex newFindingIndex = openTrackedFindingsIndex(commit);

		List<TokenElementIndex> oldContentIndexes = new ArrayList<>();
		List<TrackedFindingsIndex> oldFindingsIndexes = new ArrayList<>();

		// Content and findings indexes are added in the same loop step, so position i in both
		// lists refers to the same parent; that position becomes the parent number in the
		// scenario.
		for (CommitDescriptor parent : parentedCommit.getParentCommits()) {
			oldContentIndexes.add(openTokenElementIndex(parent));
			oldFindingsIndexes.add(openTrackedFindingsIndex(parent));
		}

		return buildScenario(logEntries, newContentIndex, oldContentIndexes, newFindingIndex, oldFindingsIndexes);
	}

	/**
	 * Opens the findings as of the commit's branch and timestamp, the same history view that
	 * openTokenElementIndex uses, so content and findings match in time.
	 */
	private TrackedFindingsIndex openTrackedFindingsIndex(CommitDescriptor commit) throws StorageException {
		return openProjectIndex(TrackedFindingsIndex.class, HistoryAccessOption
				.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	private TokenElementIndex openTokenElementIndex(CommitDescriptor commit) throws StorageException {
		return IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	private static FindingTrackingTestScenario buildScenario(List<RepositoryLogFileEntry> logEntries,
			TokenElementIndex newContentIndex, List<TokenElementIndex> oldContentIndexes,
			TrackedFindingsIndex newFindingIndex, List<TrackedFindingsIndex> oldFindingIndexes)
			throws StorageException {

		// One map and one findings list per parent are created up front, so every parent number
		// below 'oldContentIndexes.size()' has a slot.
		FindingTrackingTestScenario scenario = new FindingTrackingTestScenario(oldContentIndexes.size());

		for (RepositoryLogFileEntry logEntry : logEntries) {
			// Collect any old and new revisions
			String uniformPath = logEntry.getUniformPath();
			// For a merge with two parents where a path exists in both, the old file is recorded
			// under parent numbers 0 and 1.
			for (int i = 0; i < oldContentIndexes.size(); i++) {
				TokenElementInfo oldContent = oldContentIndexes.get(i).getValue(uniformPath);
				addOldFile(oldFindingIndexes, scenario, uniformPath, i, oldContent);
			}
			// A deleted path contributes only its old versions; there is no new content to record.
			if (!logEntry.isDeleted()) {
				scenario.addNewFile(newContentIndex.getValue(uniformPath), newFindingIndex.getValue(uniformPath));
			}
		}
		return scenario;
	}

	private static void addOldFile(List<TrackedFindingsIndex> oldFindingIndexes,
			FindingTrackingTestScenario scenario, String uniformPath, int parentNumber,
			TokenElementInfo oldContent)
			throws StorageException {
		// A path missing from a parent is a file added by this commit (for a merge, one that exists
		// in only one parent), so it is recorded without an old version.
		if (oldContent == null) {
			return;
		}
		// The findings come from the index of the same parent as the content, chosen by
		// parentNumber.
		scenario.addOldFile(oldContent, oldFindingIndexes.get(parentNumber).getValue(uniformPath), parentNumber);
	}

}
