package org.solmerio.engine.service.shared.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Catch-it-all utility class for the service client implementations.
 */
public class ServiceClientUtils {

    /**
     * Create an {@link HttpClient} that ignores certificates. This is so that
     * HTTPS connections work without having to install certificates.
     */
    public static CloseableHttpClient getHttpClient(ServerDetails serverDetails) {
        try {
            SSLContext sslContext = SSLContexts.createDefault();
            sslContext.init(null, new TrustManager[]{new TrustAllCertificatesManager()}, new SecureRandom());
            return getHttpClient(serverDetails, sslContext , null);
        } catch (KeyManagementException e) {
            throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
        }
    }

    /**
     * Create an {@link HttpClient} to connect to Melnevo using the given user name and
     * password. TLS connections use the given SSL context.
     */
    public static CloseableHttpClient getHttpClient(ServerDetails serverDetails, SSLContext sslContext, String userAgent) {
        SSLConnectionSocketFactory tlsSocketStrategy = new SSLConnectionSocketFactory(sslContext);

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(serverDetails.getUsername(), serverDetails.getPassword()));

        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

        int timeoutMilliseconds = (int) TimeUnit.SECONDS.toMillis(serverDetails.getTimeoutSeconds());

        // connection timeout is the timeout for connecting to the server
        requestConfigBuilder = requestConfigBuilder.setConnectTimeout(timeoutMilliseconds);

        // socket timeout determines the interval between two incoming data packets which is
        // useful for requests that cannot finish quickly
        requestConfigBuilder = requestConfigBuilder.setSocketTimeout(timeoutMilliseconds);

        requestConfigBuilder = requestConfigBuilder.setConnectionRequestTimeout(timeoutMilliseconds);

        RequestConfig requestConfig = requestConfigBuilder.build();

        HttpClientBuilder clientBuilder = HttpClients.custom()
                .setSSLSocketFactory(tlsSocketStrategy)
                .setDefaultCredentialsProvider(credentialsProvider)
                //We pre-authenticate so that we don't send unauthenticated (and thereby failing) requests
                .addInterceptorFirst(new PreemptiveAuthenticationInterceptor())
                .setDefaultRequestConfig(requestConfig)
                .setRedirectStrategy(getRedirectStrategy());

