package org.solmerio.engine.service.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.UnsupportedMediaTypeException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A HTTP query for an {@link ISolmeRioService}
 */
public class HttpQuery {

	/** The HTTP method of the request */
	private final EHttpMethod method;

	/** The parts of the URL that address a specific service */
	private final String target;

	/**
	 * The plain HTTP query body. Can be empty, e.g. for {@link EHttpMethod#GET}
	 * requests.
	 */
	private final String content;

	/**
	 * The content type of {@link #content}. Can be <code>null</code> for
	 * {@link EHttpMethod#GET} or {@link EHttpMethod#OPTIONS}.
	 */
	private final EMimeType contentType;

	/** The service parameters specified in the URL. */
	private final Map<String, String[]> parameters;

	/**
	 * The list of MIME types the client has indicated in it's accept header.
	 * Empty list if not specified.
	 */
	private final List<EMimeType> acceptedTypes;

	/** List for all multipart data */
	private final PairList<String, LazyMultiPartContent> multipartData;

	/** A cookie map with names as keys, or null if not cookies are present. */
	private final Map<String, String> cookies;

	/** Map for storing all set X-Headers */
	private final Map<String, String> xHeaders = new HashMap<>();
	
	/** The Authorization Header, if available */
	private final String authorizationHeader;

	/**
	 * Constructor without cookie map
	 * 
	 * @see #HttpQuery(EHttpMethod, String, String, EMimeType, Map, PairList,
	 *      List, Map, String)
	 */
	public HttpQuery(EHttpMethod method, String target, String content,
			EMimeType contentType, Map<String, String[]> parameters,
			PairList<String, LazyMultiPartContent> multipartData,
			List<EMimeType> acceptedTypes) {
		// Delegates with no cookies and no authorization header, so getCookieValue returns null
		// for every name and getAuthorizationHeader returns null.
		this(method, target, content, contentType, parameters, multipartData,
				acceptedTypes, null, null);
	}

	/**
	 * Create object.
	 * 
	 * @param content
	 *            UTF-8-encoded content.
	 */
	public HttpQuery(EHttpMethod method, String target, String content,
			EMimeType contentType, Map<String, String[]> parameters,
			PairList<String, LazyMultiPartContent> multipartData,
			List<EMimeType> acceptedTypes, Map<String, String> cookies, String authorizationHeader) {
		this.method = method;
		this.target = target;

		this.content = content;
		this.contentType = contentType;
		// The parameter map is stored as given, not copied, so later changes by the caller show
		// through every parameter getter here.
		this.parameters = parameters;
		this.multipartData = multipartData;
		this.acceptedTypes = acceptedTypes;
		this.cookies = cookies;
		this.authorizationHeader = authorizationHeader;
	}

	/** Returns the http method for this request. */
	public EHttpMethod getMethod() {
		return method;
	}

	/** Gets the target for this request. */
	public String getTarget() {
		return target;
	}

	/**
	 * Gets the target for this request as uniform path. Handles compatibility
	 * issues between unix and windows paths.
	 */
	public UniformPath getTargetAsUniformPath() {
		return UniformPathCompatibilityUtil.convert(target);
	}

	/** Checks if this query uses JSON (given accepted content types). */
	public boolean isJSONQuery() {
		// Throws NullPointerException if the query was built with a null accepted-types list;
		// callers pass an empty list when no accept header was sent.
		return getAcceptedTypes().contains(EMimeType.JSON);
	}

	/** Returns the http content for this request. */
	public String getContent() {
		return content;
	}

	/**
	 * Returns the content type for the {@link #content}. This is
	 * <code>null</code> if none was specified.
	 */
	public EMimeType getContentType() {
		return contentType;
	}

	/** Returns all the parameters for this request that were passed as GET variables */
	public Map<String, String[]> getParameters() {
		return parameters;
	}
	
	/* Returns true if this request contains the specified parameter */
	public boolean hasParameter(String parameterName) {
		return parameters.containsKey(parameterName);
	}

	/**
	 * Returns all multipart objects for this request.
	 */
	public PairList<String, LazyMultiPartContent> getMultipartData() {
		return multipartData;
	}

	/** Return a multipart data item as string */
	public List<String> getMultiPartDataAsStrings(
			final String parameter) throws InternalServiceException {

		List<String> result = new ArrayList<>();
		for (LazyMultiPartContent content : getMultiPartData(parameter)) {
			result.add(content.asString());
		}

		return result;
	}
	
