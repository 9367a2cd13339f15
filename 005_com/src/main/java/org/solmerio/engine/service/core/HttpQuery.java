package org.solmerio.engine.service.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Class representing a Http query.
 */
public class HttpQuery {

	/** Method of query */
	private final EHttpMethod method;

	/** Target of query, i.e. resource that should be returned */
	private final String target;

	/** Content of query. */
	private final String content;

	/** Content type of query content. */
	private final EMimeType contentType;

	/** Parameters of query. */
	private final Map<String, String[]> parameters;

	/** Content types that can be accepted by the client (through accept attribute) */
	private final List<EMimeType> acceptedTypes;

	/**
	 * Content that was embedded in Multi-part of query. The second value of pairs is the lazily evaluated content of
	 * the part.
	 */
	private final PairList<String, LazyMultiPartContent> multipartData;

	/** Cookies that were set. */
	private final Map<String, String> cookies;

	/** Request headers starting with "X-". */
	private final Map<String, String> xHeaders = new HashMap<>();

	/** Request "Authorization" header. */
	private final String authorizationHeader;

	/**
	 * Constructor
	 */
	public HttpQuery(EHttpMethod method, String target, String content, EMimeType contentType,
			Map<String, String[]> parameters, PairList<String, LazyMultiPartContent> multipartData,
			List<EMimeType> acceptedTypes) {
		// Cookies and the authorization header stay null; getCookieValue handles null cookies.
		this(method, target, content, contentType, parameters, multipartData, acceptedTypes, null, null);
	}

	/**
	 * Constructor
	 */
	public HttpQuery(EHttpMethod method, String target, String content, EMimeType contentType,
			Map<String, String[]> parameters, PairList<String, LazyMultiPartContent> multipartData,
			List<EMimeType> acceptedTypes, Map<String, String> cookies, String authorizationHeader) {
		this.method = method;
		this.target = target;
		this.content = content;
		this.contentType = contentType;
		// Parameters, parts and accepted types are kept by reference, not copied, so later changes
		// by the caller show up here.
		this.parameters = parameters;
		this.multipartData = multipartData;
		this.acceptedTypes = acceptedTypes;
		this.cookies = cookies;
		this.authorizationHeader = authorizationHeader;
	}

	/** Returns method of HTTP query */
	public EHttpMethod getMethod() {
		return method;
	}

	/** Returns target of query */
	public String getTarget() {
		return target;
	}

	/** Returns target of query, converted to a UniformPath object */
	public UniformPath getTargetAsUniformPath() {
		return UniformPathCompatibilityUtil.convert(target);
	}

	/** Check whether it was requested to return JSON object in response */
	public boolean isJSONQuery() {
		return getAcceptedTypes().contains(EMimeType.JSON);
	}

	/** Returns content of query */
	public String getContent() {
		return content;
	}

	/** Returns content type of query */
	public EMimeType getContentType() {
		return contentType;
	}

	/** Returns parameters of query */
	public Map<String, String[]> getParameters() {
		return parameters;
	}

	/** Checks if parameter was set to any value */
	public boolean hasParameter(String parameterName) {
		// This is true even for an empty value array, whereas requireParameter treats an empty
		// array as missing.
		return parameters.containsKey(parameterName);
	}

	/** Returns multi-part content */
	public PairList<String, LazyMultiPartContent> getMultipartData() {
		return multipartData;
	}

	/** Return multi part entries for given parameter as strings. */
	public List<String> getMultiPartDataAsStrings(String parameter) throws InternalServiceException {
		List<String> result = new ArrayList<>();
		for (LazyMultiPartContent content : getMultiPartData(parameter)) {
			result.add(content.asString());
		}
		return result;
	}

	/** Return multi part entries for given parameter. */
	public List<LazyMultiPartContent> getMultiPartData(String parameter) {
		// Parts keep their original order, and no match yields an empty list. The parameter must
		// not be null, since equals is called on it.
		return getMultipartData().stream()
				.filter(data -> parameter.equals(data.getFirst()))
				.map(data -> data.getSecond())
				.collect(Collectors.toList());
	}

	/** Retrieves cookie data. Returns null if no cookies exist or the cookie is not set, otherwise the cookie value. */
	public String getCookieValue(String name) {
		if (cookies == null) {
			return null;
		}
		return cookies.get(name);
	}

