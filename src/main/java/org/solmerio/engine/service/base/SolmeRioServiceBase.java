package org.solmerio.engine.service.base;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.NullableFieldValidator;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A base for services, providing serialization utilities and other commonly
 * used methods.
 */
public abstract class SolmeRioServiceBase extends ApiBase implements ISolmeRioService {

	/**
	 * A useful string to return from HttpResults to signal success of an
	 * operation.
	 */
	public static final String SUCCESS_STRING = "success";

	/**
	 * A useful string to return from HttpResults to signal overall failure of
	 * an operation. The exact reason for the failure is not provided, if
	 * possible errors should be reported back to users by returning
	 * {@link BadRequestException} or other error codes and detailed messages
	 * instead.
	 */
	private static final String FAILURE_STRING = "failure";

	/** The default parameter name for specifying a timestamp. */
	public static final String TIMESTAMP_PARAMETER_NAME = "t";

	/** The description for the {@value #TIMESTAMP_PARAMETER_NAME} parameter. */
	public static final String TIMESTAMP_PARAMETER_DESCRIPTION = "This parameter can be used to pass a timestamp "
			+ "giving the time (in milliseconds since 1970) "
			+ "for which the data should be provided. "
			+ "This can optionally be prefixed by the name of the branch, followed by a colon.";

	/** Create result with string "success" and plain mime-type. */
	public static HttpResult createSuccessResult() {
		return new HttpResult(EMimeType.PLAIN, SUCCESS_STRING);
	}

	/** Create result with string "failure" and plain mime-type. */
	public static HttpResult createFailureResult() {
		return new HttpResult(EMimeType.PLAIN, FAILURE_STRING);
	}

