package com.melnevo.core.rest;

import com.melnevo.core.rest.cookie.CookiesHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/**
 * Utilities for creating Apache HTTP clients.
 */
public class HttpClientUtils {

	/** The SSL context to use, or null for the default one. */
	private static SSLContext sslContext = null;

	/** The hostname verifier to use, or null for the default one. */
	private static HostnameVerifier hostnameVerifier = null;

	/** The name of the SiteMinder authentication cookie. */
	private static final String SITEMINDER_SESSION_COOKIE_NAME = "SMSESSION";

	/**
	 * @param url      URL of the Melnevo installation
	 * @param userName user name to use to authenticate
	 * @param password password to use to authenticate
	 * @param cookies  optional list of cookies to include in the request
	 * @return creates an Apache HTTP Client context for the given credentials
	 */
	public static HttpClientContext getContext(String url, String userName, String password,
											   List<String> cookies) throws URISyntaxException {
		HttpClientContext context = HttpClientContext.create();

		URI uri = new URI(url);
		if (!userName.isEmpty() && !password.isEmpty()) {
			addBasicAuthentication(context, uri, userName, password);
		}
		if (cookies != null && !cookies.isEmpty()) {
			addCookies(context, uri, cookies);
		}

		return context;
	}

	/**
	 * Adds basic authentication information into HTTP context
	 *
	 * @param context      HTTP client context to modify
	 * @param uri          uri of host to set credentials for
	 * @param userName     user name to use to authenticate
	 * @param password     password to use to authenticate
	 */
	private static void addBasicAuthentication(HttpClientContext context, URI uri, String userName,
											   String password) {
		HttpHost targetHost = URIUtils.extractHost(uri);

		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(userName, password));

		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);

		// Add AuthCache to the execution context
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);
	}

	/**
	 * Adds cookie information into HTTP context
	 *
	 * @param context HTTP client context to modify
	 * @param uri     uri of host to set cookies for
	 * @param cookies list of cookies to add to request
	 */
	private static void addCookies(HttpClientContext context, URI uri, List<String> cookies) {
		context.setCookieStore(CookiesHandler.getCookieStore(uri, cookies));
	}

	/**
	 * Throws an exception created by the given factory if the status line does not indicate success.
	 */
	public static <T extends Exception> void checkStatusCode(StatusLine statusLine, String serverType, URI uri,
															 Function<String, T> exceptionFactory) throws T {
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			return;
		}

		String message;
		switch (statusLine.getStatusCode()) {
			case HttpStatus.SC_FORBIDDEN:
				message = "It is forbidden to gather info from the " + serverType
						+ " server. Does the user have the necessary rights to access the server?";
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				message = "Authentication failed. Username/password incorrect?";
				break;
			case HttpStatus.SC_NOT_FOUND:
				message = serverType + " server returned error code 404/not found. Is the server URL correct? Given: "
						+ uri;
				break;
			default:
				message = "Unable to gather the information from the " + serverType + " server at " + uri
						+ ". Error code " + statusLine.getStatusCode() + ".";
		}

		throw exceptionFactory.apply(message + " (" + statusLine.getReasonPhrase() + ")");
	}

	/**
	 * Execute a get request on the given client and context and return the result of the call. If siteminder is present,
	 * will check and attempt to avoid 403 access denied for the first request.
	 *
	 * @return a response handler for the given URL.
	 */
	public static CloseableHttpResponse executeGet(CloseableHttpClient httpclient, URI uri,
												   HttpClientContext context) throws URISyntaxException, ClientProtocolException, IOException {
		CloseableHttpResponse response = httpclient.execute(new HttpGet(uri), context);

		return retryGetForSiteMinderIfNecessary(response, context, httpclient, uri);
	}

	/**
	 * Checks if there were cookies in the previous request, and it that request failed with a 403, try again.
	 * <p>
	 * This is done because CA SiteMinder always returns 403 the first time, with a SiteMinder session cookie. If
	 * provided with this cookie in the subsequent request, the call can succeed.
	 *
	 * @return the final response of the requests.
	 */
	public static CloseableHttpResponse retryGetForSiteMinderIfNecessary(CloseableHttpResponse response,
																		 HttpClientContext context, CloseableHttpClient httpclient, URI uri)
			throws ClientProtocolException, URISyntaxException, IOException {
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
			List<Cookie> cookiesFromResponse = context.getCookieStore().getCookies();
			boolean containsSiteMinderCookie = cookiesFromResponse.stream()
					.anyMatch(cookie -> cookie.getName().equals(SITEMINDER_SESSION_COOKIE_NAME));
			if (containsSiteMinderCookie) {
				// retry only once, a repeated 403 is returned as is
				return httpclient.execute(new HttpGet(uri), context);
			}
		}
		return response;
	}

	/** Executes a post request on the given client and returns the response. */
	public static CloseableHttpResponse executePost(CloseableHttpClient httpclient, URI uri, HttpContext context,
													String payload) throws IOException {
		HttpPost request = new HttpPost(uri);
		request.setEntity(new StringEntity(payload));
		return httpclient.execute(request, context);
	}

	/** Returns a client builder with the default configuration. */
	public static HttpClientBuilder createHttpClientBuilder() {
		// note: useSystemProperties necessary to also use system proxy settings
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		if (sslContext != null) {
			builder.setSSLContext(sslContext);
		}
		if (hostnameVerifier != null) {
			builder.setSSLHostnameVerifier(hostnameVerifier);
		}
		return builder;
	}

	/**
	 * Returns a client builder with the given timeouts and the default configuration.
	 *
	 * @param timeoutMilliSeconds The maximum allowed time period in milliseconds for a connection to be established and
	 *                            the maximum allowed time of inactivity between two data packets.
	 */
	public static HttpClientBuilder createHttpClientBuilder(long timeoutMilliSeconds) {
		int timeout = (int) timeoutMilliSeconds;
		RequestConfig.Builder requestBuilder = RequestConfig.custom().setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout).setSocketTimeout(timeout);

		HttpClientBuilder builder = createHttpClientBuilder()
				.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout((int) timeoutMilliSeconds).build())
				.setDefaultRequestConfig(requestBuilder.build());

		return builder;
	}

	/**
	 * Sets the SSL context and hostname verifier to use.
	 */
	public static void overwriteSslContextAndHostnameVerifier(SSLContext sslContext,
															  HostnameVerifier hostnameVerifier) {
		HttpClientUtils.sslContext = sslContext;
		HttpClientUtils.hostnameVerifier = hostnameVerifier;
	}
}