	/** Returns an array of accepted content types */
	public List<EMimeType> getAcceptedTypes() {
		return acceptedTypes;
	}

	/** Get a String-parameter from the set of query parameters. The parameter is mandatory! */
	public String getRequiredStringParameter(String name) throws BadRequestException {
		requireParameter(name);

		// requireParameter guarantees at least one value, so this is never null, though it may be
		// the empty string.
		return getStringParameter(name);
	}

	/**
	 * Get String-parameter from the set of query parameters. Returns null, if parameter has not been set. Will use
	 * only the first parameter if the parameter is set multiple times.
	 */
	public String getStringParameter(String name) {
		return getParsedParameter(name, null, Function.identity());
	}

	/**
	 * Get String-parameter from the set of query parameters. Returns specified default value, if parameter has not been
	 * set. Will use only the first parameter if the parameter is set multiple times.
	 */
	public String getStringParameter(String name, String defaultValue) {
		// The default applies only when the parameter is absent; an empty value is returned as is.
		return StringUtils.defaultIfNull(getStringParameter(name), defaultValue);
	}

	/**
	 * Get a boolean parameter from the set of query parameters. Returns false, if parameter has not been set.
	 */
	public boolean getBooleanParameter(String name) {
		// Any value other than "true" (case ignored) yields false, e.g. "1" or "yes".
		return getParsedParameter(name, false, Boolean::parseBoolean);
	}

	/**
	 * Get a boolean parameter from the set of query parameters. Returns default value, if parameter has not been set.
	 */
	public boolean getBooleanParameter(String name, boolean defaultValue) {
		return getParsedParameter(name, defaultValue, Boolean::parseBoolean);
	}

	/**
	 * Get a long parameter from the set of query parameters. Returns specified default value, if parameter has not been
	 * set.
	 */
	public long getLongParameter(String name, long defaultValue) throws BadRequestException {
		try {
			// A missing parameter returns the default. An unparsable value becomes a
			// BadRequestException.
			return getParsedParameter(name, defaultValue, Long::parseLong);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid long parameter value: " + e.getMessage());
		}
	}

	/**
	 * Get a double parameter from the set of query parameters. Returns specified default value, if parameter has not
	 * been set.
	 */
	public double getDoubleParameter(String name, double defaultValue) throws BadRequestException {
		try {
			return getParsedParameter(name, defaultValue, Double::parseDouble);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid double parameter value: " + e.getMessage());
		}
	}

