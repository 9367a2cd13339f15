/*
 * Read-only REST endpoints for the external upload status of a project, each requiring project
 * edit permission. Each call opens the project's external analysis status index with a null
 * history option and reads one view from it. The views are the partition list, the commits with
 * their short statuses for one partition, or the full status of a single upload commit.
 */
package com.melnevo.service.external.status;

import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;

/**
 * API for getting status info about external analyses.
 */
@Path("api/projects/{project}/external-analysis/status")
public class ExternalAnalysisStatusService extends ApiBase {

	/** Gets the list of partitions. */
	@GET
	@Path("/partitions")
	@Operation(summary = "Get partitions", description = "Returns the list of external upload partitions in this project.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public List<ExternalAnalysisPartitionInfo> getPartitions() throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		return statusIndex.getPartitionInfos();
	}

	/** Gets the list of uploads for a partition. */
	@GET
	@Path("/partitions/{partition}")
	@Operation(summary = "Get uploads", description = "Returns the uploads for a given partition.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public List<ExternalAnalysisCommitStatus> getUploads(@PathParam("partition") String partition)
			throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		// The index answers with commit/status pairs. Each pair is wrapped into one
		// ExternalAnalysisCommitStatus, in the order the pair list yields them.
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsAndStatus = statusIndex
				.getCommitsForPartition(partition);
		List<ExternalAnalysisCommitStatus> result = new ArrayList<>();
		commitsAndStatus.forEach((commit, status) -> result.add(new ExternalAnalysisCommitStatus(commit, status)));
		return result;
	}

	/** Gets the details for a single upload commit. */
	@GET
	@Path("/commits/{commit}")
	@Operation(summary = "Get upload commit details", description = "Returns the details for a given upload commit.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public ExternalAnalysisStatusInfo getUploadCommitDetails(@PathParam("commit") String commitAsString)
			throws StorageException {
		// The inherited parseCommit turns the path text into a commit descriptor before the index
		// is opened and queried.
		CommitDescriptor commit = parseCommit(commitAsString);
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		// A commit with no recorded status maps to HTTP 404 through the JAX-RS NotFoundException.
		if (status == null) {
			throw new NotFoundException();
		}
		return status;
	}

}
