/*
 * Drives the external cross clone detection for one project. GET reads the current status from the
 * project's external clone index. POST parses a JSON parameter object, schedules a trigger job
 * carrying it, and immediately writes a waiting status into the same index. The static access
 * check here is also called by the clone class and file services, so changing it changes all
 * three. Any method other than GET or POST is rejected after the access check.
 */
package com.melnevo.service.audit.xclones;

import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneStatus;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneTrigger;
import com.melnevo.index.audit.analysis.xclones.ExternalXClonesParameter;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for the external x clone detection. With GET it returns the current
 * status of the detection. With POST the detection is triggered.
 */
@ASolmeRioService(id = "external-x-clones",

		scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for interacting with the external cross clone detection")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ExternalXCloneStatus", description = "Returns the current detection status."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "success", description = "Schedules the trigger for clone detection.") })
public class ExternalXCloneStatusService extends SolmeRioServiceBase {

	/** Returns the detection status (GET) or schedules the detection (POST). */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The check runs before dispatching on the method, so an unauthorized caller using an
		// unsupported method gets UnauthorizedException rather than MethodNotSupportedException.
		checkLocalFileAccessForAuditXClones(getPermissions());

		switch (query.getMethod()) {
		case GET:
			ExternalXCloneIndex index = openProjectIndex(ExternalXCloneIndex.class, null);
			return serializeObjectToHttp(index.getStatus(), query);
		case POST:
			scheduleXCloneTrigger(query);
			return createSuccessResult();
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Checks that server administration is allowed and that the license enables
	 * audit features.
	 */
	public static void checkLocalFileAccessForAuditXClones(ServicePermissions servicePermissions)
			throws UnauthorizedException {
		// Administrative access is checked first, so a caller lacking it fails here before the
		// license is looked at.
		servicePermissions.checkAccessAdministrativeServices();
		License license = LicenseManager.getInstance().getLicense();
		// A missing license is treated the same as one without audit enabled.
		if (license == null || !license.isAudit()) {
			throw new UnauthorizedException("This feature needs an audit enabled license!");
		}
	}

	/**
	 * Schedule a
	 * {@link com.melnevo.index.audit.analysis.xclones.ExternalXCloneTrigger}
	 * job with the request content as job parameter.
	 */
	private void scheduleXCloneTrigger(HttpQuery query) throws StorageException, BadRequestException {
		ExternalXClonesParameter parameter;
		try {
			// Parse errors, reported as SolmeRioException, become BadRequestException so the
			// client sees that its payload was at fault.
			parameter = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), ExternalXClonesParameter.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid JSON payload: " + e.getMessage(), e);
		}
		// The job stores the parsed parameter serialized back to JSON rather than the raw request
		// body. Its description names this class as the one that scheduled it.
		JobDescriptor job = new JobDescriptor(getServiceInfo().getProjectName(), ExternalXCloneTrigger.class, null,
				JsonUtils.serializeToJSON(parameter),
				"Scheduled by " + this.getClass().getSimpleName());
		// The job is handed to the scheduler through the service's message broker, rather than the
		// trigger being executed within this request.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), job);

		// Update the status right away instead of waiting for the trigger job to start.
		ExternalXCloneIndex index = openProjectIndex(ExternalXCloneIndex.class, null);

		// Because this runs after scheduling, a failure to schedule throws before this point and
		// leaves the previous status untouched.
		index.updateStatus(new ExternalXCloneStatus("Waiting for trigger to be scheduled..."));
	}

}
