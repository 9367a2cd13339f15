/*
 * Legacy endpoint that returns every commit recorded for one revision in the project's revision
 * index. A revision can occur in several repositories, so the result may hold more than one
 * commit.
 */
package org.solmerio.engine.service.repository;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Legacy service to get the commits of a revision.
 */
@Path("/p/{project}/repository-timestamp-by-revision")
@Hidden
public class LegacyRepositoryTimestampByRevisionService extends ApiBase {

	/**
	 * The revision comes from the path segment after the service path, and the caller needs VIEW
	 * permission on the project.
	 */
	@GET
	@Path("/{revision}")
	@Operation(summary = "Get melnevo commits", description = "Returns the melnevo commit representations for a "
			+ "given revision. As a revision can occur in multiple repositories, more than one commit may be returned.", tags = {})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public List<CommitDescriptor> getCommitsForRevision(@PathParam("revision") String revision) throws StorageException {
		// The index is opened with no history option.
		RepositoryRevisionIndex index = openProjectIndex(RepositoryRevisionIndex.class, null);
		// Only the list returned by extractFirstList is sent back; nothing else in the getCommits
		// result reaches the caller.
		return index.getCommits(revision).extractFirstList();
	}
}
