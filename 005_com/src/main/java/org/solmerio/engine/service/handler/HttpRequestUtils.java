package org.solmerio.engine.service.handler;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SoyMapData;
import com.google.template.soy.tofu.SoyTofu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.solmerio.engine.service.BundleContext;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

/**
 * A set of utility methods to work with {@link HttpServletRequest}s.
 */
public class HttpRequestUtils {

	/** The media type for binary data part. */
	public static final String MULTIPART_FORMDATA_TYPE = "multipart/form-data";

	/** The default configuration for MultiPart data. */
	private static final MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement(
			FileSystemUtils.TEMP_DIR_PATH, -1, -1, 1024 * 1024);

	/** Single part size of multi-part data must not exceed this number */
	private static final int MAX_PART_SIZE = Integer.MAX_VALUE - 8;

	/**
	 * Extract multipart data from the given request.
	 * 
	 * @throws ServiceException
	 */
	public static PairList<String, LazyMultiPartContent> getMultipartData(
			HttpServletRequest request) throws IOException, ServiceException {
		// the list of parameters
		PairList<String, LazyMultiPartContent> parameterPairList = new PairList<>();

		// validate the request
		boolean isMultipartRequest = HttpMethod.POST.is(request.getMethod())
				&& request.getContentType() != null
				&& request.getContentType().startsWith(MULTIPART_FORMDATA_TYPE);
		// Anything other than a POST with a multipart/form-data content type gives an empty list,
		// never null.
		if (!isMultipartRequest) {
			// return empty list
			return parameterPairList;
		}

		// Set the default multipart config to temp and the size to 1MB
		request.setAttribute("org.eclipse.jetty.multipartConfig",
				MULTI_PART_CONFIG);

		// The config attribute above must be set before getParts is called. Per the servlet API,
		// -1 means no file or request size limit, and parts above 1 MB are buffered in the temp
		// directory.
		try {
			for (Part part : request.getParts()) {

				long size = part.getSize();
				// Oversized parts are rejected with a BadRequestException before any content
				// wrapper is created, and the whole call fails on the first one.
				if (size > MAX_PART_SIZE) {
					throw new BadRequestException(
							"Size of request part '" + part.getName()
									+ "' exceeds maximum allowed size: " + size
									+ " (max allowed: " + MAX_PART_SIZE + ")");
				}

				// Part names may repeat. Every part is kept, in the order the container returns
				// them.
				parameterPairList.add(part.getName(),
						new LazyMultiPartContent(part));
			}

			return parameterPairList;
		} catch (ServletException e) {
			// Parse failures are reported as internal errors, while the size check above gives a
			// bad request.
			throw new InternalServiceException("Unable to parse the request", e);
		}
	}

	/**
	 * Determines a list of e-tags provided by the browser in the "If-None-Match
	 * " header.
	 */
	public static Set<String> determineBrowserEtags(HttpServletRequest request) {
		Set<String> cachedTags = new HashSet<>();
		String ifNoneMatch = request.getHeader("If-None-Match");
		if (ifNoneMatch == null) {
			// no matching header
			return cachedTags;
		}
		for (String part : ifNoneMatch.split(",")) {
			// Quotes and spaces are removed anywhere in each entry, so the header '"a1", W/"b2"'
			// gives {a1, W/b2}. Weak tags keep their W/ prefix.
			cachedTags.add(part.replaceAll("[\" ]+", ""));
		}
		return cachedTags;
	}

	/** Performs a sanity check on the accept header. */
	public static List<EMimeType> parseAcceptHeader(String acceptHeader) {
		List<EMimeType> result = new ArrayList<>();
		if (acceptHeader == null) {
			return result;
		}
		// Entries that EMimeType.fromType does not recognize are dropped, so a header with only
		// unknown types gives an empty list. Header order is kept.
		for (String type : acceptHeader.split(",")) {
			EMimeType mimeType = EMimeType.fromType(type);
			if (mimeType != null) {
				result.add(mimeType);
			}
		}
		return result;
	}

