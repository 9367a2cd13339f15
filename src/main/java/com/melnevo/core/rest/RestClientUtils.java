package com.melnevo.core.rest;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.melnevo.core.rest.authenticator.NtlmAuthenticator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.rest.cookie.CookieUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpHeader;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Utilities for creating {@link OkHttpClient}s and Retrofit instances.
 */
public class RestClientUtils {

	/** The SSL context to use, or null for the default one. */
	private static SSLContext sslContext = null;

	/** The default read timeout. */
	private static final int READ_TIMEOUT = 180;

	/** The name of the read parameter. */
	public static final String READ_TIMEOUT_PARAMETER_NAME = "read";

	/** The name of the timeout attribute. */
	public static final String READ_TIMEOUT_ATTRIBUTE_NAME = "timeout";

	/** The name for the authentication parameter. */
	public static final String AUTHENTICATION_MODE_NAME = "Authentication Mode";

	/** The name of the authentication parameter. */
	public static final String AUTHENTICATION_MODE_PARAMETER_NAME = "authentication";

	/** The name of the authentication attribute. */
	public static final String AUTHENTICATION_MODE_ATTRIBUTE_NAME = "mode";

	/***
	 * Returns a new CookieJar that associates each supplied cookie to the hostname specified in its "domain" parameter.
	 */
	public static CookieJar createCookieJar(List<Cookie> cookies) {
		return new CookieJar() {
			@Override
			public void saveFromResponse(HttpUrl url, List<Cookie> cookie) {
				// Intentional no-op. The cookies are set once at the beginning and never modified.
			}

			@Override
			public List<Cookie> loadForRequest(HttpUrl url) {
				String host = url.host();
				return CollectionUtils.filter(cookies,
						cookie -> host.equals(cookie.domain()) || host.endsWith("." + cookie.domain()));
			}
		};
	}

	/***
	 * Convenience method to convert cookies.
	 */
	public static Cookie convertToOkHttp(com.melnevo.core.rest.cookie.Cookie cookie) {
		// OkHttp rejects a leading dot; its domain() cookies apply to sub-domains anyway.
		return new Cookie.Builder().domain(StringUtils.stripPrefix(cookie.getDomain(), ".")).name(cookie.getName())
				.value(cookie.getValue())
				.path(cookie.getPath())
				.build();
	}

