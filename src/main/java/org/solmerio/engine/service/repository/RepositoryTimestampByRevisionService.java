/*
 * Exposes a REST GET endpoint that maps a revision string from the URL to the commit descriptors
 * recorded for it in the project's revision index. Callers need view permission on the project.
 */
package org.solmerio.engine.service.repository;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@Path("api/projects/{project}/revision/{revision}/commits")
public class RepositoryTimestampByRevisionService extends ApiBase {

    @GET
    @Operation(summary = "Get melnevo commits", description = "Returns the melnevo commit representations for a given revision. As a revision can occur in multiple repositories, more than one commit may be returned.", tags = {})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<CommitDescriptor> getCommitsForRevision(@PathParam("revision") String revision) throws StorageException {
        RepositoryRevisionIndex index = openProjectIndex(RepositoryRevisionIndex.class, null);
        // Only the first list of the lookup result is returned to the caller.
        return index.getCommits(revision).extractFirstList();
    }
}
