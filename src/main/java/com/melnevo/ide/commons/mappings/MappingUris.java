package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.net.URI;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.ServiceUtils;

/**
 * URI generation utilities for Melnevo resources.
 */
public class MappingUris {

	/**
	 * Creates an encoded metrics URI for the given {@link RemoteResourceReference} located on the given
	 * {@link NamedServerDetails}.
	 *
	 * @throws IllegalArgumentException If the server ID of the given resource does not match the symbolic name of the
	 *                                  given server details.
	 */
	public static URI createUri(RemoteResourceReference remoteResource, NamedServerDetails server) {
		// The resource must belong to the server whose URL is used, otherwise the link would point
		// to the wrong instance.
		if (!remoteResource.getServerId().equals(server.getSymbolicName())) {
			throw new IllegalArgumentException(
					String.format("Server ID mismatch: %s vs. %s", remoteResource.getServerId(),
							server.getSymbolicName()));
		}

		StringBuilder uri = new StringBuilder(server.getUrl());
		// The project and path go after '#', into the fragment of the web UI route, each segment
		// encoded separately so a '/' or '#' in a name cannot break the route.
		uri.append('/').append("metrics.html").append('#');
		uri.append('/').append(ServiceUtils.encodePathSegment(remoteResource.getMelnevoProject()));
		uri.append('/').append(ServiceUtils.encodeUniformPath(remoteResource.getUniformPath().toString()));

		// Without a branch the link carries no "t" parameter.
		if (remoteResource.getBranch().isPresent()) {
			CommitDescriptor commit = CommitDescriptor.latestOnBranch(remoteResource.getBranch().get());
			uri.append('?').append("t=").append(commit.toEncodedQueryParam());
		}

		return URI.create(uri.toString());
	}

}
