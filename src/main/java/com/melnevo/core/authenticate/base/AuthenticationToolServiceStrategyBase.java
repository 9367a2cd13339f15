package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Basic class for strategies that process http requests with an authentication tool.
 *
 * @param <ServerDescription>
 * 		The {@link ServerDescriptionBase} used for configuring the the strategy.
 */
public abstract class AuthenticationToolServiceStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolStrategyBase<ServerDescription> {

	/**
	 * Constructor.
	 *
	 * @param server
	 * 		The server description.
	 * @param logger
	 * 		The logger.
	 */
	public AuthenticationToolServiceStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		// Server and logger must be non-null; the base constructor asserts this.
		super(server, logger);
	}

	/**
	 * This method will be called to process an incoming http request.
	 *
	 * @param query
	 * 		The query.
	 * @param optionIndex
	 * 		The index where server and auxiliary option data resides.
	 * @param groupIndex
	 * 		The index in which group and user data is stored.
	 * @param userIndex
	 * 		The index in which user data is stored.
	 * @param messageBroker
	 * 		The message broker which can be used to schedule new jobs.
	 */
	public abstract Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, ServiceException, StorageException;

}
