package com.melnevo.core.tfs;

import com.melnevo.core.rest.RestClientUtils;

import java.net.URI;

import retrofit2.Retrofit;

/**
 * Manages Http connection to TFS.
 */
public class TfsHttpConnection {

	private final Retrofit retrofit;

	public TfsHttpConnection(URI serverAddress, String user, String password,
							 TimeoutRetryInterceptor.TimeoutRetryPolicy timeoutRetryPolicy) {
		TimeoutRetryInterceptor retryInterceptor = new TimeoutRetryInterceptor(timeoutRetryPolicy);
		// The retry interceptor goes into the shared client, so every REST client created from
		// this connection gets the same timeout retry policy.
		retrofit = RestClientUtils
				.get(serverAddress.toString(), user, password, MelnevoTfsConnectionAdvisor.USER_AGENT,
						retryInterceptor);
	}

	/** Creates a Changeset REST client from this connection. */
	public IChangesetsRestClient createChangesetsRestClient() {
		// Each call builds a new proxy over the same Retrofit instance, which keeps its base URL,
		// credentials and interceptor.
		return retrofit.create(IChangesetsRestClient.class);
	}

	/** Creates a WorkItem REST client from this connection. */
	public IWorkItemRestClient createWorkItemRestClient() {
		return retrofit.create(IWorkItemRestClient.class);
	}
}
