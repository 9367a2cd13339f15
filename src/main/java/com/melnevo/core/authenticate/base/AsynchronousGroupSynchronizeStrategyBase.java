package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides a base class for the asynchronous synchronization of group users.
 *
 * @param <ServerDescription>
 * 		The {@link ServerDescriptionBase} used to configure the synchronization of groups.
 */
public abstract class AsynchronousGroupSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends GroupSynchronizeStrategyBase<ServerDescription> {

	/** Identifier of server name parameter */
	public static final String SERVER_NAME_PARAMETER_NAME = "server-name";

	/** Identifier of server type parameter */
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/** Delimiter used in parameter string */
	public static final String DELIMITER = ":";

	/**
	 * Constructor.
	 *
	 * @param server
	 * 		The server.
	 * @param logger
	 * 		The logger.
	 */
	public AsynchronousGroupSynchronizeStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/**
	 * Entry point for executing the group synchronization. Schedules a synchronization trigger execution if the
	 * required server name was provided. Without a group parameter, all groups are synchronized.
	 */
	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
						  IMessageBroker messageBroker) throws BadRequestException {

		// A missing server name is rejected here, before anything is scheduled.
		query.requireParameter(SERVER_NAME_PARAMETER_NAME);
		String serverName = query.getStringParameter(SERVER_NAME_PARAMETER_NAME);
		// With no group parameter, the sentinel "#ALL_GROUPS#" is used, and the manual trigger
		// maps it to a full synchronization.
		String groupName = Optional.ofNullable(query.getStringParameter("group")).orElse("#ALL_GROUPS#");

		// The parameter is "server:group", for example "corp:devs". The manual trigger splits on
		// ':' and expects exactly two parts, so a server or group name that contains ':' makes
		// that trigger fail its assertion.
		SchedulerCommunicator.scheduleExternalJob(messageBroker, JobDescriptor.createMaintenanceTriggerWithParameter(
				getTriggerClass(),
				serverName + DELIMITER + groupName,
				"Scheduled as user triggered group synchronization for server " + serverName + " and group "
						+ groupName));

		// Returns as soon as the job is scheduled; the synchronization itself runs later, so
		// success here does not mean the synchronization succeeded.
		return "success";
	}

	/** Returns the trigger class to start the concrete synchronization. */
	protected abstract Class<? extends PrivilegedTriggerBase> getTriggerClass();

}
