package com.melnevo.core.authenticate.base;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Basic class for STRATEGIES that work with an authentication tool. This is the non-http sibling of
 * {@link AuthenticationToolServiceStrategyBase} and is intended to be used, e.g., when running jobs.
 *
 * @param <ServerDescription>
 * 		The {@link ServerDescriptionBase} used for configuring the the STRATEGY.
 */
public abstract class AuthenticationToolStrategyBase<ServerDescription extends ServerDescriptionBase> {

	/** The server to use for authentication. */
	private final NamedServer<ServerDescription> server;

	/** The logger. */
	private final ILogger logger;

	/**
	 * Constructor.
	 *
	 * @param server
	 * 		The server description.
	 * @param logger
	 * 		The logger.
	 */
	public AuthenticationToolStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		// Fails fast on a missing server or logger, so getServer and getLogger never return null.
		CCSMAssert.isNotNull(server);
		CCSMAssert.isNotNull(logger);
		this.server = server;
		this.logger = logger;
	}

	/** Returns the server. */
	public NamedServer<ServerDescription> getServer() {
		return server;
	}

	/** Returns the logger. */
	public ILogger getLogger() {
		return logger;
	}
}
