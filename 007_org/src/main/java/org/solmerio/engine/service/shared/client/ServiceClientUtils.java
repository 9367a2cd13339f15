package org.solmerio.engine.service.shared.client;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility methods for service calls. */
public class ServiceClientUtils {

	/** Message for problem closing http client. */
	public static final String PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE = "Problem closing HTTP client";

	/** Perform a GET service call on a global service. */
	public static <T> T executeGetCallOnGlobalService(Class<T> resultClass,
			ServerDetails serverDetails, String service,
			String... parametersAndValues) throws ServiceCallException {

		/** Execute the GET call */
		HttpGet httpGet = new HttpGet(getGlobalServiceUrl(serverDetails,
				service, null) + createOptionString(ListMap
				.of(parametersAndValues)));

		// The project is passed as null, so the URL is the server URL plus the service name,
		// followed by the options.
		return performCall(resultClass, serverDetails, httpGet);
	}

	/** Performs a simple GET-call without a parameter. */
	public static <T> T simpleGetCall(String serviceName, Class<T> resultClass,
			String projectName, ServerDetails serverDetails,
			Pair<?, ?>... options) throws ServiceCallException {

		// convert to internal representation
		ListMap<String, String> optsNew = null;
		// With no options the map stays null, so no "?" is appended to the URL.
		if (options.length > 0) {
			optsNew = new ListMap<String, String>();
			for (Pair<?, ?> option : options) {
				// Both elements of each pair must be non-null, because toString is called on them.
				optsNew.add(option.getFirst().toString(), option.getSecond()
						.toString());
			}
		}

		HttpGet httpGet = new HttpGet(getServiceUrl(serverDetails, projectName,
				serviceName) + createOptionString(optsNew));

		return performCall(resultClass, serverDetails, httpGet);
	}

	/** Performs a GET-call with a uniformPath parameter. */
	public static <T> T uniformPathGetCall(String serviceName,
			Class<T> resultClass, UniformPath uniformPath, String projectName,
			ServerDetails serverDetails, String... options)
			throws ServiceCallException {
		return uniformPathGetCall(serviceName, resultClass,
				uniformPath.toString(), projectName, serverDetails, options);
	}

	/** Performs a GET-call with a uniformPath parameter. */
	public static <T> T uniformPathGetCall(String serviceName,
			Class<T> resultClass, String uniformPath, String projectName,
			ServerDetails serverDetails,
			String... options) throws ServiceCallException {

		// build option map if options need to be set
		ListMap<String, String> optsNew = null;
		if (options.length > 0) {
			optsNew = new ListMap<String, String>();
			// Each option becomes a flag, so "a" and "b" give "?a=true&b=true".
			for (String option : options) {
				optsNew.add(option, "true");
			}
		}

		return uniformPathGetCall(serviceName, resultClass,
				uniformPath, projectName, serverDetails, optsNew);
	}

	/** Performs a GET-call with a uniformPath parameter. */
	public static <T> T uniformPathGetCall(String serviceName,
			Class<T> resultClass, UniformPath uniformPath, String projectName,
			ServerDetails serverDetails, ListMap<String, String> options)
			throws ServiceCallException {
		return uniformPathGetCall(serviceName, resultClass,
				uniformPath.toString(), projectName, serverDetails, options);
	}

	/** Performs a GET-call with a uniformPath parameter. */
	public static <T> T uniformPathGetCall(String serviceName,
			Class<T> resultClass, String uniformPath, String projectName,
			ServerDetails serverDetails, ListMap<String, String> options)
			throws ServiceCallException {
		HttpGet httpGet = new HttpGet(getServiceUrl(serverDetails, projectName,
				serviceName) + ServiceUtils.encodeUniformPath(uniformPath)
				+ createOptionString(options));

		return performCall(resultClass, serverDetails, httpGet);
	}

	/** Performs a PUT-call with a uniformPath parameter. */
	public static <T> T uniformPathPutCall(String serviceName,
			Class<T> resultClass, String uniformPath, String projectName,
			ServerDetails serverDetails, Object body,
			ListMap<String, String> options) throws ServiceCallException {
		HttpPut httpPut = new HttpPut(getServiceUrl(serverDetails, projectName,
				serviceName) + ServiceUtils.encodeUniformPath(uniformPath)
				+ createOptionString(options));

		// body is optional
		if (body != null) {
			// The body is sent as JSON, but executeRequest still asks for and decodes an XML
			// response.
			httpPut.setEntity(new StringEntity(JsonUtils
					.serializeToJSON(body), ContentType.APPLICATION_JSON));
		}

		return performCall(resultClass, serverDetails, httpPut);
	}

