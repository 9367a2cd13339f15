package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * REST API for single findings, their introduction/removal diffs and their siblings, all readable
 * at a given branch and timestamp.
 */
public interface IFindingsServiceApi {

	/**
	 * Tag name shared by the findings operations; the annotations below repeat it as a literal.
	 */
	String FINDINGS_TAG = "Findings";

	/**
	 * Retrieves a finding by its ID.
	 *
	 * @param findingId The findingId of the finding to retrieve the details for.
	 * @param commit    The commit (given as "branch:timestamp") to get the finding for.
	 * @return a {@link TrackedFinding} with information on the specified finding.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding", description = "Retrieves a finding by its ID.", tags = {"Findings"})
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Path("/{id}")
	TrackedFinding getFinding(@PathParam("id") String findingId,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit) throws ServiceException, StorageException;

	/**
	 * Retrieves a finding by its ID with additional information on when and where the finding was introduced or
	 * removed.
	 * <p>
	 * For introduction this points to a diff showing how the affected file changed in the commit where the finding was
	 * introduced. For removal this points to a diff showing how the affected file changed in the commit where the
	 * finding was removed.
	 *
	 * @param findingId The findingId of the finding to retrieve the details for.
	 * @return a {@link FindingsIntroductionRemovalServiceBase.TrackedFindingWithDiffInfo} with information on the
	 * specified finding, including information about where the finding was introduced and where it was removed.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding with diff information", description = "Retrieves a finding by its ID with additional information on when and where the finding was introduced or removed.", tags = {"Findings"})
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Path("/{id}/with-diff-info")
	FindingsIntroductionRemovalServiceBase.TrackedFindingWithDiffInfo getFindingWithDiffInfo(@PathParam("id") String findingId,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit) throws ServiceException, StorageException;

	/**
	 * Returns all sibling findings of the given finding. Only searches for siblings in the same findings partition. The
	 * finding with the given finding id is not included in the list.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get sibling findings", description = "Returns all sibling findings of the given finding. Only searches for siblings in the same findings partition. The finding with the given finding id is not included in the list.", tags = {"Findings"})
	@Path("/{id}/siblings")
	List<TrackedFinding> getFindingSiblings(@PathParam("id") String findingId ,
            @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException;
}
