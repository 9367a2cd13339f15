package org.solmerio.engine.service.handler;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SoyMapData;
import com.google.template.soy.tofu.SoyTofu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;

import org.solmerio.engine.service.BundleContext;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.glassfish.jersey.message.MessageUtils;

/**
 * Helper class for the utility methods used with {@link HttpQuery}s.
 */
public class HttpRequestUtils {

	/** MIME type for multi-part form-data. */
	public static final String MULTIPART_FORMDATA_TYPE = "multipart/form-data";

	/**
	 * The size threshold (in bytes) after which a multipart is written to a
	 * temporary file.
	 */
	private static final int MAX_PART_FILE_SIZE = 1048576;

	/**
	 * The maximum allowed size of a single request part (except for backup
	 * uploads).
	 */
	private static final int MAX_PART_SIZE = Integer.MAX_VALUE - 8;

	/** The parse configuration for multi-part requests. */
	private static final MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement(
			FileSystemUtils.TEMP_DIR_PATH, -1, -1, MAX_PART_FILE_SIZE);

	/**
	 * Get all multipart form-data from a request.
	 * 
	 * @param request
	 *            the request in which to search for multi parts and from which
	 *            to read the same.
	 * @return a {@link PairList} with all multi parts for this request,
	 *         identified by name.
	 */
	public static PairList<String, LazyMultiPartContent> getMultipartData(
			HttpServletRequest request) throws IOException, ServiceException {
		PairList<String, LazyMultiPartContent> parameterPairList = new PairList<String, LazyMultiPartContent>();

		// Only POST with a multipart/form-data content type is parsed; any other request gets an
		// empty list, not an error.
		boolean isMultipartRequest = HttpMethod.POST
				.is(request.getMethod())
				&& request.getContentType() != null
				&& request.getContentType().startsWith(
						HttpRequestUtils.MULTIPART_FORMDATA_TYPE);
		if (!isMultipartRequest) {
			return parameterPairList;
		}

		// Jetty reads this attribute to parse parts; it must be set before getParts() or parsing
		// fails.
		request.setAttribute("org.eclipse.jetty.multipartConfig",
				MULTI_PART_CONFIG);

		try {
			for (Part part : request.getParts()) {
				long size = part.getSize();
				// The limit is Integer.MAX_VALUE - 8, and a part named "backup" with type
				// application/zip is exempt from it.
				if (size > MAX_PART_SIZE && !isBackupUpload(part)) {
					throw new BadRequestException("Size of request part '"
							+ part.getName()
							+ "' exceeds maximum allowed size: " + size
							+ " (max allowed: " + MAX_PART_SIZE + ")");
				}
				// Parts stay unread here; data is loaded later by LazyMultiPartContent, and
				// duplicate names are all kept in order.
				parameterPairList.add(part.getName(), new LazyMultiPartContent(
						part));
			}
		} catch (ServletException e) {
			throw new InternalServiceException("Unable to parse the request", e);
		}
		return parameterPairList;
	}

	/**
	 * Checks if the provided request {@link Part} contains an upload of
	 * backups. If these are uploaded, the size limit is ignored.
	 */
	private static boolean isBackupUpload(Part part) {
		// A part without a content type would throw here, since equals is called on it.
		return part.getName().equals("backup")
				&& part.getContentType().equals(
						"application/zip");
	}

	/**
	 * Determines a list of etags provided by the browser in the If-None-Match
	 * header.
	 */
	static Set<String> determineBrowserEtags(ContainerRequestContext request) {
		Set<String> cachedTags = new HashSet<String>();
		String ifNoneMatch = request.getHeaderString("If-None-Match");

		if (ifNoneMatch == null) {
			return cachedTags;
		}

		for (String v : ifNoneMatch.split(",")) {
			// Strips quotes and spaces, so "\"a\", \"b\"" becomes the tags a and b.
			v = v.replaceAll("[\" ]+", "");
			cachedTags.add(v);
		}
		return cachedTags;
	}

	/**
	 * Parse 'accept' header and return all supported {@link EMimeType}s, in the
	 * same order as supplied in the header. If the value is null an empty list
	 * is returned.
	 */
	static List<EMimeType> parseAcceptHeader(String acceptHeader) {
		List<EMimeType> result = new ArrayList<EMimeType>();
		if (acceptHeader == null) {
			return result;
		}

		for (String type : acceptHeader.split(",")) {
			// Unrecognized types are dropped, so the result can be empty even for a non-null
			// header.
			EMimeType mimeType = EMimeType.fromType(type);
			if (mimeType != null) {
				result.add(mimeType);
			}
		}
		return result;
	}

	/** Reads the request body as string, using the charset of its media type. */
	public static String readContent(ContainerRequestContext request)
			throws IOException {

		InputStream inputStream = request.getEntityStream();
		Charset charset = MessageUtils.getCharset(request.getMediaType());

		return FileSystemUtils.readStream(inputStream, charset);
	}

	/**
	 * Create string containing all query parameters of the given HTTP request,
	 * so that it can be logged.
	 */
	public static String createParameterString(ContainerRequestContext requestContext) {
		StringBuilder message = new StringBuilder();
		MultivaluedMap<String, String> parameterMap = requestContext.getUriInfo().getQueryParameters();

		if (!parameterMap.isEmpty()) {
			List<String> parameters = new ArrayList<String>(parameterMap.keySet());
			for (int i = 0; i < parameters.size(); i++) {
				if (i != 0) {
					message.append(' ');
				}
				// Example output for ?a=1&a=2&b=3: "a=[1,2] b=[3]".
				message.append(parameters.get(i)).append("=[").append(StringUtils.concat(parameterMap.get(parameters.get(i)), ",")).append("]");
			}
		}
		return message.toString();
	}

