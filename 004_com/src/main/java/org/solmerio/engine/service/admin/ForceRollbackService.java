/*
 * Schedules a forced rollback of the current project as an external job and answers with a success
 * result. The request must be a GET from a caller allowed to use administrative services, and its
 * target names the commit to roll back to. The work is done by a job whose trigger class is
 * ForceRollbackTrigger, sent through the service's message broker.
 */
package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * This service allows to force a rollback to a given timestamp.
 */
@ASolmeRioService(id = "debug-force-rollback", scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "This service allows to force a rollback to a given timestamp. "
		+ "This should only be used for debugging and recovery operations.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Performs the rollback to the timestamp provided after the slash")
@AMelnevoServiceCriticalEvent(method = EHttpMethod.GET, message = "Forced rollback event")
public class ForceRollbackService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		// The permission check comes before the target is parsed, so a caller without
		// administrative access is refused before the commit is even read.
		getPermissions().checkAccessAdministrativeServices();

		CommitDescriptor parseCommit = parseCommit(query.getTarget());

		// The job is bound to the project this service instance serves, and its description
		// records the commit's string form and the requesting user's name, as in "Forced rollback
		// to <commit> by user <name>".
		JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectName(),
				ForceRollbackTrigger.class, parseCommit,
				"Forced rollback to " + parseCommit + " by user " + getUser().getUsername());

		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), rollbackJob);

		// Success is built only after scheduling returns without an exception, so it reports that
		// the job was handed over, not how the rollback ended.
		return createSuccessResult();
	}
}
