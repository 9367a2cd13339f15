package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the servers of another {@link IMelnevoServerManager} in memory, so that the (possibly slow) storage of the
 * delegate is read only once and again after each change.
 */
public class CachingMelnevoServerManager implements IMelnevoServerManager {

	/** The manager that stores the servers. */
	private final IMelnevoServerManager delegate;

	/** The cached servers, {@code null} until first read. */
	private List<NamedServerDetails> cachedServers;

	/** Constructor. */
	public CachingMelnevoServerManager(IMelnevoServerManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public synchronized Collection<NamedServerDetails> getServers() {
		if (cachedServers == null) {
			cachedServers = Collections.unmodifiableList(new ArrayList<>(delegate.getServers()));
		}
		return cachedServers;
	}

	@Override
	public synchronized boolean setServers(Collection<NamedServerDetails> servers) {
		cachedServers = Collections.unmodifiableList(new ArrayList<>(servers));
		return delegate.setServers(servers);
	}
}
