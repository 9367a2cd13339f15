package com.melnevo.ide.commons.client.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.function.Consumer;

/**
 * Checks the connection to a server, broadcasts its resulting {@link EMelnevoServerState} and passes it to an
 * optional consumer.
 */
public class ServerStateUpdateTask extends TaskBase {

	/** The server to check. */
	private final NamedServerDetails server;

	/** Receives the determined state. */
	private final Consumer<EMelnevoServerState> stateConsumer;

	/** The connector that checks and broadcasts the state. */
	private final IMelnevoConnectorService connectorService;

	/** Creates a task that only broadcasts the state. */
	public ServerStateUpdateTask(IServiceRegistry serviceRegistry, NamedServerDetails server) {
		this(serviceRegistry, server, state -> {
			// the state is only broadcast
		});
	}

	/** Creates a task that broadcasts the state and passes it to the given consumer. */
	public ServerStateUpdateTask(IServiceRegistry serviceRegistry, NamedServerDetails server,
			Consumer<EMelnevoServerState> stateConsumer) {
		super(server.getSymbolicName(), "Checking connection to " + server.getSymbolicName());
		this.server = server;
		this.stateConsumer = stateConsumer;
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
	}

	@Override
	protected void run() {
		EMelnevoServerState state = connectorService.validateAndUpdateNewServerConfiguration(server);
		stateConsumer.accept(state);
	}
}
