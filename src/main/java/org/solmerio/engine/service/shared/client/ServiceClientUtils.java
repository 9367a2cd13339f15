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
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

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
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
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
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Catch-it-all utility class for the service client implementations.
 */
public class ServiceClientUtils {

    /**
     * Create an {@link HttpClient} that verifies server certificates with the
     * default SSL context of the JVM.
     */
    public static CloseableHttpClient getHttpClient(ServerDetails serverDetails) {
        try {
            SSLContext sslContext = SSLContext.getDefault();
            return getHttpClient(serverDetails, sslContext , null);
        } catch (NoSuchAlgorithmException e) {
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

    /**
     * Executes a GET call of the given service with the uniform path appended and returns the
     * response as the given class. The options are flags, sent with the value "true".
     */
    public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
                                           String projectName, ServerDetails serverDetails, String... flagOptions) throws ServiceCallException {
        ListMap<String, String> options = new ListMap<>();
        for (String option : flagOptions) {
            options.add(option, "true");
        }
        return uniformPathGetCall(serviceName, resultClass, uniformPath, projectName, serverDetails, options);
    }

    /**
     * Executes a GET call of the given service with the uniform path appended and returns the
     * response as the given class.
     */
    public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, UniformPath uniformPath,
                                           String projectName, ServerDetails serverDetails, ListMap<String, String> options)
            throws ServiceCallException {
        return uniformPathGetCall(serviceName, resultClass, uniformPath.toString(), projectName, serverDetails, options);
    }