	/**
	 * Return the multipart data items for the given parameter.
	 * Empty if none is found, or more than one if multiple exist
	 * */
	public List<LazyMultiPartContent> getMultiPartData(
			final String parameter) {
		PairList<String, LazyMultiPartContent> contents = getMultipartData();

		// Keeps every part whose name equals the parameter, in the order the parts appear in the
		// multipart data; a null parameter throws NullPointerException.
		List<LazyMultiPartContent> result = contents.stream().filter(data -> parameter.equals(data.getFirst())).map(ImmutablePair<String, LazyMultiPartContent>::getSecond).collect(Collectors.toList());

		return result;
	}

	/** Returns the cookie value for given key or null if value is not present. */
	public String getCookieValue(String name) {
		// The short constructor stores null cookies, so this check keeps the lookup from failing.
		if (cookies == null) {
			return null;
		}
		return cookies.get(name);
	}

	/** Returns list of ordered accepted mime types. */
	public List<EMimeType> getAcceptedTypes() {
		return acceptedTypes;
	}

	/** Returns a required parameter. */
	public String getRequiredStringParameter(String name)
			throws BadRequestException {
		requireParameter(name);
		// Runs only after requireParameter succeeds, so the result is the first value and never
		// null from absence; an empty value "" is returned as is.
		return getStringParameter(name);
	}

	/**
	 * Returns the first value of the given parameter or null if no value is
	 * present.
	 */
	public String getStringParameter(String name) {
		// Function.identity() returns the first raw value unchanged, and null is the default when
		// the name is missing or has no values.
		return getParsedParameter(name, null, Function.identity());
	}

	/**
	 * Returns the first value of the given parameter or the default value if no
	 * value is present.
	 */
	public String getStringParameter(String name, String defaultValue) {
		// Only an absent value falls back to the default; an empty string "" is kept.
		return StringUtils.defaultIfNull(getStringParameter(name), defaultValue);
	}

	/** Returns the first value of the given boolean parameter. */
	public boolean getBooleanParameter(String name) {
		// this works for empty values ?param, ?param=, or none at all
		return getParsedParameter(name, false, Boolean::parseBoolean);
	}

	/** Returns the first value of the given boolean parameter. */
	public boolean getBooleanParameter(String name, boolean defaultValue) {
		// Boolean.parseBoolean never throws: only "true" in any case yields true, so "yes" or "1"
		// give false and do not fall back to the default.
		return getParsedParameter(name, defaultValue, Boolean::parseBoolean);
	}

	/** Returns the first value of the given long parameter. */
	public long getLongParameter(String name, long defaultValue)
			throws BadRequestException {
		try {
			// Only the first value is parsed; "?n=5&n=x" gives 5, while "?n=" gives
			// NumberFormatException and becomes BadRequestException.
			return getParsedParameter(name, defaultValue, Long::parseLong);
		} catch (NumberFormatException e) {
			throw new BadRequestException(
					"Invalid long parameter value: " + e.getMessage());
		}
	}

	/** Returns the first value of the given double parameter. */
	public double getDoubleParameter(String name, double defaultValue)
			throws BadRequestException {
		try {
			return getParsedParameter(name, defaultValue, Double::parseDouble);
		} catch (NumberFormatException e) {
			throw new BadRequestException(
					"Invalid double parameter value: " + e.getMessage());
		}
	}

	/**
	 * Returns the first value of the given parameter, parsed by the given
	 * function, returning the default value if no value is present. Throws an
	 * exception when the value can not be parsed by parser.
	 */
	private <T> T getParsedParameter(String name, T defaultValue,
			Function<String, T> converterFunction) {
		// Missing name and an empty value array both yield the default, so the converter never
		// sees a null.
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return defaultValue;
		}