	/**
	 * Gets a value from the query parameters and parses it, using a converter function. Returns specified default
	 * value, if parameter has not been set. Will use only the first parameter if the parameter is set multiple times.
	 */
	private <T> T getParsedParameter(String name, T defaultValue, Function<String, T> converterFunction) {
		// An empty value array counts as absent. Only the first value is used, e.g. a=1&a=2 yields
		// 1.
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return defaultValue;
		}
		return converterFunction.apply(values[0]);
	}

	/**
	 * Get a double list from the set of query parameters, specified as a comma separated list of double values.
	 * Returns null, if parameter has not been set.
	 */
	public List<Double> getDoubleListParameter(String name) throws ServiceException {
		return getNumberListParameter(name, Double::parseDouble);
	}

	/**
	 * Parses a list of a numeric type from the set of query parameters, specified as a comma separated list of e.g.
	 * double or integer values. Returns null, if parameter has not been set.
	 */
	private <N extends Number> List<N> getNumberListParameter(String name, Function<String, N> mapper)
			throws BadRequestException {
		// Null means absent, and an empty list means the value was "".
		List<String> stringValues = splitCommaSeparatedParameter(name);
		if (stringValues == null) {
			return null;
		}
		try {
			// Values are not trimmed, so "1, 2" fails on " 2" and becomes a BadRequestException.
			return CollectionUtils.map(stringValues, mapper);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid parameter value for " + name, e);
		}
	}

	/**
	 * Get a string list from the set of query parameters, specified as a comma separated list. <br>
	 * <br>
	 * NOTE: Values that themselves contain a comma are split as well, so please check the reliability of the use case
	 * before using this method.
	 *
	 * @return given list or null, if parameter has not been set.
	 */
	public List<String> getStringListParameter(String name) {
		return splitCommaSeparatedParameter(name);
	}

	/**
	 * Get a string list from the set of query parameters, specified as multiple parameters of the same name.
	 * 
	 * @return given list or an empty list, if parameters has not been set
	 */
	public List<String> getMultiParameterAsStringList(String name) {
		List<String> values = new ArrayList<>();

		String[] rawValues = parameters.get(name);
		if (rawValues != null) {
			// This returns a new mutable list, unlike the fixed-size list from
			// splitCommaSeparatedParameter.
			values.addAll(Arrays.asList(rawValues));
		}

		return values;
	}

	/**
	 * Splits a query parameter into a comma separated list.
	 * 
	 * @return given list or null, if parameter has not been set.
	 */
	private List<String> splitCommaSeparatedParameter(String name) {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return null;
		}
		// Only the first occurrence is split; further parameters of the same name are ignored.
		String valuesAsString = values[0];
		// an empty value yields an empty list
		if ("".equals(valuesAsString)) {
			return CollectionUtils.emptyList();
		} else {
			// split drops trailing empty strings: "a,b," gives [a, b], "a,,b" gives [a, "", b],
			// and "," gives an empty list. Arrays.asList is fixed-size, so add and remove throw.
			return Arrays.asList(valuesAsString.split(","));
		}
	}

	/** Require that a certain parameter is set */
	public void requireParameter(String name) throws BadRequestException {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			throw new BadRequestException("Missing value for parameter " + name);
		}
	}

	/**
	 * Get an integer list from the set of query parameters, specified as a comma separated list of integer values.
	 * Returns null, if parameter has not been set.
	 */
	public List<Integer> getIntegerListParameter(String name) throws ServiceException {
		return getNumberListParameter(name, Integer::parseInt);
	}

	/**
	 * Gets a int parameter from the set of query parameters. Returns specified default value, if parameter has not been
	 * set.
	 *
	 * @param name
	 *            the parameter name.
	 * @param defaultValue
	 *            the value that will be returned if the parameter has not been set
	 */
	public int getIntParameter(String name, int defaultValue) throws BadRequestException {
		String[] values = parameters.get(name);
		if (values == null || values.length == 0) {
			return defaultValue;
		}
		try {
			// Overflowing input such as "3000000000" throws NumberFormatException and is reported
			// as a bad request.
			return Integer.parseInt(values[0]);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid long parameter value for " + name + ": " + values[0]);
		}
	}

	/**
	 * Checks if the HTTP method is one of the provided ones (i.e. is supported by a service). Otherwise, a
	 * {@link MethodNotSupportedException} is thrown.
	 */
	public void checkMethod(EHttpMethod... supportedMethods) throws ServiceException {
		// With no arguments the loop never matches, so the call always throws.
		for (EHttpMethod method : supportedMethods) {
			if (method == this.method) {
				return;
			}
		}
		throw new MethodNotSupportedException(this);
	}

	/**
	 * Checks if the content type is equal to one of the provided ones.
	 * 
	 * @throws ServiceException
	 *             if the content type differs
	 */
	public void checkContentType(EMimeType... contentTypes) throws ServiceException {
		// A query without a content type is always rejected, whatever types are passed.
		if (this.contentType == null) {
			throw new ServiceException("No content type specified.",
					HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
		}
		for (EMimeType contentType : contentTypes) {
			if (this.contentType == contentType) {
				return;
			}
		}
		throw new ServiceException("Unsupported content type: " + this.contentType,
				HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
	}

	/** String helper. This may print the complete content, so use with care. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(method).append(" ").append(target).append(StringUtils.LINE_SEPARATOR);
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			builder.append(entry.getKey()).append(": ")
					.append(StringUtils.concat(entry.getValue(), ", "))
					.append(StringUtils.LINE_SEPARATOR);
		}
		builder.append("---" + StringUtils.LINE_SEPARATOR);
		// Null content is appended as the text "null".
		builder.append(content);
		return builder.toString();
	}

	/** Stores the X header. */
	public void appendXHeader(String header, String value) {
		// A repeated header name replaces the earlier value. Lookup is case-sensitive.
		xHeaders.put(header, value);
	}

	/** Returns the value of the given X-header or null. */
	public String getXHeader(String header) {
		return xHeaders.get(header);
	}

	/**
	 * Returns the value of the "Authorization" header, or {@code null} if not set.
	 */
	public String getAuthorizationHeader() {
		return authorizationHeader;
	}

}
