package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Manages the Melnevo servers that the user configured in the plug-in.
 */
public interface IMelnevoServerManager extends IPluginService {

	/** Returns all configured servers. */
	Collection<NamedServerDetails> getServers();

	/**
	 * Replaces the configured servers by the given ones.
	 *
	 * @return whether the servers are stored permanently ({@code false} if they are kept only until the IDE exits)
	 */
	boolean setServers(Collection<NamedServerDetails> servers);

	/** Returns the server with the given name, or {@code null} if there is none. */
	default NamedServerDetails getServer(String symbolicName) {
		if (symbolicName == null) {
			return null;
		}
		return getServers().stream().filter(server -> symbolicName.equals(server.getSymbolicName())).findFirst()
				.orElse(null);
	}

	/** Returns the names of all configured servers. */
	default List<String> getServerNames() {
		return getServers().stream().map(NamedServerDetails::getSymbolicName).collect(Collectors.toList());
	}

	/** Returns whether any server is configured. */
	default boolean hasServers() {
		return !getServers().isEmpty();
	}
}