		// Parse failures from the converter are not caught here; each public caller decides
		// whether they become a BadRequestException.
		return converterFunction.apply(values[0]);
	}

	/** Returns a list of doubles given by a comma separated list. */
	public List<Double> getDoubleListParameter(String name)
			throws ServiceException {
		return getNumberListParameter(name, Double::parseDouble);
	}

	/**
	 * Returns a list of Numbers given by a comma separated list, applying
	 * parser to each of such a "row".
	 */
	private <N extends Number> List<N> getNumberListParameter(String name,
			Function<String, N> mapper) throws BadRequestException {
		List<String> stringValues = splitCommaSeparatedParameter(name);
		// Passes the null for an absent parameter on unchanged, so callers must tell "absent"
		// (null) from "empty" (empty list).
		if (stringValues == null) {
			return null;
		}
		try {
			// One bad element fails the whole list: "1,x,3" throws BadRequestException, not a
			// partial result.
			return CollectionUtils.map(stringValues, mapper);
		} catch (NumberFormatException e) {
			throw new BadRequestException(
					"Invalid parameter value for " + name, e);
		}
	}

	/** Returns a list of strings given by a comma separated list. */
	public List<String> getStringListParameter(String name) {
		return splitCommaSeparatedParameter(name);
	}

	/**
	 * Returns the values passed for the given parameter name as a string list.
	 */
	public List<String> getMultiParameterAsStringList(String name) {
		List<String> values = new ArrayList<>();
		String[] rawValues = parameters.get(name);
		if (rawValues != null) {
			// Unlike the comma-split getters, this keeps all values of a repeated parameter and
			// returns an empty list rather than null when absent.
			values.addAll(Arrays.asList(rawValues));
		}
		return values;
	}

	/**
	 * Splits the first value of the given parameter by comma and returns the
	 * parts as a list, or <code>null</code> if no value exists. An empty value
	 * yields an empty list.
	 */
	private List<String> splitCommaSeparatedParameter(String name) {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return null;
		}
		String valuesAsString = values[0];
		// Without this check "".split(",") would return [""] and the number parsers would fail on
		// the empty element.
		if ("".equals(valuesAsString)) {
			return CollectionUtils.emptyList();
		}
		// String.split drops trailing empty strings, so "a,b," gives [a, b] but ",a" gives ["",
		// a]; no trimming is done, so "1, 2" fails to parse as numbers.
		return Arrays.asList(valuesAsString.split(","));
	}

	/** Throws an exception is the parameter is not set. */
	public void requireParameter(String name) throws BadRequestException {
		String[] values = parameters.get(name);
		// A key present with an empty value array counts as missing, matching the default rules of
		// the getters.
		if (values != null && values.length != 0) {
			return;
		}
		throw new BadRequestException("Missing value for parameter " + name);
	}

	/** Returns a list of integers given by a comma separated list. */
	public List<Integer> getIntegerListParameter(String name)
			throws ServiceException {
		return getNumberListParameter(name, Integer::parseInt);
	}

	/** Returns the first value of the given integer parameter. */
	public int getIntParameter(String name, int defaultValue)
			throws BadRequestException {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return defaultValue;
		}

		try {
			// Out-of-range values such as "3000000000" throw NumberFormatException and are
			// reported as a bad request.
			return Integer.parseInt(values[0]);
		} catch (NumberFormatException e) {
			throw new BadRequestException(
					"Invalid long parameter value for " + name + ": "
							+ values[0]);
		}
	}

	/** Helper to check an HTTP method. */
	public void checkMethod(EHttpMethod... supportedMethods)
			throws ServiceException {
		// Enum constants are compared by identity; an empty argument list always throws
		// MethodNotSupportedException.
		for (EHttpMethod method : supportedMethods) {
			if (method == this.method) {
				return;
			}
		}
		throw new MethodNotSupportedException(this);
	}

	/** Helper to check against the content type. */
	public void checkContentType(EMimeType... contentTypes)
			throws ServiceException {
		// A missing content type is rejected before the loop, so null can never match one of the
		// allowed types.
		if (this.contentType == null) {
			throw new UnsupportedMediaTypeException("No content type specified.");
		}
		for (EMimeType contentType : contentTypes) {
			if (this.contentType == contentType) {
				return;
			}
		}
		throw new UnsupportedMediaTypeException(
				"Unsupported content type: " + this.contentType);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(method).append(" ").append(target)
				.append(StringUtils.LINE_SEPARATOR);
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			builder.append(entry.getKey()).append(": ")
					.append(StringUtils.concat(entry.getValue(), ", "))
					.append(StringUtils.LINE_SEPARATOR);
		}
		builder.append("---" + StringUtils.LINE_SEPARATOR);
		// A null content appends the text "null".
		builder.append(content);
		return builder.toString();
	}
	
	/** Append a X-Header */
	public void appendXHeader(String header, String value) {
		// A later call with the same header name replaces the earlier value.
		xHeaders.put(header, value);
	}
	
	/** Returns a X-Header with given name */
	public String getXHeader(String header) {
		return xHeaders.get(header);
	}
	
	/** Returns the Authorization Header if it's set, null otherwise */
	public String getAuthorizationHeader() {
		return authorizationHeader;
	}
}
