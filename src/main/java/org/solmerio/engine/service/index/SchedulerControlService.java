/*
 * Sends one scheduler command, named by the URL target, through the service's message broker. Only
 * callers with administrative access can do this, and the reply is a plain success result.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Service to issue scheduler commands. */
@ASolmeRioService(id = "scheduler/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to control the scheduler")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Allows to pass a command to the scheduler. "
		+ "The command is appended to the URL and should be one of the values from ESchedulerCommand. Note that "
		+ "using this service may harm the stability and data integrity of your instance.", returnValue = "the string 'success'")
public class SchedulerControlService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The administrative check runs before the target is even parsed.
		getPermissions().checkAccessAdministrativeServices();

		// The target is matched against ESchedulerCommand names ignoring case, so targets that
		// differ only in letter case select the same command.
		ESchedulerCommand command = EnumUtils.valueOfIgnoreCase(ESchedulerCommand.class, query.getTarget());

		if (command == null) {
			// An unknown command throws before anything is sent.
			throw new ServiceNotFoundException("Unsupported command: " + query.getTarget());
		}

		SchedulerCommunicator.sendSchedulerCommand(getServiceInfo().getMessageBroker(), command);
		return createSuccessResult();
	}

}
