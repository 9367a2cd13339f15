package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Path segments and parameter names form the legacy URL contract; changing them breaks existing
 * clients even though the endpoint is hidden from the API docs.
 */
@Path("p/{project}/findings-by-id/{id}")
@Hidden
public class LegacyFindingsService extends FindingsIntroductionRemovalServiceBase {

    private static final String DIFF_PARAMETER_NAME = "include-diff-info";

    @Context
    private ResourceContext resourceContext;

    /**
     * /!\ Legacy API which SHOULD NOT be used anymore!!! Please use {@link FindingsService#getFinding(String,
     * UnresolvedCommitDescriptor)} or {@link FindingsService#getFindingWithDiffInfo(String, UnresolvedCommitDescriptor)} instead
     *
     * @param findingId      the ID of the finding to be returned
     * @param includeDiffInfo whether to include diff info
     * @param commit         the commit for which the finding should be returned
     * @return the finding with the given id as it existed at the given commit
     * @throws StorageException if there was a problem reading the details of the finding from the storage
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
    public TrackedFinding getFinding(@PathParam("id") String findingId,
                                     @QueryParam(DIFF_PARAMETER_NAME) boolean includeDiffInfo,
                                     @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
        try {
            // The delegate is obtained through the resource context, so it is a container-managed
            // instance with its own injected fields; constructing it with new would leave those
            // fields unset.
            FindingsService findingsService = resourceContext.getResource(FindingsService.class);
            // A missing query parameter binds to false, so diff info is only computed when the
            // client asks for it.
            if (includeDiffInfo) {
                return findingsService.getFindingWithDiffInfo(findingId, commit);
            } else {
                return findingsService.getFinding(findingId, commit);
            }
        } catch (NotFoundException e) {
            // Legacy clients expect an unknown finding id to be reported as a bad request, so the
            // not-found error is rewritten while keeping its message and cause.
            throw new BadRequestException(e.getMessage(), e);
        }
    }
}