        if (!StringUtils.isEmpty(userAgent)) {
            clientBuilder.setUserAgent(userAgent);
        }
        return clientBuilder.build();
    }

    /**
     * Returns a lax redirect strategy that redirects all kinds of request.
     * */
    private static RedirectStrategy getRedirectStrategy() {
        return new LaxRedirectStrategy(){

                    @Override
                    public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
                            throws ProtocolException {
                        URI uri = getLocationURI(request, response, context);
                        String method = request.getRequestLine().getMethod();

                        if (method.equalsIgnoreCase(HttpHead.METHOD_NAME)) {
                            return new HttpHead(uri);
                        } else if (method.equalsIgnoreCase(HttpGet.METHOD_NAME)) {
                            return new HttpGet(uri);
                        } else {
                            return checkStatusRedirect(request, response, uri);
                        }
                    }

                    private HttpUriRequest checkStatusRedirect(HttpRequest request, HttpResponse response, URI uri) {
                        int status = response.getStatusLine().getStatusCode();
                        switch (status) {
                            case HttpStatus.SC_TEMPORARY_REDIRECT:
                            case HttpStatus.SC_MOVED_PERMANENTLY:
                            case HttpStatus.SC_MOVED_TEMPORARILY:
                            case HttpStatus.SC_SEE_OTHER:
                            case 308:
                                return RequestBuilder.copy(request).setUri(uri).build();
                            default:
                                return new HttpGet(uri);
                        }
                    }
                };
    }

    /** Processor that adds basic auth to the request, if available. */
    private static class PreemptiveAuthenticationInterceptor implements HttpRequestInterceptor {

        /** {@inheritDoc} */
        @Override
        public void process(HttpRequest request, HttpContext context) {
            AuthState authState = (AuthState) context.getAttribute(HttpClientContext.TARGET_AUTH_STATE);
            if (authState.getState() == AuthProtocolState.UNCHALLENGED) {
                CredentialsProvider credentialsProvider = (CredentialsProvider) context
                        .getAttribute(HttpClientContext.CREDS_PROVIDER);
                HttpHost targetHost = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);

                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());

                Credentials creds = credentialsProvider.getCredentials(authScope);
                if (creds != null) {
                    authState.update(new BasicScheme(), creds);
                }
            }
        }
    }

    /**
     * Creates a multipart request entity populated with the given files. The
     * resources should have a defined name.
     */
    public static HttpEntity createMultiPartEntity(String filesRequestParameter, List<Resource> files) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        for (Resource file : files) {
            FormBodyPart bodyPart = FormBodyPartBuilder.create(filesRequestParameter,
                    new ByteArrayBody(file.getAsByteArray(), ContentType.APPLICATION_OCTET_STREAM, file.getName())).build();
            multipartEntityBuilder.addPart(bodyPart);
        }

        return multipartEntityBuilder.build();
    }

    /**
     * Creates a multipart request entity populated with the given files.
     */
    public static HttpEntity createMultiPartEntityForFiles(String filesRequestParameter, List<File> filesToInclude) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        for (File file : filesToInclude) {
            FormBodyPart bodyPart = FormBodyPartBuilder.create(filesRequestParameter,
                    new FileBody(file, ContentType.APPLICATION_OCTET_STREAM)).build();
            multipartEntityBuilder.addPart(bodyPart);
        }

        return multipartEntityBuilder.build();
    }

    /**
     * Executes the given request and returns the response deserialized (if
     * {@link HttpStatus#SC_OK} or {@link HttpStatus#SC_ACCEPTED} was
     * returned and the server returned a response body) or null otherwise. Any
     * other error code results in a {@link ServiceCallException}. As such, the
     * result may be null for successful calls.
     */
    public static <T> T executeRequest(HttpClient client, HttpRequestBase request, EMimeType contentType,
                                       FunctionWithException<Reader, T, IOException> deserializeFunction) throws ServiceCallException {
        if (contentType != null) {
            request.setHeader(HttpHeaders.ACCEPT, contentType.getType());
        }

        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_ACCEPTED:
                    return deserializeEntity(response.getEntity(), deserializeFunction);
                case HttpStatus.SC_NO_CONTENT:
                    // In case of 404/204 we have no service response
                case HttpStatus.SC_NOT_FOUND:
                    // and are not interested in any error
                    return null;
                default:
                    // If the response did not result in 200, the user probably did something wrong. Thus, we
                    // prepare an exception with a helpful message which includes the status code and the HTML-
                    // formatted response body
                    String responseBody = EntityUtils.toString(response.getEntity());
                    throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(), statusCode,
                            responseBody);
            }
        } catch (IOException | IllegalArgumentException ex) {
            throw new ServiceCallException("Service call " + request.getURI() + " failed:" + ex.getMessage(), ex);
        }
    }

    /** Deserializes the entity with the given function. */
    private static <T> T deserializeEntity(HttpEntity entity, FunctionWithException<Reader, T, IOException> deserializeFunction)
            throws IOException {
        if (entity == null) {
            return null;
        }

        InputStream content = entity.getContent();
        if (content == null) {
            return null;
        }

        try (Reader reader = new InputStreamReader(content, getCharset(entity))) {
            T result = deserializeFunction.apply(reader);
            CCSMAssert.isFalse(result == reader, "result must not be the same as input reader");
            return result;
        }
    }

    /**
     * Returns an immutable list copy of the given array. If the given array is null,
     * {@link Collections#emptyList()} is returned.
     */
    public static <T> List<T> arrayToList(T[] array) {
        if (array == null) {
            return Collections.emptyList();
        }
        return ImmutableList.copyOf(array);
    }

    /**
     * Returns an immutable set copy of the given array. If the given array is null,
     * {@link Collections#emptySet()} is returned.
     */
    public static <T> Set<T> arrayToSet(T[] array) {
        if (array == null) {
            return Collections.emptySet();
        }
        return ImmutableSet.copyOf(array);
    }

    /**
     * Gets the charset of the entity from the Content-Type header. If it is not
     * set, the HTTP default charset is returned (see {@link HTTP#DEF_CONTENT_CHARSET}}.
     */
    private static Charset getCharset(HttpEntity entity) {
        ContentType contentType = ContentType.get(entity);
        Charset charset = null;
        if (contentType != null) {
            charset = contentType.getCharset();
            if (charset == null) {
                // not so nice, but still decently readable way to get default charset...
                ContentType defaultContentType = ContentType.getByMimeType(contentType.getMimeType());
                if (defaultContentType != null) {
                    charset = defaultContentType.getCharset();
                }
            }
        }
        if (charset == null) {
            charset = HTTP.DEF_CONTENT_CHARSET;
        }
        return charset;
    }

}
