/*
 * Runs pre-commit analysis for the calling user on a branch derived from their username. A PUT
 * resolves the target parent commit and parses the JSON upload, then rejects the upload if any
 * configured limit is violated. Otherwise it rolls the user's branch back and keeps only the files
 * in the project's configured languages that differ from the parent. It stores those files as one
 * staging commit and schedules the change retriever trigger. A GET returns the finding delta only
 * once the branch's live analysis timestamp equals the staged commit's timestamp, and returns null
 * otherwise. Each accepted PUT therefore replaces the previous upload instead of adding to it.
 */
package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.PayloadTooLargeException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that sets up the pre-commit backend chain. The commit, onto which the pre-commit data shall be applied, must
 * be specified as target.
 */
@ASolmeRioService(id = "pre-commit", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service that takes a parent commit as target path for performing pre-commit analysis.")
@ASolmeRioServiceMethodDocs({ @ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "Name of the branch", description = "Uploads new change data and analyzes them on a user specific branch."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns a added/removed findings if the analysis is finished, otherwise returns <code>null</code>.") })
public class PreCommitService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);

		// The branch name depends only on the username, so GET and PUT by the same user address
		// the same branch within the project.
		String precommitBranchName = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());
		if (query.getMethod() == EHttpMethod.PUT) {
			// The parent is resolved before the body is parsed, so an unknown target fails as a
			// bad request before limits are checked or anything is stored.
			ParentedCommitDescriptor parentCommit = getParentCommit(query);
			return putPreCommitData(query, parentCommit, precommitBranchName);
		}
		// checkMethod has already limited the method to GET or PUT, so every non-PUT request that
		// reaches this line is a GET.
		return getPreCommitResult(query, precommitBranchName);
	}

	/**
	 * If there is a result available, returns the FindingDelta to send back to the client. If not, returns null.
	 */
	private HttpResult getPreCommitResult(HttpQuery query, String precommitBranchName) throws StorageException {
		FindingDelta delta = null;
		// Without an analyzed commit the delta stays null, which the GET contract documents as
		// analysis not finished.
		Optional<? extends CommitDescriptor> commit = getPreCommitIfAnalyzed(precommitBranchName);
		if (commit.isPresent()) {
			FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
			// The churn entry is looked up for exactly the staged commit that matched the analysis
			// timestamp.
			FindingChurnList churn = churnListIndex.getEntry(commit.get());
			delta = convertToDelta(churn);
		}

		return serializeObjectToHttp(delta, query);
	}

	/**
	 * Returns the commit that is stored for pre-commit analysis if and only if the live analysis has reached its
	 * timestamp.
	 */
	private Optional<? extends CommitDescriptor> getPreCommitIfAnalyzed(String precommitBranchName)
			throws StorageException {
		BranchAnalysisStateIndex analysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = analysisStateIndex.getAnalysisState(precommitBranchName);
		// A missing state entry and any state other than live analysis are both treated as not yet
		// analyzed.
		if (analysisState == null || analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			// Analysis has not been started yet.
			return Optional.empty();
		}

		// Reading at the head of the user's branch gives the most recently staged upload.
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHead(precommitBranchName));
		PreCommitUploadCommit preCommit = stagingIndex.getCommitInfo();
		// Compare times of latest change in index to the timestamp of the current analysis
		if (preCommit != null && preCommit.getCommit().getTimestamp() == analysisState.getTimestamp()) {
			// The check needs exact equality, not just a later time. For example, a commit staged
			// at 1500 and an analysis state at 1200 still yields empty.
			return Optional.of(preCommit.getCommit());
		}
		// Analysis is not done yet.
		return Optional.empty();

	}

	/** Returns a {@link FindingDelta} that contains the content of the passed {@link FindingChurnList}. */
	private static FindingDelta convertToDelta(FindingChurnList findingChurn) {
		// A missing churn entry gives a delta with three empty lists instead of null. The client
		// can therefore tell a finished analysis without findings apart from an unfinished one.
		if (findingChurn == null) {
			return FindingDelta.createWithoutSummary(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}
		return FindingDelta.createWithoutSummary(findingChurn.getAddedFindings(), findingChurn.getFindingsInChangedCode(),
				findingChurn.getRemovedFindings());
	}

	/** Saves the data from the query to the {@link PreCommitUploadStagingIndex} and schedules its retrieval. */
	private HttpResult putPreCommitData(HttpQuery query, ParentedCommitDescriptor parentCommit,
			String precommitBranchName) throws StorageException, ServiceException {
		// An empty, unparsable or invalid body fails as a bad request before any limit check or
		// storage write.
		PreCommitUploadData uploadData = parseUploadData(query);

		// The checker runs the time check last and records the upload time whenever the frequency
		// limit is not hit. An upload rejected only for file count or size therefore still resets
		// the user's waiting period for this project.
		List<String> limitViolations = PreCommitLimitsChecker.getLimitViolations(getUser().getUsername(),
				getServiceInfo().getProjectName(), uploadData, getServiceInfo().getGlobalStorageSystem());
		if (!limitViolations.isEmpty()) {
			// The violations are joined one per line, and each line gets a "* " prefix, so two
			// violations become a two-item bulleted message.
			String violations = StringUtils.prefixLines(
					StringUtils.concat(limitViolations, StringUtils.LINE_SEPARATOR), "* ", true);
			// Every kind of violation, including upload frequency, is reported through this
			// payload-too-large error.
			throw new PayloadTooLargeException(violations);
		}

		prepareDataAndScheduleAnalysis(parentCommit, uploadData);
		// The response body is only the branch name. Results come from a later GET, which derives
		// the same name from the user.
		return createTextResult(precommitBranchName);
	}

	/** Saves new pre-commit data, performing a rollback. */
	private void prepareDataAndScheduleAnalysis(ParentedCommitDescriptor parentCommit, PreCommitUploadData uploadData)
			throws StorageException {
		// The rollback runs first so the staging store for the user's branch holds no earlier
		// upload when the new commit is written.
		performRollback();

		PairList<String, String> newFiles = new PairList<>();
		PairList<String, String> changedFiles = new PairList<>();
		List<String> deletedFiles = new ArrayList<>();

		Set<ELanguage> supportedLanguages = getSupportedLanguages();
		// The three collections are filled in place; each kept path ends up in at most one of
		// them.
		determineChangedFiles(uploadData, parentCommit, supportedLanguages, newFiles, changedFiles, deletedFiles);

		PreCommitUploadCommit uploadCommit = new PreCommitUploadCommit(getUser().getUsername(), parentCommit, newFiles,
				changedFiles, deletedFiles);
		// Writing at the commit's own branch and timestamp lets getPreCommitIfAnalyzed later
		// compare this commit's timestamp with the analysis state.
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getCommit().getBranchName(),
						uploadCommit.getTimestamp()));
		stagingIndex.setCommitInfo(uploadCommit);

		// The trigger is scheduled only after the commit info has been written to the staging
		// index.
		schedulePreCommitUploadChangeRetriever();
	}

	/** Removes all changes from the user's pre-commit branch and schedules a rollback. */
	private void performRollback() throws StorageException {
		Map<String, Long> timestampByBranch = new HashMap<>();
		String preCommitBranch = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());
		// Timestamp 1 is the point the branch is rolled back to.
		timestampByBranch.put(preCommitBranch, 1L);
		IStore rawStore = openStoreInProject("pre-commit-staging", PreCommitUploadStagingIndex.class);
		BranchedStoreUtils.performRollback(rawStore, timestampByBranch);
		// Passing timestamp 1 here makes scheduleRollback build its job commit at timestamp 2.
		scheduleRollback(new CommitDescriptor(preCommitBranch, 1), preCommitBranch);
	}

	/** Schedules a revert to the passed commit. */
	private void scheduleRollback(CommitDescriptor parentCommit, String branchName) {
		// The job commit sits one unit after the passed commit, for example 1 becomes 2.
		CommitDescriptor rollbackCommit = new CommitDescriptor(branchName, parentCommit.getTimestamp() + 1);
		JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectName(), RollbackTrigger.class,
				rollbackCommit, "Scheduled due to precommit upload.");
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), rollbackJob);
	}

	/**
	 * Looks through the uploadData and checks whether the uploadData changes uniformPaths or content compared to the
	 * realparent, discarding unsupported file types.
	 */
	private void determineChangedFiles(PreCommitUploadData uploadData, ParentedCommitDescriptor realParent,
			Set<ELanguage> supportedLanguages, PairList<String, String> newFiles,
			PairList<String, String> changedFiles, List<String> deletedFiles) throws StorageException {
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(realParent.getBranchName(), realParent.getTimestamp()));
		// Deleted and uploaded paths are merged so that one index lookup serves both loops. The
		// list fixes the order that zip relies on to pair each path with its looked-up content.
		List<String> allPaths = new ArrayList<>(CollectionUtils.unionSet(uploadData.getDeletedUniformPaths(),
				uploadData.getUniformPathToContentMap().keySet()));
		List<BasicTokenElementInfo> contents = contentIndex.getValues(allPaths);
		// The loops below treat a null entry as a path that does not exist at the parent.
		Map<String, BasicTokenElementInfo> existingFiles = PairList.zip(allPaths, contents).toMap();

		for (String deletedPath : uploadData.getDeletedUniformPaths()) {
			// A deletion is kept only if its language is supported and the path exists at the
			// parent. Any other deletion is dropped without error.
			if (supportedLanguages.contains(ELanguage.fromPath(deletedPath))) {
				if (existingFiles.get(deletedPath) != null) { // exists in realParent
					deletedFiles.add(deletedPath);
				}
			}
		}

		for (Map.Entry<String, String> entry : uploadData.getUniformPathToContentMap().entrySet()) {
			String path = entry.getKey();
			// Line separators are normalized before the content is both compared and stored.
			String content = StringUtils.normalizeLineSeparatorsPlatformIndependent(entry.getValue());

			// Files in unsupported languages are skipped entirely and never counted as new or
			// changed.
			if (!supportedLanguages.contains(ELanguage.fromPath(path))) {
				continue;
			}

			BasicTokenElementInfo existingContent = existingFiles.get(path);
			if (existingContent == null) {
				newFiles.add(path, content);
			} else {
				// Content identical to the parent is dropped, so re-uploading unchanged files adds
				// nothing to the commit.
				if (!content.equals(existingContent.getText())) {
					changedFiles.add(path, content);
				}
			}
		}
	}

	/** Returns the ELanguages configured for the project. */
	private Set<ELanguage> getSupportedLanguages() throws StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// Only the embedded profile is consulted. Without one, the returned set is empty, and
		// every uploaded and deleted path is then discarded.
		AnalysisProfile profile = configuration.getEmbeddedProfile();

		if (profile != null) {
			return profile.getLanguages();
		}
		return new HashSet<>();
	}

	/** Returns the commit descriptor of the parent specified as target of the HttpQuery. */
	private ParentedCommitDescriptor getParentCommit(HttpQuery query) throws StorageException, BadRequestException {
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		// The query target names the parent. It is parsed and resolved against the project's
		// commit descriptor index.
		CommitDescriptor uploadedParent = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(query.getTarget(), () -> commitDescriptorIndex);
		// The resolved parent need not be an actual commit. The first actual commit at or before
		// it is used, and a bad request is thrown if none exists.
		Optional<CommitDescriptor> actualParent = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(uploadedParent,
				0);
		return commitDescriptorIndex.getCommit(actualParent
				.orElseThrow(() -> new BadRequestException("Could not find commit in Melnevo for given parent : " + uploadedParent)));
	}

	/** Triggers the access of changes to precommit so that it can be analyzed. */
	private void schedulePreCommitUploadChangeRetriever() {
		// The trigger is addressed by the simple name of the retriever class.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getServiceInfo().getMessageBroker(),
				getServiceInfo().getProjectName(), PreCommitUploadChangeRetriever.class.getSimpleName());
	}

	/** Parses {@link PreCommitUploadData} from the content of an {@link HttpQuery}. */
	private static PreCommitUploadData parseUploadData(HttpQuery query) throws BadRequestException {
		try {
			String content = query.getContent();
			// An empty or missing body is rejected before JSON parsing is attempted.
			if (StringUtils.isEmpty(content)) {
				throw new BadRequestException("Request content is empty. Must provide data of type "
						+ PreCommitUploadData.class.getSimpleName());
			}

			PreCommitUploadData uploadData = JsonUtils.deserializeFromJsonWithNullCheck(content,
					PreCommitUploadData.class);
			// A parsed object that fails its own validity check is rejected with a hint that
			// fields may be unset.
			if (!uploadData.isValid()) {
				throw new BadRequestException("Upload could not successfully be validated."
						+ " Are all fields of " + PreCommitUploadData.class.getSimpleName() + " set?");
			}
			return uploadData;
		} catch (SolmeRioException e) {
			throw new BadRequestException(
					"Could not parse request content. Must be of type " + PreCommitUploadData.class.getSimpleName(), e);
		}
	}

}