	/**
	 * Returns the HTML content of an error page with HTTP status code 404.
	 */
	public static String getHttp404ErrorPageHtml(ContainerRequestContext requestContext) {
		String requestUrl = requestContext.getUriInfo().getRequestUri().toString();

		// The template is compiled on every call.
		SoyFileSet soyFileSet = SoyFileSet.builder().add(BundleContext.getInstance().getResourceAsFile("html_pages/NotFoundPage.soy"))
				.build();
		SoyTofu compiledSoyFileset = soyFileSet.compileToTofu();
		return compiledSoyFileset.newRenderer("ts.pages.NotFoundPage.notFound").setData(
				new SoyMapData("url", requestUrl)).render();
	}

	/**
	 * Creates an {@link HttpResult} which will result in an error page for an
	 * HTTP request.
	 */
	static HttpResult getHttp404ErrorPage(ContainerRequestContext requestContext) {
		String errorHtmlPage = getHttp404ErrorPageHtml(requestContext);
		return new HttpResult(404, EMimeType.HTML, false,
				StringUtils.stringToBytes(errorHtmlPage));
	}

	/**
	 * Return error page for the given exception. The exception details are
	 * hidden for status code 413, where only the exception message is
	 * returned.
	 */
	public static String getHttpExceptionPage(ContainerRequestContext requestContext, int code,
			Throwable e) {
		// For 413 only the message is returned, so request details and the stack trace stay
		// hidden.
		boolean hideStacktrace = (code == 413);
		if (hideStacktrace) {
			return e.getMessage();
		}

		StringBuilder builder = new StringBuilder();
		builder.append("Request: ").append(requestContext.getMethod())
				.append(" ").append(requestContext.getUriInfo().getRequestUri())
				.append(StringUtils.LINE_SEPARATOR);

		builder.append("Headers:").append(StringUtils.LINE_SEPARATOR);

		Set<String> headerNames = requestContext.getHeaders().keySet();
		for (String headerName : headerNames) {

			String headerValue = requestContext.getHeaderString(headerName);
			if (headerName.equalsIgnoreCase("Authorization") || headerName.equalsIgnoreCase("Cookie")) {
				// The Authorization and Cookie values are masked so credentials and session cookies
				// never appear on the error page.
				headerValue = "<REMOVED>";
			}
			builder.append("\t").append(headerName).append(" = ")
					.append(headerValue).append(StringUtils.LINE_SEPARATOR);
		}
		builder.append(StringUtils.LINE_SEPARATOR);

		builder.append("HTTP Status Code: ").append(code).append(" ")
				.append(HttpStatus.getMessage(code))
				.append(StringUtils.LINE_SEPARATOR);
		builder.append("Exception:").append(StringUtils.LINE_SEPARATOR)
				.append(e.getMessage()).append(StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.obtainStackTrace(e));
		return builder.toString();
	}

	/** Check if the provided target path represents an html request. */
	public static boolean isHtmlRequest(String originalTarget) {
		// Paths under "/p/" are not HTML requests even when they end in .html; the leading slash
		// is ensured so "p/x.html" is excluded as well.
		return originalTarget.endsWith(".html") && !StringUtils.ensureStartsWith(originalTarget, "/").contains("/p/");
	}

	/**
	 * Finds the multipart data registered in the query for the provided
	 * parameter name.
	 */
	public static List<LazyMultiPartContent> getMultipartDataForParameterName(String parameter,
			HttpQuery query) {
		List<LazyMultiPartContent> result = new ArrayList<LazyMultiPartContent>();

		PairList<String, LazyMultiPartContent> parameterPairList = query.getMultipartData();
		for (int i = 0; i < parameterPairList.size(); i++) {

			String parameterName = parameterPairList.getFirst(i);
			if (parameterName.equals(parameter)) {
				result.add(parameterPairList.getSecond(i));
			}
		}
		return result;
	}

	/**
	 * Returns the first value of the multipart data which was registered in the
	 * query for the provided parameter name. Note that if there are more than
	 * one parameters registered for the same name, you should use
	 * {@link #getMultipartDataForParameterName(String, HttpQuery)} instead.
	 */
	public static LazyMultiPartContent getFirstValueOfMultipartDataForParameter(String parameter,
			HttpQuery query) {
		PairList<String, LazyMultiPartContent> parameterPairList = query.getMultipartData();
		for (int i = 0; i < parameterPairList.size(); i++) {
			String parameterName = parameterPairList.getFirst(i);
			if (parameterName.equals(parameter)) {
				return parameterPairList.getSecond(i);
			}
		}
		return null;
	}

	/**
	 * Removes whitespace and optionally quotes from POST property parameters.
	 * The leading and trailing quotes depend on the used client, so they
	 * shouldn't be expected.
	 */
	public static String cleanHTTPPostContent(String content) {
		String payload = content.trim();
		// The length check keeps a lone quote "\"" unchanged, since it both starts and ends with a
		// quote.
		if (payload.startsWith("\"") && payload.endsWith("\"") && payload.length() >= 2) {
			payload = StringUtils.stripSuffix(StringUtils.stripPrefix(payload, "\""), "\"");
		}
		return payload;
	}

	/**
	 * Checks if the response code is in the success range (2xx or 303).
	 */
	public static boolean isSuccess(int statusCode) {
		// A 303 redirect counts as success along with every 2xx code.
		return statusCode >= 200 && statusCode < 300 || statusCode == 303;
	}

}
