package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A strategy which simply returns a sorted list of values that are matching the current input.
 */
public abstract class AutoCompletionStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/** Identifier of the input parameter */
	public static final String INPUT_PARAMETER_NAME = "input";

	/** Identifier of the limit parameter */
	public static final String LIMIT_PARAMETER_NAME = "limit";

	/** Default value of the limit parameter used if {@value #LIMIT_PARAMETER_NAME} is not set in the request */
	public static final int DEFAULT_LIMIT = 200;

	/**
	 * Constructor.
	 *
	 * @param server
	 * 		The server.
	 * @param logger
	 * 		The logger.
	 */
	public AutoCompletionStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/**
	 * Entry point for executing an auto-completion. Calls {@link #getSuggestions(String,int)} to retrieve
	 * suggestions that are then sorted.
	 */
	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
						  IMessageBroker messageBroker) throws ServiceException {
		query.requireParameter(INPUT_PARAMETER_NAME);
		String currentInput = query.getStringParameter(INPUT_PARAMETER_NAME);
		// Uses 200 when no limit is given; zero or a negative limit is rejected just below.
		int limit = query.getIntParameter(LIMIT_PARAMETER_NAME, DEFAULT_LIMIT);
		if (limit <= 0) {
			throw new BadRequestException("limit must be greater than zero.");
		}

		List<String> suggestions;
		try {
			suggestions = getSuggestions(currentInput, limit);
		} catch (AuthenticationToolServiceException e) {
			// A failing remote lookup returns an empty list and is logged at info level instead of
			// failing the request.
			getLogger().info("Failed to run autocompletion for " + currentInput + ": " + e.getMessage(), e);
			suggestions = new ArrayList<>();
		}
		// Sorting happens after the limit is applied, so the remote source decides which
		// suggestions are kept, not alphabetical order.
		suggestions.sort(String::compareTo);
		return suggestions;
	}

	/**
	 * Provides implementations with the correct parameters for creating suggestions.
	 *
	 * @param currentInput
	 * 		the input that was set in the query.
	 * @param remainingSuggestions
	 * 		the maximum number of suggestions to return.
	 */
	protected abstract List<String> getSuggestions(String currentInput, int remainingSuggestions)
			throws AuthenticationToolServiceException;
}
