/*
 * Reads and changes the ProjectSchedulingFilter kept in the global worker index. GET returns the
 * filter to callers who may configure projects, may view system status, or pass the administrative
 * check. PUT reads the filter, changes it according to the target, and writes it back, all under
 * one named lock. Pausing or unpausing a project needs EDIT permission on that project, while
 * setting the scheduling mode needs administrative access.
 */
package org.solmerio.engine.service.index;

import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import org.solmerio.engine.index.run.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Allows to pause and un-pause scheduling
 */
@ASolmeRioService(id = "scheduler-pause", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to pause/unpause scheduling of jobs.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the current filtering status.", returnValue = "ProjectSchedulingFilter"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Sets the current filtering status. Query target is either "
				+ "a value of EScheduling mode, or one of 'pause', 'unpause', followed by a slash and the project name.", returnValue = "the string 'success'") })

public class SchedulerPauseService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Methods other than GET and PUT are rejected before the index is opened.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);

		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		if (query.getMethod() == EHttpMethod.GET) {
			// Only when the caller has neither right does the administrative check run.
			if (!getPermissions().mayConfigureProjects() && !getPermissions().mayViewSystemStatus()) {
				getPermissions().checkAccessAdministrativeServices();
			}
			return serializeObjectToHttp(workerIndex.getSchedulingFilterAccess().get(), query);
		}

		// The lock covers the whole read, change and write-back, so two PUT requests cannot both
		// read the same filter and then overwrite each other's change.
		Lock lock = getServiceInfo().getLockProvider().obtainLock("scheduler-pause-lock");
		lock.lock();

		try {
			processPutRequest(query, workerIndex);
		} finally {
			lock.unlock();
		}
		return createSuccessResult();
	}

	/** Processes the PUT request. */
	private void processPutRequest(HttpQuery query, WorkerIndex workerIndex)
			throws StorageException, ServiceException, BadRequestException {
		ProjectSchedulingFilter filter = workerIndex.getSchedulingFilterAccess().get();

		// A limit of 2 keeps everything after the first slash as the project id, so "pause/a/b"
		// gives "pause" and "a/b".
		String[] parts = query.getTarget().split("/", 2);
		switch (parts[0]) {
		case "pause":
			processProjectRequest(parts[1], filter::pauseProject);
			break;
		case "unpause":
			processProjectRequest(parts[1], filter::resumeProject);
			break;
		default:
			// Any target other than pause or unpause is treated as a scheduling mode, which needs
			// administrative access and is matched ignoring case.
			getPermissions().checkAccessAdministrativeServices();
			ProjectSchedulingFilter.ESchedulingMode schedulingMode = EnumUtils
					.valueOfIgnoreCase(ProjectSchedulingFilter.ESchedulingMode.class, parts[0]);
			if (schedulingMode == null) {
				throw new BadRequestException("Unknown scheduling mode: " + parts[0]);
			}
			filter.setSchedulingMode(schedulingMode);
			break;
		}

		// A rejected request throws before this line, so the stored filter is left unchanged.
		workerIndex.getSchedulingFilterAccess().set(filter);

	}

	/** Processes a (un)pause request for a project. */
	private void processProjectRequest(String projectId, Consumer<String> filterAction)
			throws StorageException, UnauthorizedException {
		// Permission is checked before the filter is changed, so an unauthorized request alters
		// nothing.
		getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
		filterAction.accept(projectId);
	}

}
