package org.solmerio.engine.service.shared.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility methods for the service client. */
public class ServiceClientUtils {

	/** Message used when closing the HTTP client fails. */
	public static final String PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE = "Problem closing HTTP client";

	/**
	 * Executes a GET call for the given global service name (without
	 * connecting it to a project). Returns the relevant entity based on the
	 * type of result class (a String or a byte array will return the HTTP
	 * content; all other classes are treated as XML response to be
	 * deserialized).
	 * 
	 * @param resultClass
	 *            the class of the expected return type.
	 * @param serverDetails
	 *            the details of the server to call.
	 * @param service
	 *            the name of the service.
	 * @param parametersAndValues
	 *            parameter key-value pairs that are to be passed to the
	 *            service.
	 */
	public static <T> T executeGetCallOnGlobalService(Class<T> resultClass, ServerDetails serverDetails,
			String service, String... parametersAndValues) throws ServiceCallException {
		// parametersAndValues alternate between names and values, and each pair becomes one query
		// parameter.
		HttpGet httpGet = new HttpGet(getGlobalServiceUrl(serverDetails, service, null)
				+ createOptionString(ListMap.of(parametersAndValues)));
		return performCall(resultClass, serverDetails, httpGet);
	}

	/**
	 * Executes a simple GET call with parameters and retrieves the service
	 * response.
	 * 
	 * @param serviceName
	 *            The name of the service to call
	 * @param resultClass
	 *            The class of the result
	 * @param projectName
	 *            The name of the project to call the service on
	 * @param serverDetails
	 *            The details of the server to reach the project service
	 * @param options
	 *            The options to a given service as pairs, e.g.
	 * 
	 *            <pre>
	 * 
	 * ...
	 * simpleGetCall("init_query", String.class, projectName,
	 * 		serverDetails, new Pair("name", "test"), new Pair("all",
	 * 				"true"));
	 * 
	 *            </pre>
	 * 
	 * @return The service call result
	 */
	public static <T> T simpleGetCall(String serviceName, Class<T> resultClass, String projectName,
			ServerDetails serverDetails, Pair<?, ?>... options) throws ServiceCallException {

		// With no options the map stays null, and createOptionString then adds nothing to the URL.
		ListMap<String, String> optsNew = null;
		if (options.length > 0) {
			optsNew = new ListMap<>();
			for (Pair<?, ?> option : options) {
				// toString is called on both parts of each pair, so a null element fails here.
				optsNew.add(option.getFirst().toString(), option.getSecond().toString());
			}
		}

		HttpGet httpGet = new HttpGet(getServiceUrl(serverDetails, projectName, serviceName)
				+ createOptionString(optsNew));
		return performCall(resultClass, serverDetails, httpGet);
	}

