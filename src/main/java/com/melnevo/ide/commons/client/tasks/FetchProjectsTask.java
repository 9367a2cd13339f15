package com.melnevo.ide.commons.client.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Fetches the names of the projects of a configured server and passes them to a callback.
 */
public class FetchProjectsTask extends TaskBase {

	/** The name of the server, may be {@code null} if none is selected. */
	private final String serverName;

	/** Receives the project names or the failure. */
	private final ITaskCallback<List<String>> callback;

	/** Finds the server by its name. */
	private final IMelnevoServerManager serverManager;

	/** Fetches the projects. */
	private final IMelnevoConnectorService connectorService;

	/** Constructor. */
	public FetchProjectsTask(IServiceRegistry serviceRegistry, String serverName,
			ITaskCallback<List<String>> callback) {
		super(FetchProjectsTask.class, "Fetching Melnevo projects");
		this.serverName = serverName;
		this.callback = callback;
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
	}

	@Override
	protected void run() {
		// Without a selected server there are no projects to choose from.
		if (serverName == null) {
			callback.success(Collections.emptyList());
			return;
		}

		NamedServerDetails server = serverManager.getServer(serverName);
		if (server == null) {
			callback.error(new IllegalArgumentException("Unknown Melnevo server: " + serverName));
			return;
		}

		try {
			String[] projects = connectorService.getProjectList(server);
			if (isCancelRequested()) {
				return;
			}
			callback.success(Arrays.asList(projects));
		} catch (ServiceCallException e) {
			callback.error(e);
		}
	}
}
