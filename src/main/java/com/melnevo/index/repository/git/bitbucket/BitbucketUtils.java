/*
 * Sends write and delete requests to the Bitbucket API, checks their status codes and pulls clone
 * URLs out of repository responses. Each request opens its own HTTP client and closes it
 * afterwards. Failed status codes and I/O errors both surface as ServiceCallException.
 */
package com.melnevo.index.repository.git.bitbucket;

import com.google.common.base.Charsets;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Contains static methods for communicating with the Bitbucket API. */
public class BitbucketUtils {

	/**
	 * Executes a {@link org.apache.http.client.methods.HttpPut} or {@link org.apache.http.client.methods.HttpPost}
	 * request with the given body and asserts a status code 200, 201, or 204
	 */
	public static void executePutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws ServiceCallException {
		// The body is the given object serialized to JSON and encoded as UTF-8.
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(objectToSerialize), Charsets.UTF_8.name()));
		// Try-with-resources closes the client after the call, and also when an exception leaves
		// the block.
		try (CloseableHttpClient client = HttpClientUtils.createHttpClient()) {
			HttpResponse response = client.execute(request);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, 201 or 204 fails. For example, a 400 throws with the URI,
			// reason phrase, code and response body.
			if (responseStatusCode != HttpStatus.SC_CREATED && responseStatusCode != HttpStatus.SC_OK
					&& responseStatusCode != HttpStatus.SC_NO_CONTENT) {
				throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(),
						response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
			}
		} catch (IOException e) {
			// Connection and read errors are wrapped, with the request line added to the message.
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		}
	}

	/** Executes a {@link HttpDelete} request and asserts that the status code is 204 */
	public static void executeDeleteRequest(HttpDelete deleteRequest) throws ServiceCallException {
		try (CloseableHttpClient client = HttpClientUtils.createHttpClient()) {
			HttpResponse response = client.execute(deleteRequest);

			int responseStatusCode = response.getStatusLine().getStatusCode();
			// Only 204 counts as success here, so even a 200 response throws.
			if (responseStatusCode != HttpStatus.SC_NO_CONTENT) {
				String responseString = "";
				// The body is appended on its own line only when the response has an entity;
				// otherwise the message ends with the status line.
				if (response.getEntity() != null) {
					responseString = "\n" + EntityUtils.toString(response.getEntity());
				}
				throw new ServiceCallException("Executing request " + deleteRequest.getRequestLine() + " failed: "
						+ response.getStatusLine() + responseString);
			}
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + deleteRequest.getRequestLine() + " failed: " + e.getMessage(), e);
		}
	}

	/** Get the clone URL of repository if possible or throws {@link ProjectConfigurationException}. */
	public static String getCloneUrlFromResponse(BitbucketCloudRepository repository)
			throws ProjectConfigurationException {
		// An empty clone URL becomes a configuration error instead of a missing value.
		return repository.getCloneUrl()
				.orElseThrow(() -> new ProjectConfigurationException("Missing clone URL in response!"));
	}

	/** Get the clone URL of repository if possible or throws {@link ProjectConfigurationException}. */
	public static String getCloneUrlFromResponse(BitbucketInstallationRepositories.InstallationRepository repository)
			throws ProjectConfigurationException {
		// The same rule applies to repositories listed for an installation.
		return repository.getCloneUrl()
				.orElseThrow(() -> new ProjectConfigurationException("Missing clone URL in response!"));
	}
}
