// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.integration.rest.service.factory;

import java.util.List;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.client.CrowdClient;

/**
 * Creates Crowd clients. The Crowd client library is not part of this build, so every client refuses each request
 * (and thus every authentication) with an {@link OperationFailedException} that says so.
 */
public class RestCrowdClientFactory {

	/** Returns a client for the Crowd server at the given URL. */
	public CrowdClient newInstance(String url, String applicationName, String applicationPassword) {
		// Ignores the application name and password and returns a client that throws on every
		// call, unlike the real factory's REST client.
		return new UnavailableClient(url);
	}

	/** Client that refuses every request. */
	private record UnavailableClient(String url) implements CrowdClient {

		/** Returns the exception that refuses a request. */
		private OperationFailedException refuse() {
			return new OperationFailedException("Cannot contact Crowd server " + url
					+ ": the Crowd client library is not available in this build of Melnevo.");
		}

		@Override
		public void testConnection() throws OperationFailedException {
			throw refuse();
		}

		@Override
		public User authenticateUser(String username, String password) throws OperationFailedException {
			throw refuse();
		}

		@Override
		public User getUser(String name) throws OperationFailedException {
			throw refuse();
		}

		@Override
		public Group getGroup(String name) throws OperationFailedException {
			throw refuse();
		}

		@Override
		public List<User> getUsersOfGroup(String groupName, int startIndex, int maxResults)
				throws OperationFailedException {
			throw refuse();
		}

		@Override
		public List<String> searchUserNames(SearchRestriction restriction, int startIndex, int maxResults)
				throws OperationFailedException {
			throw refuse();
		}

		@Override
		public List<Group> searchGroups(SearchRestriction restriction, int startIndex, int maxResults)
				throws OperationFailedException {
			throw refuse();
		}
	}
}
