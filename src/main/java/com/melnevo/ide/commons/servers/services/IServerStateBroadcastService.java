package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;

/**
 * Keeps the last known connection state of each server and tells the listeners of changes.
 */
public interface IServerStateBroadcastService extends IPluginService {

	/** Returns the last known state of the given server, or {@code null} if none is known. */
	EMelnevoServerState getServerState(NamedServerDetails serverDetails);

	/** Stores the state of the given server and tells it to the listeners. */
	void updateServerState(NamedServerDetails serverDetails, EMelnevoServerState state);

	/** Registers a listener for state changes. */
	void addChangeListener(IServerStateChangeListener listener);
}