	/** Creates a client with the given authentication, cookies and interceptors. */
	private static OkHttpClient createHttpClient(String userName, String password, int readTimeoutSeconds,
												 ERestClientAuthenticationMode authenticationMode, Optional<CookieJar> cookieJar,
												 Interceptor... interceptors) {
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().readTimeout(readTimeoutSeconds,
				TimeUnit.SECONDS);

		// set up allowed trust managers
		if (sslContext != null) {
			clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), new TrustAllCertificatesManager());
		}

		// use the given cookies, if any
		cookieJar.ifPresent(cookies -> clientBuilder.cookieJar(cookies));
		addAuthenticationInterceptor(userName, password, authenticationMode, clientBuilder);

		for (Interceptor interceptor : interceptors) {
			clientBuilder.addInterceptor(interceptor);
		}
		return clientBuilder.build();
	}

	/** Creates a client that sends the given cookies parsed for the given URL. */
	public static OkHttpClient createHttpClientWithCookies(String url, String userName, String password,
														   List<String> cookieStringList, int readTimeoutSeconds,
														   ERestClientAuthenticationMode authenticationMode, Interceptor... interceptors)
			throws URISyntaxException {
		List<com.melnevo.core.rest.cookie.Cookie> cookies = CookieUtils.parseCookies(new URI(url), cookieStringList);
		CookieJar cookieJar = createCookieJar(CollectionUtils.map(cookies, RestClientUtils::convertToOkHttp));
		return createHttpClient(userName, password, readTimeoutSeconds, authenticationMode, Optional.of(cookieJar),
				interceptors);
	}

	private static void addAuthenticationInterceptor(String userName, String password,
													 ERestClientAuthenticationMode authenticationMode, OkHttpClient.Builder clientBuilder) {
		switch (authenticationMode) {
			case BASIC:
				clientBuilder.addInterceptor(createAuthenticatingBasicInterceptor(userName, password));
				return;
			case DIGEST:
				Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
				Credentials credentials = new Credentials(userName, password);
				Authenticator authenticator = new DigestAuthenticator(credentials);
				clientBuilder
						.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
						.addInterceptor(new AuthenticationCacheInterceptor(authCache));
				return;
			case BASIC_NTLM:
				clientBuilder.addInterceptor(createAuthenticatingBasicInterceptor(userName, password));
				clientBuilder.authenticator(new NtlmAuthenticator(userName, password));
				clientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
				return;
			default:
				throw new IllegalArgumentException("Unsupported authentication mode " + authenticationMode);
		}
	}

	/**
	 * Creates an interceptor that adds a basic authentication header to each request.
	 */
	private static Interceptor createAuthenticatingBasicInterceptor(String userName, String password) {
		return new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				String credentials = userName + ":" + password;
				String base64AuthInfo = Base64.getEncoder().encodeToString(credentials.getBytes());

				Request newRequest = chain.request().newBuilder()
						.addHeader(HttpHeader.AUTHORIZATION.toString(), "Basic " + base64AuthInfo)
						.build();
				return chain.proceed(newRequest);
			}
		};
	}

	private static Interceptor createUserAgentInterceptor(String userAgent) {
		return new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request newRequest = chain.request().newBuilder()
						.addHeader(HttpHeader.USER_AGENT.toString(), userAgent)
						.build();
				return chain.proceed(newRequest);
			}
		};
	}

	/**
	 * Function to transform a retrofit response into an exception if it was not successful.
	 */
	public static void throwErrorOnUnsuccessfulResponse(retrofit2.Response<?> response, String target)
			throws IOException {
		if (!response.isSuccessful()) {
			String message = "An error occurred while trying to access " + target + "! HTTP Status Code "
					+ response.code();
			throw new IOException(appendErrorBody(response, message));
		}
	}

	/**
	 * Function to log a warning if a retrofit response was not successful, same as {@link #throwErrorOnUnsuccessfulResponse(retrofit2.Response, String)} but without exception
	 */
	public static void logWarningOnUnsuccessfulResponse(retrofit2.Response<?> response, String message,
														ILogger logger) {
		if (!response.isSuccessful()) {
			logger.warn(appendErrorBody(response, message));
		}
	}


	/**
	 * Appends the body from the error response
	 */
	private static String appendErrorBody(retrofit2.Response<?> response, String message) {
		try {
			String errorBody = response.errorBody().string();
			message += "\nError body:\n" + errorBody;
		} catch (IOException e) {
			// Ignore that any exception occurred while trying to retrieve the error body. This is just additional information
		}
		return message;
	}

	/** Creates a Retrofit instance for the given base URL with basic/NTLM authentication and the given user agent. */
	public static Retrofit get(String url, String userName, String password, String userAgent,
							   Interceptor... interceptors) {
		if (!url.endsWith("/")) {
			url += "/";
		}
		Interceptor userAgentInterceptor = createUserAgentInterceptor(userAgent);
		Interceptor[] extendedInterceptors = CollectionUtils.concatenateArrays(interceptors,
				new Interceptor[] { userAgentInterceptor });
		OkHttpClient client = createHttpClient(userName, password, READ_TIMEOUT,
				ERestClientAuthenticationMode.BASIC_NTLM, Optional.empty(), extendedInterceptors);
		return new Retrofit.Builder().baseUrl(url).client(client)
				.addConverterFactory(JacksonConverterFactory.create(
						new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES))).build();
	}

	/** Basic logic for handling of a service call. */
	public static <T> T execute(Call<T> serviceCall) throws IOException {
		retrofit2.Response<T> response = serviceCall.execute();
		if (!response.isSuccessful()) {
			throw new IOException(
					"Service call " + serviceCall.request() + " was not successful: " + response.errorBody().string());
		}

		return response.body();
	}

	/**
	 * Sets the SSL context to use.
	 */
	public static void overwriteSslContext(SSLContext customSslContext) {
		RestClientUtils.sslContext = customSslContext;
	}

}
