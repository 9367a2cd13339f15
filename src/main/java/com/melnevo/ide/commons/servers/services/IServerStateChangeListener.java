package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.EventListener;

/**
 * Is told when the state of the connection to a server changes.
 */
public interface IServerStateChangeListener extends EventListener {

	/** Called when the state of the given server changed to the given state. */
	void stateChanged(NamedServerDetails serverDetails, EMelnevoServerState state);
}
