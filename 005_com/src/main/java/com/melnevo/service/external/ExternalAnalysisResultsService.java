package com.melnevo.service.external;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.DeleteExternalAnalysisPartitionTrigger;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to retrieve and delete external analysis uploads.
 */
@ASolmeRioService(id = "external-result-upload", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Service for retrieving and deleting external analysis results.")
@ASolmeRioServiceMethodDocs({@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Array", description = "Array of " +
		"ExternalAnalysisResultsService.ExternalAnalysisCommit Objects describing uploads to the project/branch"), @ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "Deletes the external upload (identified by branch and timestamp). Returns SUCCESS if the delete was scheduled.")})
@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.DELETE}, name = ExternalAnalysisResultsService.PARTITION_PARAMETER, description = "If this is provided during a delete call," + " the entire partition of this name will be deleted.")
public class ExternalAnalysisResultsService extends SolmeRioServiceBase {

	/** Optional name of the partition the element should be deleted from. */
	/* package */ static final String PARTITION_PARAMETER = "partition";

	// GET lists uploads and needs only read access to the project. DELETE schedules a job and
	// needs external-upload permission. Each check runs before any storage is touched.
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Rejects every other HTTP method up front, so the default branch below is reached only if
		// the two lists ever disagree.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.DELETE);
		switch (query.getMethod()) {
			case DELETE:
				getPermissions().checkExternalUpload();
				return processDelete(query);
			case GET:
				getPermissions().checkReadCurrentProject();
				return processGet(query);
			default:
				throw new MethodNotSupportedException(query);
		}
	}

	/** Processes the GET query. */
	private HttpResult processGet(HttpQuery query) throws StorageException {
		// Groups uploads by partition name. Each partition gets one info object no matter how many
		// branches or commits it spans.
		Map<String, ExternalAnalysisPartitionInfo> partitionInfos = new HashMap<>();

		// This reads the store once per request. Every commit info lands in exactly one partition
		// bucket.
		for (ExternalAnalysisCommitInfo commitInfo : loadCommitInfos(getServiceInfo())) {
			String branchName = commitInfo.getCommit().getBranchName();
			// The first commit seen for a partition creates its info, and later commits with the
			// same partition add to it. For example, three uploads to "lint" on two branches give
			// one entry with three commits.
			partitionInfos.computeIfAbsent(commitInfo.getPartition(), ExternalAnalysisPartitionInfo::new)
					.add(branchName, commitInfo);
		}

		// Partitions are sorted by name through compareTo, so the JSON order stays stable across
		// requests. No uploads yield an empty array.
		return serializeObjectToHttp(CollectionUtils.sort(partitionInfos.values()), query);
	}

	/** Loads the external upload infos. */
	public static List<ExternalAnalysisCommitInfo> loadCommitInfos(ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// Opens the project's "external-analysis-results" store as an ExternalAnalysisResultIndex
		// and returns every commit info it holds.
		return ExternalAnalysisResultIndex.loadCommitInfos(serviceInfo.getProjectStorageSystem()
				.openStoreChecked("external-analysis-results", ExternalAnalysisResultIndex.class, serviceInfo.getProjectStorageSystem(), true, null));
	}

	/** Processes the deletion query. */
	private HttpResult processDelete(HttpQuery query) throws StorageException, BadRequestException {
		// A non-empty partition parameter takes precedence. In that case "t" is ignored and the
		// whole partition is deleted.
		JobDescriptor deleteJob;
		String partition = query.getStringParameter(PARTITION_PARAMETER);
		// A missing partition parameter and an empty one both mean a single-upload delete.
		if (StringUtils.isEmpty(partition)) {
			// Without a partition, the commit given by "t" is the only way to identify the upload.
			// A missing "t" fails here before parsing.
			query.requireParameter("t");
			deleteJob = createSingleUploadDeleteJob(parseCommit(query.getStringParameter("t")));
		} else {
			deleteJob = createPartitionDeleteJob(partition);
		}

		// The deletion runs asynchronously through the scheduler. SUCCESS only means the job was
		// queued, not that data is gone.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), deleteJob);
		return createSuccessResult();
	}

	// Validates the commit before building the job, so an unknown commit is rejected with a bad
	// request instead of queuing a job that would find nothing.
	private JobDescriptor createSingleUploadDeleteJob(CommitDescriptor commit) throws BadRequestException, StorageException {
		checkIfCommitExists(commit);

		return new JobDescriptor(getServiceInfo().getProjectName(), DeleteExternalAnalysisResultTrigger.class, commit, "External data deletion triggered by user.");
	}

	// A partition delete carries no commit (null). The partition name travels as the job's extra
	// argument, and its existence is not checked here.
	private JobDescriptor createPartitionDeleteJob(String partition) {
		return new JobDescriptor(getServiceInfo().getProjectName(), DeleteExternalAnalysisPartitionTrigger.class, null,
				partition, "External data partition deletion triggered by user.");
	}

	/**
	 * Checks whether the commit to be deleted exists and throws a {@link BadRequestException} otherwise.
	 * <p>
	 * The check requires multiple steps because the actual commit info may deviate from the requested commit.
	 * <p>
	 * First we access the commit info at the requested commit. If this is the requested commit we are good. If nobody
	 * deleted/overwrote the data between the last upload and the delete. If a partition was deleted and new data uploaded,
	 * the commit info on the branch for the timestamp will be a later commit. In this case, we need to load the commit
	 * info of the default branch as we will not find the deleted commit on the named branch anymore. We allow deleting
	 * default-branch commits from named branches to make a UI possible that deletes main-branch commits. This approach
	 * works because named branches always have a consistent set of data, so all timestamps present before will also be
	 * present after a later upload. Thus, the commit if it has not been deleted already must be present at the exact
	 * requested timestamp.
	 */
	private void checkIfCommitExists(CommitDescriptor commit) throws StorageException, BadRequestException {
		// Reads the index as it was at the requested branch and timestamp. The commit info there
		// belongs to the upload that is current at that point.
		ExternalAnalysisResultIndex resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class, HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		ExternalAnalysisCommitInfo commitInfo = (ExternalAnalysisCommitInfo) resultIndex.getCommitInfo();
		// An exact match of branch and timestamp means the upload is still present, so deletion
		// can proceed.
		if (commitsMatch(commit, commitInfo)) {
			return;
		}

		// A second lookup is only attempted when the requested branch is not the default branch.
		if (!commit.getBranchName().equals(getDefaultBranchName())) {
			// special case: named branch may access commit info of default branch uploads.
			resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class, HistoryAccessOption.readTimestamp(getDefaultBranchName(), commit.getTimestamp()));
			commitInfo = (ExternalAnalysisCommitInfo) resultIndex.getCommitInfo();
			if (commitInfo != null && commitInfo.getCommit().getTimestamp() == commit.getTimestamp()
					&& getDefaultBranchName().equals(commitInfo.getCommit().getBranchName())) {
				return;
			}
		}

		// This is reached when neither lookup found the exact commit, for example when it was
		// already deleted or never existed.
		throw new BadRequestException("Commit to be deleted " + commit + " not found.");
	}

	// A null commit info, meaning nothing stored at that point, never matches. Otherwise branch
	// and timestamp must both be equal.
	private static boolean commitsMatch(CommitDescriptor commit, ExternalAnalysisCommitInfo commitInfo) {
		return commitInfo != null && Objects.equals(commit, commitInfo.getCommit());
	}

	/** Data serialized by JSON. */
	@ExportToJavaScript
	public static class ExternalAnalysisPartitionInfo implements Comparable<ExternalAnalysisPartitionInfo> {

		/**
		 * Shared by the field and the JsonCreator parameter so serialization and deserialization
		 * use the same key.
		 */
		private static final String PARTITION_PROPERTY = "partition";

		/** The partition name */
		@JsonProperty(PARTITION_PROPERTY)
		private final String partition;

		/** Sum of the file delta sizes of all commits in that partition. */
		@JsonProperty("overallDeltaSize")
		private int overallDeltaSize = 0;

		/** List of all {@link ExternalAnalysisCommit}s in that partition. */
		@JsonProperty("commits")
		private final List<ExternalAnalysisCommit> commits = new ArrayList<>();

		/**
		 * Only the name is restored through the constructor. The other fields are filled by
		 * Jackson through their properties.
		 */
		@JsonCreator
		public ExternalAnalysisPartitionInfo(@JsonProperty(PARTITION_PROPERTY) String name) {
			partition = name;
		}

		/**
		 * Adds the given {@link ExternalAnalysisCommitInfo} to the upload.
		 */
		public void add(String resolvedBranchName, ExternalAnalysisCommitInfo commitInfo) {
			commits.add(new ExternalAnalysisCommit(resolvedBranchName, commitInfo));
			// Adds the number of files in this upload's delta. Two uploads touching 4 and 6 files
			// give an overallDeltaSize of 10.
			overallDeltaSize += commitInfo.getFileDelta().size();
		}

		/**
		 * Gets the partition name
		 */
		public String getPartition() {
			return partition;
		}

		/**
		 * Gets the {@link ExternalAnalysisCommit}.
		 */
		public List<ExternalAnalysisCommit> getCommits() {
			return commits;
		}

		/**
		 * Orders by partition name alone, which is the ordering processGet relies on. A null
		 * partition name would throw here.
		 */
		@Override
		public int compareTo(ExternalAnalysisPartitionInfo other) {
			return partition.compareTo(other.partition);
		}
	}

	/** Information on a specific upload. */
	public static class ExternalAnalysisCommit {

		/**
		 * The name of the branch, on which this upload is stored.
		 */
		@JsonProperty("branchName")
		private String branchName;

		/**
		 * Commit timestamp of the upload. Together with branchName it identifies the upload for a
		 * DELETE with "t".
		 */
		@JsonProperty("timestamp")
		private long timestamp;

		@JsonProperty("message")
		private String message;

		@JsonProperty("username")
		private String username;

		/** Needed for serialization */
		@JsonCreator
		public ExternalAnalysisCommit() {
			// needed for serialization
		}

		/**
		 * @param commitInfo     the {@link ExternalAnalysisCommitInfo}.
		 */
		public ExternalAnalysisCommit(String branchName, ExternalAnalysisCommitInfo commitInfo) {
			this.branchName = branchName;
			// Only the timestamp is taken from the commit. The branch comes from the caller, so it
			// may differ from the stored commit's branch.
			this.timestamp = commitInfo.getCommit().getTimestamp();
			this.message = commitInfo.getMessage();
			this.username = commitInfo.getUsername();
		}


		@Override
		public String toString() {
			return timestamp + "@" + branchName + " " + username + " " + message;
		}
	}
}