    /**
     * Executes a GET call of the given service with the uniform path appended and returns the
     * response as the given class (a String or byte array holds the content, other classes are
     * read from XML). The project may be <code>null</code> for global services.
     */
    public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
                                           String projectName, ServerDetails serverDetails, ListMap<String, String> options)
            throws ServiceCallException {
        HttpGet httpGet = new HttpGet(getServiceUrl(serverDetails, projectName, serviceName)
                + ServiceUtils.encodeUniformPath(uniformPath) + createOptionString(options));
        return performCall(resultClass, serverDetails, httpGet);
    }

    /**
     * Executes a GET call of the global service (not bound to a project) with the parameters,
     * given as alternating names and values, and returns the response as the given class.
     */
    public static <T> T executeGetCallOnGlobalService(Class<T> resultClass, ServerDetails serverDetails,
                                                      String service, String... parametersAndValues) throws ServiceCallException {
        HttpGet httpGet = new HttpGet(getGlobalServiceUrl(serverDetails, service, null)
                + createOptionString(ListMap.of(parametersAndValues)));
        return performCall(resultClass, serverDetails, httpGet);
    }

    /** Executes a GET call of the given service (without uniform path) with the given options. */
    public static <T> T simpleGetCall(String serviceName, Class<T> resultClass, String projectName,
                                      ServerDetails serverDetails, Pair<?, ?>... options) throws ServiceCallException {
        HttpGet httpGet = new HttpGet(getServiceUrl(serverDetails, projectName, serviceName)
                + createOptionString(ListMap.fromNonEmptyPairs(options)));
        return performCall(resultClass, serverDetails, httpGet);
    }

    /** Executes a DELETE call of the given service with the uniform path appended. */
    public static <T> T uniformPathDeleteCall(String serviceName, Class<T> resultClass, String uniformPath,
                                              String projectName, ServerDetails serverDetails) throws ServiceCallException {
        HttpDelete httpDelete = new HttpDelete(getServiceUrl(serverDetails, projectName, serviceName)
                + ServiceUtils.encodeUniformPath(uniformPath));
        return performCall(resultClass, serverDetails, httpDelete);
    }

    /** Executes the prepared request with a new client for the server and returns the response. */
    public static <T> T performCall(Class<T> resultClass, ServerDetails serverDetails, HttpRequestBase httpRequest)
            throws ServiceCallException {
        try (CloseableHttpClient client = getHttpClient(serverDetails)) {
            return executeRequest(client, httpRequest, resultClass);
        } catch (IOException e) {
            throw new ServiceCallException("Problem closing HTTP client: " + e.getMessage(), e);
        }
    }

    /**
     * Executes the request and returns the response as the given class: a String or byte array
     * holds the content, other classes are read from XML. A 204 or 404 answer yields
     * <code>null</code>, other answers than 200 a {@link ServiceCallException}.
     */
    public static <T> T executeRequest(HttpClient client, HttpRequestBase request, Class<T> resultClass)
            throws ServiceCallException {
        if (!request.containsHeader(HttpHeaders.ACCEPT)) {
            request.setHeader(HttpHeaders.ACCEPT, EMimeType.XML.getType());
        }
        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    return deriveResponseOnSuccess(resultClass, response);
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    return null;
                default:
                    String responseBody = EntityUtils.toString(response.getEntity());
                    throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(),
                            statusCode, responseBody);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new ServiceCallException("Service call " + request.getURI() + " failed:" + e.getMessage(), e);
        }
    }

    /** Reads the response of a successful call as the given class. */
    @SuppressWarnings("unchecked")
    private static <T> T deriveResponseOnSuccess(Class<T> resultClass, HttpResponse response) throws IOException {
        if (resultClass == String.class) {
            return (T) EntityUtils.toString(response.getEntity());
        }
        if (resultClass == byte[].class) {
            return (T) EntityUtils.toByteArray(response.getEntity());
        }
        return XmlSerializationUtils.deserializeFromXML(EntityUtils.toString(response.getEntity()), resultClass);
    }

    /**
     * Returns the URL of the service, below the project if one is given
     * (<code>server/p/project/service/</code>).
     */
    public static String getServiceUrl(ServerDetails serverDetails, String projectName, String serviceName) {
        String url = padSlash(serverDetails.getUrl());
        if (projectName != null) {
            url += padSlash("p/" + projectName);
        }
        return padSlash(url + serviceName);
    }

    /**
     * Returns the URL of a global service, followed by the project if one is given
     * (<code>server/service/project</code>).
     */
    public static String getGlobalServiceUrl(ServerDetails serverDetails, String serviceName, String projectName) {
        String url = padSlash(serverDetails.getUrl()) + serviceName;
        if (projectName != null) {
            url = padSlash(url) + projectName;
        }
        return url;
    }

    /** Appends a slash to the URL part unless it already ends with one. */
    private static String padSlash(String url) {
        if (url.endsWith("/")) {
            return url;
        }
        return url + "/";
    }

    /** Creates the query string of the options, given as alternating names and values ("" if none). */
    public static String createOptionString(String... parametersAndValues) {
        return createOptionString(ListMap.of(parametersAndValues));
    }

    /** Creates the query string of the options ("" if there are none; the options may be null). */
    public static String createOptionString(ListMap<String, String> options) {
        StringBuilder builder = new StringBuilder();
        if (options != null) {
            String separator = "?";
            for (String option : options.getKeys()) {
                for (String value : options.getCollection(option)) {
                    builder.append(separator).append(option).append('=').append(ServiceUtils.encodeURL(value));
                    separator = "&";
                }
            }
        }
        return builder.toString();
    }

    /**
     * Returns the option list that selects the commit, or <code>null</code> if the commit is
     * <code>null</code>.
     */
    public static ListMap<String, String> createCommitDescriptorOption(CommitDescriptor commitDescriptor) {
        if (commitDescriptor == null) {
            return null;
        }
        return ListMap.of("t", commitDescriptor.toServiceCallFormat());
    }

    /** Creates a PUT of the data (plain text for strings, XML otherwise) to the URL. */
    public static HttpPut createPut(String url, Object data) {
        return completePutOrPost(data, new HttpPut(url));
    }

    /** Creates a POST of the data (plain text for strings, XML otherwise) to the URL. */
    public static HttpPost createPost(String url, Object data) {
        return completePutOrPost(data, new HttpPost(url));
    }

    /** Creates a PUT of the data as JSON to the URL, expecting a plain text answer. */
    public static HttpPut createPutForJsonContent(String url, Object data) {
        HttpPut put = new HttpPut(url);
        put.setHeader(HttpHeaders.ACCEPT, EMimeType.PLAIN.getType());
        put.setHeader(HttpHeaders.CONTENT_TYPE, EMimeType.JSON.getType());
        put.setEntity(new ByteArrayEntity(StringUtils.stringToBytes(JsonUtils.serializeToJSON(data))));
        return put;
    }

    /** Sets the entity and headers of the PUT or POST: plain text for strings, XML otherwise. */
    private static <R extends HttpEntityEnclosingRequestBase> R completePutOrPost(Object data, R putOrPost) {
        putOrPost.setHeader(HttpHeaders.ACCEPT, EMimeType.XML.getType() + "," + EMimeType.PLAIN.getType());
        if (data instanceof String) {
            putOrPost.setHeader(HttpHeaders.CONTENT_TYPE, EMimeType.PLAIN.getType());
            putOrPost.setEntity(new ByteArrayEntity(StringUtils.stringToBytes((String) data)));
        } else {
            putOrPost.setHeader(HttpHeaders.CONTENT_TYPE, EMimeType.XML.getType());
            putOrPost.setEntity(new ByteArrayEntity(StringUtils.stringToBytes(XmlSerializationUtils.serializeToXML(data))));
        }
        return putOrPost;
    }

}
