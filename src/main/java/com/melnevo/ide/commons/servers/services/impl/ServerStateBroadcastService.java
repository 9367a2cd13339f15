package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of {@link IServerStateBroadcastService}: every update is told to all listeners. States are kept by
 * the server's name, so that edited details of the same server share its state.
 */
public class ServerStateBroadcastService implements IServerStateBroadcastService {

	/** The last known state by server name. */
	private final Map<String, EMelnevoServerState> states = new ConcurrentHashMap<>();

	/** The listeners. */
	private final List<IServerStateChangeListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public EMelnevoServerState getServerState(NamedServerDetails serverDetails) {
		if (serverDetails == null) {
			return null;
		}
		return states.get(serverDetails.getSymbolicName());
	}

	@Override
	public void updateServerState(NamedServerDetails serverDetails, EMelnevoServerState state) {
		if (serverDetails == null || state == null) {
			return;
		}
		states.put(serverDetails.getSymbolicName(), state);
		for (IServerStateChangeListener listener : listeners) {
			listener.stateChanged(serverDetails, state);
		}
	}

	@Override
	public void addChangeListener(IServerStateChangeListener listener) {
		listeners.add(listener);
	}
}
