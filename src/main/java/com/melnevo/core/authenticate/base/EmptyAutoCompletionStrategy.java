/*
 * Auto-completion strategy that returns an empty list of suggestions, whatever the input.
 */
package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Auto-completion strategy that never returns any suggestions.
 */
public class EmptyAutoCompletionStrategy<ServerDescription extends ServerDescriptionBase>
		extends AutoCompletionStrategyBase<ServerDescription> {

	/** Constructor. */
	public EmptyAutoCompletionStrategy(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected List<String> getSuggestions(String currentInput, int remainingSuggestions) {
		// The input and limit are ignored. process in the base class has already required the
		// input and rejected a limit of zero or below before calling this.
		return CollectionUtils.emptyList();
	}

}