	/**
	 * Executes a simple GET call with a uniform path and retrieves the service
	 * response. This does not send version information.
	 * 
	 * @param serviceName
	 *            the name of the service to call.
	 * @param resultClass
	 *            the class of the result.
	 * @param uniformPath
	 *            path to add after the service
	 * @param projectName
	 *            the name of the project to call the service on.
	 * @param serverDetails
	 *            the details of the server to reach the project service.
	 * @param options
	 *            flag options to give to the service (currently sent with the
	 *            value "true").
	 * @return The service call result.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, UniformPath uniformPath,
			String projectName, ServerDetails serverDetails, String... options) throws ServiceCallException {
		return uniformPathGetCall(serviceName, resultClass, uniformPath.toString(), projectName, serverDetails,
				options);
	}

	/**
	 * Executes a simple GET call with a uniform path and retrieves the service
	 * response. This does not send version information.
	 * 
	 * @param serviceName
	 *            the name of the service to call.
	 * @param resultClass
	 *            the class of the result.
	 * @param uniformPath
	 *            path to add after the service
	 * @param projectName
	 *            the name of the project to call the service on.
	 * @param serverDetails
	 *            the details of the server to reach the project service.
	 * @param options
	 *            flag options to give to the service (currently sent with the
	 *            value "true").
	 * @return The service call result.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, String... options) throws ServiceCallException {
		ListMap<String, String> optsNew = null;
		if (options.length > 0) {
			optsNew = new ListMap<>();
			for (String option : options) {
				// Each flag is sent as "flag=true".
				optsNew.add(option, "true");
			}
		}

		// The map is null when no flags are given, and no query string is appended then.
		return uniformPathGetCall(serviceName, resultClass, uniformPath, projectName, serverDetails, optsNew);
	}

	/**
	 * Executes a simple GET call with a uniform path and retrieves the service
	 * response. This does not send version information.
	 * 
	 * @param serviceName
	 *            the name of the service to call.
	 * @param resultClass
	 *            the class of the result.
	 * @param uniformPath
	 *            path to add after the service
	 * @param projectName
	 *            the name of the project to call the service on.
	 * @param serverDetails
	 *            the details of the server to reach the project service.
	 * @param options
	 *            the options for the service call, mapping each option to its
	 *            values.
	 * @return The service call result.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, UniformPath uniformPath,
			String projectName, ServerDetails serverDetails, ListMap<String, String> options)
			throws ServiceCallException {
		return uniformPathGetCall(serviceName, resultClass, uniformPath.toString(), projectName, serverDetails,
				options);
	}

	/**
	 * Executes a simple GET call with a uniform path and retrieves the service
	 * response. This does not send version information.
	 * 
	 * @param serviceName
	 *            the name of the service to call.
	 * @param resultClass
	 *            the class of the result.
	 * @param uniformPath
	 *            path to add after the service
	 * @param projectName
	 *            the name of the project to call the service on.
	 * @param serverDetails
	 *            the details of the server to reach the project service.
	 * @param options
	 *            the options for the service call, mapping each option to its
	 *            values.
	 * @return The service call result.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, ListMap<String, String> options)
			throws ServiceCallException {

		// The uniform path is encoded before the options are appended, so the query stays at the
		// end of the URL.
		HttpGet httpGet = new HttpGet(getServiceUrl(serverDetails, projectName, serviceName)
				+ encodeUniformPath(uniformPath) + createOptionString(options));
		return performCall(resultClass, serverDetails, httpGet);
	}

	/**
	 * Executes a PUT call for the given service URL. Returns the relevant
	 * entity based on the type of result class (a String or a byte array will
	 * return the HTTP content; all other classes are treated as XML response to
	 * be deserialized).
	 * 
	 * @param resultClass
	 *            the class of the expected return type.
	 * @param serviceName
	 *            name of the service to call.
	 * @param serverDetails
	 *            the details of the server to call.
	 * @param projectName
	 *            the project to call the service on, or <code>null</code> if no
	 *            project related service shall be called.
	 * @param uniformPath
	 *            path to resource to update
	 * @param body
	 *            data to transfer
	 * @param options
	 *            The options for the service call.
	 */
	public static <T> T uniformPathPutCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, Object body, ListMap<String, String> options)
			throws ServiceCallException {
		HttpPut httpPut = new HttpPut(getServiceUrl(serverDetails, projectName, serviceName)
				+ encodeUniformPath(uniformPath) + createOptionString(options));

		// With a null body, the PUT is sent without an entity.
		if (body != null) {
			httpPut.setEntity(new StringEntity(JsonUtils.serializeToJSON(body), ContentType.APPLICATION_JSON));
		}

		return performCall(resultClass, serverDetails, httpPut);
	}

	/**
	 * Performs a call based on a prepared and configured request.
	 * 
	 * @param resultClass
	 *            the expected class of the response.
	 * @param serverDetails
	 *            server details, including credentials and server URL.
	 * @param httpRequest
	 *            configured request to perform.
	 */
	public static <T> T performCall(Class<T> resultClass, ServerDetails serverDetails, HttpRequestBase httpRequest)
			throws ServiceCallException {
		// Every call builds a new client and closes it afterwards. executeRequest already wraps
		// its own IOExceptions, so the IOException caught here comes from closing the client.
		try (CloseableHttpClient client = getHttpClient(serverDetails)) {
			return executeRequest(client, httpRequest, resultClass);
		} catch (IOException e) {
			throw new ServiceCallException(PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a string with the given options, given as alternating parameter
	 * names and values. Yields an empty string if there are no options.
	 */
	public static String createOptionString(String... parametersAndValues) {
		return createOptionString(ListMap.of(parametersAndValues));
	}

	/**
	 * Creates a string with the given options
	 * 
	 * @param options
	 *            list of options, i.e. a map from the option type to a list of
	 *            the option values.
	 */
	public static String createOptionString(ListMap<String, String> options) {
		StringBuilder sb = new StringBuilder();
		if (options != null) {
			// The first pair starts with "?", so the base URL must not already contain a query. If
			// options is null or has no values, the result is the empty string.
			String separator = "?";
			for (String option : options.getKeys()) {
				List<String> values = options.getCollection(option);
				for (String value : values) {
					// Only values are URL-encoded; option names are appended as given. For
					// example, name -> [x, y] and all -> [true] gives "?name=x&name=y&all=true".
					value = ServiceUtils.encodeURL(value);
					sb.append(separator).append(option).append('=').append(value);
					separator = "&";
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Executes a DELETE call for the given service URL. Returns the relevant
	 * entity based on the type of result class (a String or a byte array will
	 * return the HTTP content; all other classes are treated as XML response to
	 * be deserialized).
	 * 
	 * @param resultClass
	 *            the class of the expected return type.
	 * @param serviceName
	 *            name of the service to call.
	 * @param serverDetails
	 *            the details of the server to call.
	 * @param projectName
	 *            the project to call the service on, or <code>null</code> if no
	 *            project related service shall be called.
	 * @param uniformPath
	 *            path to resource to delete
	 */
	public static <T> T uniformPathDeleteCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		// No query string is appended here, so DELETE calls send no options.
		HttpDelete httpDelete = new HttpDelete(getServiceUrl(serverDetails, projectName, serviceName)
				+ encodeUniformPath(uniformPath));
		return performCall(resultClass, serverDetails, httpDelete);
	}

	/** Creates an HTTP client based on the given server details. */
	public static CloseableHttpClient getHttpClient(ServerDetails serverDetails) throws ServiceCallException {
		try {
			// the server's ssl cert is validated with the default SSL context
			// of the JVM:
			SSLContext sslContext = SSLContext.getDefault();
			SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);

			// this custom client config is required to enable matching user
			// credentials to be passed
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			// AuthScope.ANY offers these credentials to any host and realm that asks for them.
			credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(serverDetails
					.getUsername(), serverDetails.getPassword()));

			RequestConfig.Builder requestBuilder = RequestConfig.custom();
			// The same value is used for connecting, for socket inactivity and for leasing a
			// pooled connection. For example, 30 seconds gives 30000 ms. HttpClient treats 0 as no
			// timeout. Values above 2147483 seconds overflow the int.
			int timeoutMilliseconds = serverDetails.getTimeoutSeconds() * 1000;
			requestBuilder = requestBuilder.setConnectTimeout(timeoutMilliseconds);
			requestBuilder = requestBuilder.setSocketTimeout(timeoutMilliseconds);
			requestBuilder = requestBuilder.setConnectionRequestTimeout(timeoutMilliseconds);

			// The caller owns the returned client and must close it.
			return HttpClients.custom().setSSLSocketFactory(socketFactory)
					.setDefaultRequestConfig(requestBuilder.build()).setDefaultCredentialsProvider(credentialsProvider)
					.build();

		} catch (NoSuchAlgorithmException e) {
			throw new ServiceCallException("Error creating HTTP client: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the service URL for a called project.
	 * 
	 * @param projectName
	 *            The name of the project, or <code>null</code> for no project
	 * @param serviceName
	 *            The name of the service,like "service"
	 * @return The service URL for a project.
	 */
	public static String getServiceUrl(ServerDetails serverDetails, String projectName, String serviceName) {
		// The URL is built as server URL, then "p/" and the project when one is given, then the
		// service name. padSlash is applied between the pieces.
		String url = serverDetails.getUrl();

		url = ServiceUtils.padSlash(url);
		if (projectName != null) {
			url += ServiceUtils.padSlash("p/" + projectName);
		}
		url = ServiceUtils.padSlash(url);

		url += serviceName;
		url = ServiceUtils.padSlash(url);

		return url;
	}

	/**
	 * Returns the URL for calling a global service.
	 * 
	 * @param serviceName
	 *            like "service" or "srv"
	 * @param projectName
	 *            name of the project or <code>null</code> if the service is not
	 *            associated to a project.
	 * @return The complete service URL.
	 */
	public static String getGlobalServiceUrl(ServerDetails serverDetails, String serviceName, String projectName) {
		// Unlike getServiceUrl, the project follows the service name, gets no "p/" prefix, and no
		// slash is padded after it.
		String url = serverDetails.getUrl();
		url = ServiceUtils.padSlash(url);
		url += serviceName;
		if (projectName != null) {
			url = ServiceUtils.padSlash(url);
			url += projectName;
		}

		return url;
	}

	/**
	 * Creates the option list for the commit descriptor. The commit descriptor
	 * may be <code>null</code>, in which case <code>null</code> is returned.
	 */
	static ListMap<String, String> createCommitDescriptorOption(CommitDescriptor commitDescriptor) {

		ListMap<String, String> options = null;

		if (commitDescriptor != null) {
			options = new ListMap<>();
			// The commit descriptor is sent under the option key "t".
			options.add("t", commitDescriptor.toServiceCallFormat());

		}

		return options;
	}

	/** Creates a PUT of the given entity to the given URL. */
	public static HttpPut createPut(String url, Object data) {
		HttpPut put = new HttpPut(url);

		return completePutOrPost(data, put);
	}

	/** Creates a POST of the given entity to the given URL. */
	public static HttpPost createPost(String url, Object data) {
		HttpPost post = new HttpPost(url);

		return completePutOrPost(data, post);
	}

	/**
	 * Creates a PUT of the given entity to the given URL. The request will
	 * expect a plain content type and send one of JSON as content type.
	 */
	public static HttpPut createPutForJsonContent(String url, Object data) {
		HttpPut put = new HttpPut(url);

		return setHeaderForJsonRequest(put, data);
	}

	/**
	 * Creates a POST of the given entity to the given URL. The request will
	 * expect a plain content type and send one of JSON as content type.
	 */
	public static HttpPost createPostForJsonContent(String url, Object data) {
		HttpPost post = new HttpPost(url);

		return setHeaderForJsonRequest(post, data);
	}

	/**
	 * Sets the header and the entity for a POST/PUT request that expects a
	 * plain response and sends JSON content.
	 */
	private static <T extends HttpEntityEnclosingRequestBase> T setHeaderForJsonRequest(T request, Object data) {
		// Accept and Content-type are set as headers because the ByteArrayEntity carries no
		// content type itself.
		request.setHeader("Accept", EMimeType.PLAIN.getType());
		request.setHeader("Content-type", EMimeType.JSON.getType());

		byte[] dataBytes = JsonUtils.serializeToJSONByteArray(data);
		request.setEntity(new ByteArrayEntity(dataBytes));
		return request;
	}

	/** Completes the given POST or PUT. */
	static <T extends HttpEntityEnclosingRequest> T completePutOrPost(Object data, T putOrPost) {

		// set headers to account for the type of the response.
		putOrPost.setHeader("Accept", EMimeType.XML.getType() + "," + EMimeType.PLAIN.getType());

		// check if this is a plain request, or should be sent as xml.
		if (data instanceof String) {
			// A String is sent as-is as plain text. Any other value goes to the XML branch.
			putOrPost.setHeader("Content-type", EMimeType.PLAIN.getType());
			putOrPost.setEntity(new ByteArrayEntity(StringUtils.stringToBytes((String) data)));
		} else {
			putOrPost.setHeader("Content-type", EMimeType.XML.getType());
			putOrPost.setEntity(new ByteArrayEntity(StringUtils.stringToBytes(XmlSerializationUtils
					.serializeToXML(data))));
		}

		return putOrPost;
	}

	/**
	 * Encodes the given uniform path such that it can safely be added to a
	 * service URL.
	 */
	static String encodeUniformPath(String uniformPath) {
		// The leading slash is remembered so it can be restored after splitting and rejoining. A
		// null path fails here with a NullPointerException.
		boolean leadingSlash = uniformPath.startsWith("/");
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		// Each segment is encoded separately, so the slashes between segments stay as path
		// separators.
		for (int i = 0; i < parts.length; i++) {
			parts[i] = ServiceUtils.encodeURL(parts[i]);
		}
		if (leadingSlash) {
			return "/" + UniformPathUtils.concatenate(parts);
		}
		return UniformPathUtils.concatenate(parts);
	}

	/**
	 * Executes the given request and returns the result.
	 * 
	 * @param client
	 *            the client to use.
	 * @param request
	 *            the request to execute.
	 * @param resultClass
	 *            the class of the expected value. Needs to be a String, a byte
	 *            array or an XML serializable class. In case of a 204 or 404
	 *            the function returns null.
	 * @throws ServiceCallException
	 *             if the remote service fails.
	 */
	public static <T> T executeRequest(HttpClient client, HttpRequestBase request, Class<T> resultClass)
			throws ServiceCallException {
		// setHeader replaces any Accept header set earlier, for example by completePutOrPost or
		// setHeaderForJsonRequest, so every request that passes through here asks for XML only.
		request.setHeader("Accept", EMimeType.XML.getType());

		try {
			// The context makes the client send Basic credentials with the first request instead
			// of waiting for a 401 challenge. The credentials come from the client's own provider,
			// as set up in getHttpClient.
			HttpResponse response = client.execute(request, createPreemptiveAuthContext(request));
			// Only 200 yields a value. Other 2xx codes such as 201 fall into the default branch
			// and throw.
			switch (response.getStatusLine().getStatusCode()) {
			case 200:
				return deriveResponseOnSuccess(resultClass, response);
			case 204:
				// no result
				return null;
			// A 404 returns null just like 204, so callers cannot tell a missing resource from an
			// empty answer.
			case 404:
				return null;
			default:
				// The body is read once and used in both the message and the exception, so callers
				// can inspect what the server sent back.
				String responseBody = EntityUtils.toString(response.getEntity());
				throw new ServiceCallException("Service returned with status code "
						+ response.getStatusLine().getStatusCode() + ". "
						+ response.getStatusLine().getReasonPhrase() + "\n" + responseBody, response.getStatusLine()
						.getStatusCode(), responseBody);
			}
		} catch (IOException | IllegalArgumentException e) {
			// IOException is thrown if the connection fails or SSL handshake is
			// refused, IllegalArgumentException for malformed URIs
			throw new ServiceCallException("Service call " + request.getURI() + " failed:" + e.getMessage(), e);
		}
	}

	/**
	 * Derives the response object of a service call for the case where a 200
	 * HTTP code was returned.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T deriveResponseOnSuccess(Class<T> resultClass, HttpResponse response) throws IOException {
		// The comparison is on the exact class. EntityUtils decodes with the charset from the
		// response's Content-Type and falls back to ISO-8859-1 when none is given.
		if (resultClass == String.class) {
			return (T) EntityUtils.toString(response.getEntity());
		}

		if (resultClass == byte[].class) {
			return (T) EntityUtils.toByteArray(response.getEntity());
		}

		// Any other result class is read as text and deserialized from XML.
		return XmlSerializationUtils.deserializeFromXML(EntityUtils.toString(response.getEntity()), resultClass);
	}

	/** Creates a {@link HttpClientContext} that supports preemptive auth. */
	public static HttpClientContext createPreemptiveAuthContext(HttpRequestBase request) {
		URI uri = request.getURI();

		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		authCache.put(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), new BasicScheme());

		// Add AuthCache to the execution context
		HttpClientContext context = HttpClientContext.create();
		context.setAuthCache(authCache);
		return context;
	}

	/**
	 * Creates an entity for a request with multiple parts. All files are added
	 * with the same part name.
	 */
	public static HttpEntity createMultiPartEntity(String parameterName, List<File> files) {
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

		for (File file : files) {
			// Every file uses the same part name, and each is declared as an octet stream. An
			// empty list yields a multipart entity with no parts.
			FormBodyPart bodyPart = FormBodyPartBuilder.create(parameterName,
					new FileBody(file, ContentType.APPLICATION_OCTET_STREAM)).build();
			multipartEntityBuilder.addPart(bodyPart);
		}

		return multipartEntityBuilder.build();
	}

}