	/** Performs a ServiceCall. */
	public static <T> T performCall(Class<T> resultClass,
			ServerDetails serverDetails, HttpRequestBase httpRequest)
			throws ServiceCallException {
		// Only failures from closing the client reach this catch, because executeRequest already
		// wraps request errors in ServiceCallException. Each call builds and closes its own
		// client, so no connection pool is shared between calls.
		try (CloseableHttpClient httpClient = getHttpClient(serverDetails)) {
			return executeRequest(httpClient, httpRequest, resultClass);
		} catch (IOException e) {
			throw new ServiceCallException(PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE
					+ ": " + e.getMessage(), e);
		}
	}

	/**
	 * Create an option string based on an array of parameters and values. The
	 * parameters and values must be alternating. For example, <code>
	 *  parametersAndValues = ["key1", "value1", "key2", "value2"]
	 * </code> results in <code>
	 *  ?key1=value1&key2=value2
	 * </code>.
	 */
	public static String createOptionString(String... parametersAndValues) {
		return createOptionString(ListMap.of(parametersAndValues));
	}

	/** Creates an option string, which can be used for service calls. */
	public static String createOptionString(
			ListMap<String, String> options) {
		StringBuilder sb = new StringBuilder();

		if (options != null) {
			String separator = "?";
			// Keys are appended unencoded and only values are encoded. A key with several values
			// repeats, so f mapped to x and y gives "?f=x&f=y". A null or empty map gives "".
			for (String option : options.getKeys()) {
				for (String value : options.getCollection(option)) {
					value = ServiceUtils.encodeQueryParameter(value);
					sb.append(separator).append(option).append('=')
							.append(value);
					separator = "&";
				}
			}
		}

		return sb.toString();
	}

	/** Performs a DELETE-call with a uniformPath parameter. */
	public static <T> T uniformPathDeleteCall(String serviceName,
			Class<T> resultClass, String uniformPath, String projectName,
			ServerDetails serverDetails, ListMap<String, String> options)
			throws ServiceCallException {

		HttpDelete httpDelete = new HttpDelete(getServiceUrl(serverDetails,
				projectName, serviceName) + ServiceUtils.encodeUniformPath(uniformPath)
				+ createOptionString(options));

		return performCall(resultClass, serverDetails, httpDelete);
	}

