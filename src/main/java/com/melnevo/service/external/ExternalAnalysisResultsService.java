/*
 * Deletes uploaded external analysis data either for one commit or for a whole partition by
 * scheduling a job, not by deleting inline. A DELETE request needs external-upload permission. If
 * a partition is given, a partition deletion job is built with no existence check. Otherwise the t
 * parameter is parsed into a commit, which must match stored commit info on its own branch or on
 * the default branch. Either job is handed to the scheduler through the message broker, and
 * success is returned once it is scheduled.
 */
package com.melnevo.service.external;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.DeleteExternalAnalysisPartitionTrigger;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultTrigger;

import java.util.Objects;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service allows deleting external analysis data by commit or partition. If both are declared, deleting by partition
 * will be preferred.
 */
@ASolmeRioService(id = "external-result-upload", scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for  deleting external analysis results.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "Deletes the external upload (identified by branch and timestamp). "
		+ "Returns SUCCESS if the delete was scheduled.")
@ASolmeRioServiceParameterDoc(methods = {
		EHttpMethod.DELETE }, name = ExternalAnalysisResultsService.PARTITION_PARAMETER, description = "If this is provided during a delete call, the entire partition of this name "
		+ "will be deleted.")
public class ExternalAnalysisResultsService extends SolmeRioServiceBase {

	// The parameter doc annotation also refers to this constant, so renaming it changes the
	// documented parameter too.
	static final String PARTITION_PARAMETER = "partition";

	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method is checked before the upload permission, so non-DELETE calls fail before any
		// permission check.
		query.checkMethod(EHttpMethod.DELETE);
		getPermissions().checkExternalUpload();

		return processDelete(query);
	}

	private HttpResult processDelete(HttpQuery query) throws StorageException, BadRequestException {
		String partition = query.getStringParameter(PARTITION_PARAMETER);
		JobDescriptor deleteJob;
		// A non-empty partition takes precedence. When both partition and t are sent, t is ignored
		// and the whole partition is targeted.
		if (StringUtils.isEmpty(partition)) {
			// requireParameter is called for t only on the single-commit path.
			query.requireParameter("t");
			deleteJob = createSingleUploadDeleteJob(parseCommit(query.getStringParameter("t")));
		} else {
			deleteJob = createPartitionDeleteJob(partition);
		}

		// The job is scheduled only after it is built, so a failed commit check ends the request
		// before anything reaches the message broker.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), deleteJob);

		return createSuccessResult();
	}

	private JobDescriptor createSingleUploadDeleteJob(CommitDescriptor commit)
			throws BadRequestException, StorageException {
		// The commit must be found before a job is built for it.
		checkIfCommitExists(commit);

		return new JobDescriptor(getServiceInfo().getProjectName(), DeleteExternalAnalysisResultTrigger.class, commit,
				"External data deletion triggered by user.");
	}

	private JobDescriptor createPartitionDeleteJob(String partition) {
		// This path carries no commit and makes no existence check. The job holds only the
		// partition name and a message.
		return new JobDescriptor(getServiceInfo().getProjectName(), DeleteExternalAnalysisPartitionTrigger.class, null,
				partition, "External data partition deletion triggered by user.");
	}

	// Example: t resolving to branch feature at timestamp 1000 is first checked against feature at
	// 1000. If that fails, it is checked on the default branch at 1000. If neither stored commit
	// info equals the expected descriptor, a BadRequestException is thrown.
	private void checkIfCommitExists(CommitDescriptor commit) throws StorageException, BadRequestException {
		ExternalAnalysisResultIndex resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
		if (commitsMatch(commit, commitInfo)) {
			return;
		}

		// Commits on a named branch may be default-branch uploads, which are looked up there before failing.
		if (!commit.getBranchName().equals(getDefaultBranchName())) {
			resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class,
					HistoryAccessOption.readTimestamp(getDefaultBranchName(), commit.getTimestamp()));
			commitInfo = resultIndex.getCommitInfo();
			// The comparison uses a descriptor on the default branch with the same timestamp, not
			// the commit as requested.
			if (commitsMatch(new CommitDescriptor(getDefaultBranchName(), commit.getTimestamp()), commitInfo)) {
				return;
			}
		}

		throw new BadRequestException("Commit to be deleted " + commit + " not found.");
	}

	// A null commit info counts as no match. Otherwise the two descriptors must be equal by
	// Objects.equals.
	private static boolean commitsMatch(CommitDescriptor commit, ExternalAnalysisCommitInfo commitInfo) {
		return commitInfo != null && Objects.equals(commit, commitInfo.getCommit());
	}
}
