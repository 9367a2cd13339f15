/*
 * Serves a debug page for forcing a project rollback and the form endpoint behind it. The GET
 * method renders an HTML form from a Soy template, giving it the URL of this same endpoint and the
 * caller's session token as the CSRF token. The POST method resolves the submitted commit and
 * schedules a ForceRollbackTrigger job for it. The rollback itself is left to the scheduler.
 */
package org.solmerio.engine.service.admin;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SoyMapData;
import com.google.template.soy.tofu.SoyTofu;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.BundleContext;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.logging.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * WEB UI service that allows creating a rollback to a "forced" revision that
 * is not an already snapshot and therefore no rollback would be allowed through
 * the general UI.
 */
@Path("api/projects/{project}/debug/force-rollback")
public class ForceRollbackService extends ApiBase {

	/** Context of the current request. */
	@Context
	private ContainerRequestContext containerRequestContext;

	/**
	 * Service method that returns HTML page to enable forced rollback POST
	 * service.
	 */
	@GET
	@ServiceType(EServiceType.WEB_UI)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getForceRollbackPage(@PathParam("project") String project) {
		// Resolving against the request's base URI makes the form target the server's actual base
		// path. The trailing slash must stay so the address matches the POST endpoint's path.
		String url = containerRequestContext.getUriInfo().getBaseUri()
				.resolve("api/projects/" + project + "/debug/force-rollback/")
				.toString();
		// The session token is handed to the page under the key csrfToken, so the form can send it
		// back with the POST request.
		String sessionToken = info.getAuthenticationRequestHandler()
				.getSessionToken(containerRequestContext, null);

		// The template is read from the bundle and compiled again on every page request, so edits
		// to the file take effect without a restart.
		SoyFileSet soyFileSet = SoyFileSet.builder()
				.add(BundleContext.getInstance().getResourceAsFile(
						"html_pages/ForceRollbackPage.soy"))
				.build();
		SoyTofu compiledSoyFileset = soyFileSet.compileToTofu();
		// The renderer name must match the namespace and template declared in the .soy file. The
		// data array alternates keys and values, so its length must stay even.
		return compiledSoyFileset
				.newRenderer("ts.pages.ForceRollbackPage.forceRollback")
				.setData(new SoyMapData(
						new Object[] { "url", url, "csrfToken", sessionToken }))
				.render();
	}

	/**
	 * Forces a rollback to the given commit.
	 */
	@POST
	@ServiceType(EServiceType.DEBUG)
	@MelnevoServiceCriticalEvent("Forced rollback event")
	@Operation(summary = "Perform rollback", description = "This service allows to force a rollback to a given commit. This should only be used for debugging and recovery operations.", tags = {
			"Project" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void forceRollback(@FormParam("commit") UnresolvedCommitDescriptor commitDescriptor)
			throws StorageException {
		// The job receives the resolved commit. ForceRollbackTrigger asserts at run time that a
		// scheduling commit is present, and the log message records the commit and the requesting
		// user.
		CommitDescriptor resolvedCommitDescriptor = resolve(commitDescriptor);
		JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectName(),
				ForceRollbackTrigger.class, resolvedCommitDescriptor,
				"Forced rollback to " + resolvedCommitDescriptor + " by user " + getUser().getUsername());

		// Nothing is rolled back here: the job descriptor is only sent through the project's
		// message broker to the scheduler.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), rollbackJob);
	}

}