	/**
	 * Returns the http client for the given serverDetails. The returned client
	 * must be closed by the caller.
	 */
	public static CloseableHttpClient getHttpClient(ServerDetails serverDetails)
			throws ServiceCallException {
		// uses the default trust managers for certificate validation
		SSLContext sslContext = SSLContexts.createDefault();
		// Only the default trust managers are used, so the server certificate must validate
		// against them.
		SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);

		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// The same username and password are offered for any host, port and realm this client
		// contacts.
		credsProvider.setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(serverDetails
						.getUsername(), serverDetails.getPassword()));

		RequestConfig.Builder custom = RequestConfig.custom();
		// Example: 30 seconds gives 30000 ms, used for connecting, for socket reads and for
		// waiting on the pool. The product fits in an int only up to 2147483 seconds.
		int timeoutMilliseconds = serverDetails.getTimeoutSeconds() * 1000;
		custom = custom.setConnectTimeout(timeoutMilliseconds);
		custom = custom.setSocketTimeout(timeoutMilliseconds);
		// this is the timeout for waiting until a connection could be
		// accessed from the pool
		custom = custom.setConnectionRequestTimeout(timeoutMilliseconds);

		// The caller owns the returned client and must close it. performCall does this with
		// try-with-resources.
		return HttpClients.custom().setSSLSocketFactory(socketFactory)
				.setDefaultRequestConfig(custom.build())
				.setDefaultCredentialsProvider(credsProvider)
				.build();
	}

	/**
	 * Return the service URL for a given server details and service name for
	 * project-related services. A slash is placed between all entries and at
	 * the end.
	 */
	public static String getServiceUrl(ServerDetails serverDetails,
			String projectName, String serviceName) {
		String url = serverDetails.getUrl();
		url = StringUtils.ensureEndsWith(url, "/");
		if (projectName != null) {
			url += StringUtils.ensureEndsWith("p/" + projectName, "/");
		}
		url = StringUtils.ensureEndsWith(url, "/");
		url += serviceName;
		url = StringUtils.ensureEndsWith(url, "/");
		return url;
	}

	/**
	 * Return the service URL for a given server details and service name for
	 * global services (i.e., non-project-related services). A slash is placed
	 * between all entries but not at the end.
	 */
	public static String getGlobalServiceUrl(ServerDetails serverDetails,
			String serviceName, String projectName) {
		String url = serverDetails.getUrl();
		url = StringUtils.ensureEndsWith(url, "/");
		url += serviceName;
		if (projectName != null) {
			url = StringUtils.ensureEndsWith(url, "/");
			url += projectName;
		}
		return url;
	}

	/** Create an option from a commit descriptor. */
	static ListMap<String, String> createCommitDescriptorOption(
			CommitDescriptor commitDescriptor) {
		// A null descriptor yields a null map, which createOptionString turns into an empty query.
		if (commitDescriptor == null) {
			return null;
		}
		ListMap<String, String> options = new ListMap<String, String>();
		// The commit is sent as the single query parameter t.
		options.add("t", commitDescriptor.toServiceCallFormat());
		return options;
	}

	/**
	 * Create a PUT-call with an object as content. The object is serialized to
	 * XML if it is not a String yet.
	 */
	public static HttpPut createPut(String url, Object data) {
		return completePutOrPost(data, new HttpPut(url));
	}

	/** Same as {@link #createPut(String, Object)} but uses POST instead. */
	public static HttpPost createPost(String url, Object data) {
		return completePutOrPost(data, new HttpPost(url));
	}

	/** Create a PUT-call with JSON as content. */
	public static HttpPut createPutForJsonContent(String url, Object data) {
		return setHeaderForJsonRequest(new HttpPut(url), data);
	}

	/** Create a POST-call with JSON as content. */
	public static HttpPost createPostForJsonContent(String url, Object data) {
		return setHeaderForJsonRequest(new HttpPost(url), data);
	}

	/** Builder stuff for Post, Put - JSON request */
	private static <T extends HttpEntityEnclosingRequestBase> T setHeaderForJsonRequest(
            T request, Object data) {
		request.setHeader("Accept", EMimeType.PLAIN.getType());
		// ByteArrayEntity carries no content type here, so the Content-type header is set
		// explicitly.
		request.setHeader("Content-type", EMimeType.JSON.getType());

		// we use the ByteArrayEntity here since it does not set any
		// "Transfer-encoding" header
		request.setEntity(new ByteArrayEntity(JsonUtils
				.serializeToJSONByteArray(data)));

		return request;
	}

	/**
	 * Helper method for creating PUT or POST calls. The given request will be
	 * completed with the given data and returned again.
	 */
	static <T extends HttpEntityEnclosingRequest> T completePutOrPost(
			Object data,
			T putOrPost) {
		putOrPost.setHeader("Accept", EMimeType.XML.getType() + ","
				+ EMimeType.PLAIN.getType());

		// Strings are sent as plain text bytes, and every other object is serialized to XML first.
		if (data instanceof String) {
			putOrPost.setHeader("Content-type", EMimeType.PLAIN.getType());
			putOrPost.setEntity(new ByteArrayEntity(StringUtils
					.stringToBytes((String) data)));
		} else {
			putOrPost.setHeader("Content-type", EMimeType.XML.getType());
			putOrPost.setEntity(new ByteArrayEntity(StringUtils
					.stringToBytes(XmlSerializationUtils.serializeToXML(data))));
		}
		return putOrPost;
	}

	/**
	 * Execute the given request and convert to the requested class using XML.
	 * Handles status 200 (success, return content), 204 no content (success,
	 * return null), 404 (no resource found, return null), and all others (throw
	 * exception).
	 * 
	 * @throws ServiceCallException
	 *             in case of an error.
	 */
	public static <T> T executeRequest(HttpClient httpClient,
			HttpRequestBase request, Class<T> resultClass)
			throws ServiceCallException {

		// This replaces any Accept header set earlier by completePutOrPost or
		// setHeaderForJsonRequest, so every request sent through here asks for XML only.
		request.setHeader("Accept", EMimeType.XML.getType());

		try {
			HttpResponse response = httpClient.execute(request,
					createPreemptiveAuthContext(request));
			int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
				return deriveResponseOnSuccess(resultClass, response);

			case HttpStatus.SC_NO_CONTENT:
			// A missing resource and an empty success both yield null, so callers cannot tell them
			// apart from the return value.
			case HttpStatus.SC_NOT_FOUND:
				// no content
				return null;
			default:
				// The body is read before throwing so the exception carries both the status code
				// and the server's text.
				String responseBody = EntityUtils.toString(response.getEntity());
				throw new ServiceCallException("Service returned with status code "
						+ statusCode + ". "
						+ response.getStatusLine().getReasonPhrase() + "\n" + responseBody,
						statusCode, responseBody);
			}
		} catch (IOException | IllegalArgumentException e) {
			// Runtime argument failures while executing or reading the response are reported with
			// the request URI, the same way as I/O errors.
			throw new ServiceCallException("Service call " + request.getURI()
					+ " failed:" + e.getMessage(), e);
		}
	}

	/**
	 * Compute the result of the execution of a service request which returned
	 * with status 200. If the resultClass == String.class it's interpreted as
	 * string, if it is byte[].class as raw bytes, otherwise as XML serialized
	 * object.
	 */
	private static <T> T deriveResponseOnSuccess(Class<T> resultClass,
			HttpResponse response) throws IOException {
		// Identity checks on the class pick the decoding, and anything other than String or byte[]
		// is treated as XML.
		if (resultClass == String.class) {
			return (T) EntityUtils.toString(response
					.getEntity());
		}

		if (resultClass == byte[].class) {
			return (T) EntityUtils.toByteArray(response
					.getEntity());
		}

		// XML that names the type org.solmerio.engine.index.shared.TokenElementInfo is read into
		// BasicTokenElementInfo. The unchecked cast relies on the XML matching resultClass.
		return (T) XmlSerializationUtils.deserializeFromXMLWithAliases(
				EntityUtils.toString(response.getEntity()), resultClass, ImmutableMap
						.<String, Class<?>> of(
								"org.solmerio.engine.index.shared.TokenElementInfo",
								BasicTokenElementInfo.class));
	}

	/**
	 * Creates an {@link HttpClientContext} for the given request, which allows
	 * preemptive basic authentication for the request's host.
	 */
	public static HttpClientContext createPreemptiveAuthContext(
			HttpRequestBase request) {
		URI uri = request.getURI();

		// create a cache object to remember schemes (in our case just
		// username-password for the given host)
		AuthCache authCache = new BasicAuthCache();
		// Registering a basic scheme for the target host lets the client send credentials with the
		// first request instead of waiting for a 401 challenge.
		authCache.put(new HttpHost(uri.getHost(), uri.getPort(), uri
				.getScheme()), new BasicScheme());

		HttpClientContext context = HttpClientContext.create();
		context.setAuthCache(authCache);

		return context;
	}

	/**
	 * Creates a new Http Entity of <tt>multipart/form</tt> type for the given
	 * files.
	 * 
	 * @param parameterName
	 *            name of the multipart parameter
	 */
	public static HttpEntity createMultiPartEntity(String parameterName,
			List<Resource> files) {
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
				.create();

		// Every file becomes a part under the same parameter name. The bytes are loaded into
		// memory here, and an empty list gives an entity with no parts.
		for (Resource file : files) {
			FormBodyPart bodyPart = FormBodyPartBuilder.create(parameterName,
					new ByteArrayBody(file.getAsByteArray(),
							ContentType.APPLICATION_OCTET_STREAM, file.getName()))
					.build();
			multipartEntityBuilder.addPart(bodyPart);
		}

		return multipartEntityBuilder.build();
	}

	/**
	 * Creates a new Http Entity of <tt>multipart/form</tt> type for the given
	 * files.
	 * 
	 * @param parameterName
	 *            name of the multipart parameter
	 */
	public static HttpEntity createMultiPartEntityForFiles(String parameterName,
			List<File> files) {
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
				.create();

		for (File file : files) {
			// FileBody reads the file when the entity is written, so each file must still exist
			// and be readable at send time.
			FormBodyPart bodyPart = FormBodyPartBuilder
					.create(parameterName,
							new FileBody(file,
									ContentType.APPLICATION_OCTET_STREAM))
					.build();
			multipartEntityBuilder.addPart(bodyPart);
		}

		return multipartEntityBuilder.build();
	}
}
