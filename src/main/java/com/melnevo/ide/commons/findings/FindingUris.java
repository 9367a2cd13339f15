package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * URI generation for {@link Finding}s in the Melnevo web interface.
 */
public final class FindingUris {

	private FindingUris() {
		// utility class
	}

	/**
	 * Creates the URI of the detail view of the given finding on the given server.
	 *
	 * @throws IllegalArgumentException If the server ID of the finding's remote resource does not match the
	 *                                  symbolic name of the given server details.
	 */
	public static URI createUri(Finding finding, NamedServerDetails server) {
		RemoteResourceReference remoteResource = finding.getRemoteResource();
		if (!remoteResource.getServerId().equals(server.getSymbolicName())) {
			throw new IllegalArgumentException(String.format("Server ID mismatch: %s vs. %s",
					remoteResource.getServerId(), server.getSymbolicName()));
		}

		StringBuilder uri = new StringBuilder(StringUtils.ensureEndsWith(server.getUrl(), "/"));
		uri.append("findings.html#details/").append(ServiceUtils.encodePathSegment(remoteResource.getMelnevoProject()));
		uri.append("?id=").append(URLEncoder.encode(finding.getId(), StandardCharsets.UTF_8));
		if (remoteResource.getBranch().isPresent()) {
			CommitDescriptor commit = CommitDescriptor.latestOnBranch(remoteResource.getBranch().get());
			uri.append("&t=").append(commit.toEncodedQueryParam());
		}
		return URI.create(uri.toString());
	}
}