	/**
	 * Reads content from the request input stream. Should only be called if you
	 * expect the content to be relatively short, as it gets all of it into
	 * memory.
	 */
	public static String readContent(HttpServletRequest request)
			throws IOException {
		InputStream inputStream = request.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream, getCharset(request)));

		StringBuilder content = new StringBuilder();
		String line;
		// readLine drops the original line terminators and each line gets a '\n'. The result
		// therefore always ends with '\n' unless the body is empty, and CRLF input becomes LF.
		while ((line = reader.readLine()) != null) {
			content.append(line + '\n');
		}
		reader.close();

		return content.toString();
	}

	/**
	 * Returns the character encoding to be used for the given request, either
	 * specified in the request, or the default (UTF-8).
	 */
	private static String getCharset(HttpServletRequest request) {
		String charSet = request.getCharacterEncoding();
		if (charSet == null) {
			return FileSystemUtils.UTF8_ENCODING;
		}
		return charSet;
	}

	/** Converts the provided string to a http method. */
	public static EHttpMethod resolveMethod(String methodName)
			throws ServiceException {
		EHttpMethod method = EnumUtils.valueOf(EHttpMethod.class, methodName);
		if (method == null) {
			// An unknown method name is reported with status 405, not 400.
			throw new ServiceException("Unknown HTTP method: " + methodName, 405);
		}
		return method;
	}

	/**
	 * Creates a parameter string for logging of the parameters of a request.
	 */
	public static String createParameterString(HttpServletRequest request) {
		StringBuilder message = new StringBuilder();
		@SuppressWarnings("unchecked")
		Map<String, String[]> parameterMap = request.getParameterMap();

		if (!parameterMap.isEmpty()) {
			List<String> parameters = new ArrayList<>(parameterMap.keySet());

			// Output each parameter with its values
			for (int i = 0; i < parameters.size(); i++) {
				// This yields one space-separated entry per parameter, e.g. "a=[1,2] b=[x]".
				// Parameter order follows the map's key set.
				if (i != 0) {
					message.append(' ');
				}
				message.append(parameters.get(i))
						.append("=[")
						.append(StringUtils.concat(
								parameterMap.get(parameters.get(i)), ","))
						.append("]");
			}
		}
		return message.toString();
	}

	/**
	 * Returns an HTTP reply indicating that an exception occurred during
	 * servicing an HTTP request.
	 * 
	 * @param response
	 */
	public static void sendErrorResponse(HttpServletRequest request,
			HttpServletResponse response, ServiceException e)
			throws IOException {
		int code = e.getHttpResponseCode();

		HttpResult errorResult = null;
		// create error result to show on the server
		if (code == HttpServletResponse.SC_NOT_FOUND) {
			errorResult = getHttp404ErrorPage(request);
		} else {
			errorResult = getHttpExceptionPage(request, code, e);
		}

		errorResult.commit(response);
	}

	/** Creates a default 404 not found error result. */
	static HttpResult getHttp404ErrorPage(HttpServletRequest request) {
		String requestUrl = request.getRequestURL().toString();
		String queryString = request.getQueryString();
		if (queryString != null) {
			requestUrl = requestUrl.concat("?").concat(queryString);
		}

		// Load the template
		SoyFileSet soyFileSet = SoyFileSet
				.builder()
				.add(BundleContext.getInstance().getResourceAsFile(
						"html_pages/NotFoundPage.soy")).build();
		SoyTofu compiledSoyFileset = soyFileSet.compileToTofu();

		// Render the file with the requested URL
		String errorHtmlPage = compiledSoyFileset
				.newRenderer("ts.pages.NotFoundPage.notFound")
				.setData(new SoyMapData("url", requestUrl)).render();

		return new HttpResult(HttpServletResponse.SC_NOT_FOUND, EMimeType.HTML,
				false, StringUtils.stringToBytes(errorHtmlPage));
	}

	/**
	 * Constructs an error page for the provided exception and status code.
	 */
	private static HttpResult getHttpExceptionPage(HttpServletRequest request,
			int code, ServiceException e) {
		// With a hidden stack trace, only the message goes back to the client: no request details,
		// headers or trace.
		if (e.isStackTraceHidden()) {
			// only the exception message and the error code is sent back to
			// the client
			return new HttpResult(code, EMimeType.PLAIN, false,
					StringUtils.stringToBytes(e.getMessage()),
					Collections.<String, String> emptyMap());
		}

		// otherwise the stack trace is included in the response
		StringBuilder builder = new StringBuilder();
		builder.append("Request: ")
				.append(request.getMethod())
				.append(" ")
				.append(request.getRequestURL())
				.append("?")
				.append(request.getQueryString())
				.append(StringUtils.LINE_SEPARATOR);
		builder.append("Headers:").append(StringUtils.LINE_SEPARATOR);
		for (String headerName : Collections.list(request.getHeaderNames())) {

			String headerValue = request.getHeader(headerName);
			// The Authorization and Cookie values are masked so credentials are not echoed into
			// the response body. Header names are matched regardless of case.
			if (headerName.equalsIgnoreCase("Authorization")
					|| headerName.equalsIgnoreCase("Cookie")) {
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
		String technicalErrorMessage = builder.toString();

		return new HttpResult(code, EMimeType.PLAIN, false,
				StringUtils.stringToBytes(technicalErrorMessage),
				Collections.<String, String> emptyMap());

	}

	/**
	 * Performs default handling if no user is authenticated, i.e. sends a
	 * redirect for html pages to the login page and an 403 for others.
	 */
	public static void handleUnauthenticatedUser(String originalTarget,
			HttpServletRequest request, HttpServletResponse response,
			String urlPrefix) throws UnsupportedEncodingException, IOException {
		// Only HTML page requests are redirected. All others get a plain 403 through
		// sendErrorResponse, so API clients see a status code instead of a login page.
		if (isHtmlRequest(originalTarget)) {
			String target = originalTarget;
			if (request.getQueryString() != null) {
				target += "?" + request.getQueryString();
			}
			// The target and its query string are URL-encoded together, so they travel as the
			// single target parameter of the login page.
			String redirectUrl = "login.html?target="
					+ URLEncoder.encode(target,
							FileSystemUtils.UTF8_ENCODING);
			HttpResult.createRedirect(redirectUrl, urlPrefix).commit(response);
		} else {
			ServiceException e = new ServiceException(
					"Not authenticated!",
					HttpServletResponse.SC_FORBIDDEN);
			sendErrorResponse(request, response, e);
		}
	}

	/**
	 * Determines if the target is from HTML request (ending with .html).
	 * 
	 * Excluded from this are paths that map to a project since here, the path
	 * is automatically converted to a html page and therefore should be
	 * excluded from all .html logic.
	 */
	public static boolean isHtmlRequest(String originalTarget) {
		// The "/" prefix lets targets given without a leading slash match too. "p/foo/x.html"
		// gives false, while "admin/x.html" gives true.
		return originalTarget.endsWith(".html")
				&& !StringUtils.ensureStartsWith(originalTarget, "/").contains(
						"/p/");
	}

	/**
	 * Searches for all LazyMultiPartContent with the provided parameter name.
	 */
	public static List<LazyMultiPartContent> getMultipartDataForParameterName(
			String parameter, HttpQuery query) {
		List<LazyMultiPartContent> result = new ArrayList<>();
		PairList<String, LazyMultiPartContent> parameterPairList = query
				.getMultipartData();
		// Every part with the given name is returned, in request order. No match gives an empty
		// list.
		for (int i = 0; i < parameterPairList.size(); i++) {
			String parameterName = parameterPairList.getFirst(i);
			if (parameterName.equals(parameter)) {
				result.add(parameterPairList.getSecond(i));
			}
		}
		return result;
	}

	/**
	 * Returns the first value associated with the <code>parameter</code> in the
	 * multipart data of the request or <code>null</code>, if no such data could
	 * be found.
	 */
	public static LazyMultiPartContent getFirstValueOfMultipartDataForParameter(
			String parameter, HttpQuery query) {
		PairList<String, LazyMultiPartContent> parameterPairList = query
				.getMultipartData();
		for (int i = 0; i < parameterPairList.size(); i++) {
			String parameterName = parameterPairList.getFirst(i);
			if (parameterName.equals(parameter)) {
				// Only the first of repeated parts with this name is returned.
				return parameterPairList.getSecond(i);
			}
		}
		return null;
	}

	/**
	 * Returns the first value associated with the <code>parameter</code> in the
	 * multipart data of the request as a {@link String}
	 * or <code>null</code> if no such data could be found.
	 */
	public static String getFirstValueOfMultipartDataForParameterAsString(
			String parameter, HttpQuery query) throws InternalServiceException {
		List<String> values = query.getMultiPartDataAsStrings(parameter);
		if (!values.isEmpty()) {
			return values.get(0);
		}
		return null;
	}

	/**
	 * Clean up a String message which was sent as the content of a POST request
	 * by stripping surrounding quotation marks.
	 */
	public static String cleanHTTPPostContent(String content){
		String payload = content.trim();
		// The length check stops a lone quote (length 1, which both starts and ends with a quote)
		// from being stripped. '  "abc" ' becomes abc, and only one quote is removed from each
		// end.
		if(payload.startsWith("\"") && payload.endsWith("\"") && payload.length() >= 2) {
			payload= StringUtils.stripSuffix(
							StringUtils.stripPrefix(payload, "\""), "\"");
		}
		return payload;
	}
}