	/**
	 * Return an HttpResult with plain content type containing a detailed error
	 * message
	 */
	public static HttpResult createDetailedHttpResult(int status, String message) {
		return new HttpResult(status, EMimeType.PLAIN, false, StringUtils.stringToBytes(message));
	}

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioServiceInfo info) {
		this.info = info;
	}

	/**
	 * Serializes an object to an HTTPResult. If the query accepts JSON the JSON
	 * format is preferred. Otherwise XML is used. If the passed object is
	 * already an HTTPResult it is returned instead (though this is logged as a
	 * warning as it was probably not intended).
	 */
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		// Returning the result unchanged avoids serializing an HttpResult as if it were payload
		// data.
		if (object instanceof HttpResult) {
			getLogger().warn("HttpResult should not be passed to serializeObjectToHttp!");
			return (HttpResult) object;
		}

		// A null query is allowed and falls through to XML, which makes XML the default format.
		if (query != null && query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(object));
		}

		return new HttpResult(EMimeType.XML, XmlSerializationUtils.serializeToXML(object));
	}

	/**
	 * Create a plain text http result with the given headers.
	 */
	protected static HttpResult createTextResult(String text, Map<String, String> resultHeaders) {
		return new HttpResult(EMimeType.PLAIN, text, resultHeaders);
	}

	/**
	 * Create a plain text http result without additional headers.
	 */
	@SuppressWarnings("unchecked")
	protected static HttpResult createTextResult(String text) {
		return createTextResult(text, Collections.EMPTY_MAP);
	}

	/** Parse as object from an HTTP query (supports JSON and XML) */
	@SuppressWarnings("unchecked")
	protected static <T> T parseObjectFromHttp(HttpQuery query, Class<T> expectedClass) throws ServiceException {

		// The content type is restricted to JSON or XML before the branch, so anything that is not
		// JSON here is treated as XML.
		query.checkContentType(EMimeType.JSON, EMimeType.XML);

		if (query.getContentType() == EMimeType.JSON) {
			try {
				// The cast is unchecked. It relies on the deserializer honouring expectedClass.
				return JsonUtils.deserializeFromJson(query.getContent(), expectedClass);
			} catch (SolmeRioException e) {
				throw new BadRequestException("Could not parse submitted JSON.", e);
			}
		}

		try {
			return XmlSerializationUtils.deserializeFromXML(query.getContent(), expectedClass);
		} catch (IOException e) {
			throw new BadRequestException("Could not parse submitted XML.", e);
		}
	}

	/**
	 * Parse as object from an HTTP query (supports JSON and XML) and ensure no
	 * fields of the passed object are <code>null</code>. Can be used to
	 * restrict usage of enum fields to only non-null values.
	 */
	@SuppressWarnings("unchecked")
	protected static <T> T parseObjectFromHttpWithNullCheck(HttpQuery query,
			Class<T> expectedClass) throws ServiceException {
		// Parsing happens first so that malformed content is reported as a parse error before any
		// null-field check.
		T result = SolmeRioServiceBase.parseObjectFromHttp(query, expectedClass);
		try {
			// The raw content is passed along, presumably so the validator can tell absent fields
			// apart from explicit ones. Validator failures are turned into bad requests using its
			// message.
			return NullableFieldValidator.ensureAllFieldsNonNull(result, query.getContent());
		} catch (SolmeRioException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the corresponding {@link HistoryAccessOption} based on the query
	 * parameters.
	 * 
	 * If the query does not contain the timestamp parameter, the history
	 * loaded will only be that of the default branch.
	 */
	protected HistoryAccessOption determineHistoryOption(HttpQuery query) throws BadRequestException,
			StorageException {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey(TIMESTAMP_PARAMETER_NAME)) {
			// Only the first value of a repeated timestamp parameter is used.
			return IndexUtils.createReadHistoryAccessOption(parseCommit(parameters.get(TIMESTAMP_PARAMETER_NAME)[0]));
		}
		return readDefaultBranchHead();
	}

	/**
	 * Returns the branch name based on the query parameters.
	 * 
	 * If the query does not contain the timestamp parameter, the name of the
	 * default branch will be returned.
	 */
	protected String getBranchName(HttpQuery query) throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey(TIMESTAMP_PARAMETER_NAME)) {
			// This parses the timestamp the same way as determineHistoryOption, so both methods
			// agree on the branch for a given query.
			return parseCommit(parameters.get(TIMESTAMP_PARAMETER_NAME)[0]).getBranchName();
		}
		return getDefaultBranchName();
	}

	/**
	 * Parse a list of enum elements from the given request parameter.
	 *
	 * @param clazz
	 *            the enum class.
	 * @param parameterName
	 *            the parameter name.
	 * @param printableName
	 *            a descriptive name for the enum used in descriptive/error
	 *            messages.
	 * @param allowEmpty
	 *            Indicates whether an empty list is valid or not. Returns the
	 *            (optional) parsed values from the requests parameter. These
	 *            are parsed in a case-insensitive manner. Trims whitespace at
	 *            the start or end since easier on caller side in case of "user
	 *            input".
	 */
	protected static <T extends Enum<T>> Set<T> parseEnumList(Class<T> clazz, String parameterName,
			String printableName, boolean allowEmpty, HttpQuery query) throws BadRequestException {

		// This rejects a missing parameter outright when empty input is not allowed.
		if (!allowEmpty) {
			query.requireParameter(parameterName);
		}

		Set<T> result = EnumSet.noneOf(clazz);

		String value = query.getStringParameter(parameterName);
		// A present but empty value yields an empty set even when allowEmpty is false, because the
		// final emptiness check is never reached.
		if (StringUtils.isEmpty(value)) {
			return result;
		}

		// For example, " high , LOW" parses to two constants. An empty segment such as "a,,b" has
		// no matching constant and fails. Duplicates collapse in the EnumSet.
		for (String part : value.split(",")) {
			T t = EnumUtils.valueOfIgnoreCase(clazz, part.trim());
			if (t == null) {
				throw new BadRequestException("Unknown " + printableName + ": "
						+ part);
			}
			result.add(t);
		}

		// This triggers only if the split produced no parts at all, for example an input made only
		// of commas.
		if (result.isEmpty() && !allowEmpty) {
			throw new BadRequestException("No " + printableName + " provided!");
		}

		return result;
	}

	/**
	 * If query is interactive, i.e. accepted mime types contain HTML, redirect
	 * to the provided location. If query is assumed not to be interactive e.g
	 * an ajax query return simple success string instead.
	 */
	protected HttpResult redirectIfInteractive(HttpQuery query, String location) {
		// Only clients that accept HTML are treated as interactive. Other clients get the plain
		// success string instead of a redirect.
		if (query.getAcceptedTypes().contains(EMimeType.HTML)) {
			return HttpResult.createRedirect(location, getServiceInfo());
		}
		return createSuccessResult();
	}

	/**
	 * A checkbox is set if the value is set to <code>on</code> (e.g. from a
	 * client-side UI) or the value is of type <code>true</code>.
	 */
	protected static boolean isCheckboxParameterSet(HttpQuery query, String parameter) {
		// This accepts the HTML form value "on" as well as a regular boolean value.
		return "on".equals(query.getStringParameter(parameter)) || query.getBooleanParameter(parameter);
	}

}
