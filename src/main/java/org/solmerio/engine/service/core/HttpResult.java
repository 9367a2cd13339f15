package org.solmerio.engine.service.core;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A HTTP result from an {@link ISolmeRioService}.
 */
public class HttpResult {

	/** The mime type of the payload. */
	protected final EMimeType mimeType;

	/**
	 * Flag, if this is a binary or character file.
	 */
	protected final boolean binary;

	/**
	 * The HTTP status code of the result; by default, this is set to 200 (OK).
	 */
	protected final int statusCode;

	/** The data to send as payload. This will not be modified. */
	protected final byte[] payload;

	/**
	 * Map with custom headers. This should not be modified externally,
	 * therefore, it is UnmodifiableMap.
	 */
	private final UnmodifiableMap<String, String> customHeaders;

	/** Payload size in bytes above which copying the payload logs a warning. */
	private static final int PAYLOAD_COPY_SIZE_WARNING_THRESHOLD = 100 * 1024 * 1024;

	/** The logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public HttpResult(int statusCode, EMimeType mimeType, boolean binary,
			byte[] payload, Map<String, String> customHeaders) {
		this.statusCode = statusCode;
		this.mimeType = mimeType;
		this.binary = binary;
		// A null payload becomes an empty array, so getPayload, hashing and equals never see null.
		if (payload == null) {
			payload = new byte[0];
		}
		// The defensive copy keeps the payload unchanged even if the caller later writes to its
		// array; large payloads pay for this copy, hence the warning below.
		this.payload = Arrays.copyOf(payload, payload.length);
		// The threshold is 100 * 1024 * 1024 = 104857600 bytes.
		if (payload.length > PAYLOAD_COPY_SIZE_WARNING_THRESHOLD) {
			LOGGER.warn("Performance warning: Had to copy more than " + 100
					+ "mb for payload of HttpResult. If possible, use a BufferedHttpResult instead.");
		}
		// Copying before wrapping means later changes to the caller's map do not affect this
		// result; a null map throws NullPointerException.
		this.customHeaders = CollectionUtils
				.asUnmodifiable(new HashMap<String, String>(customHeaders));
	}

	/**
	 * Constructor without custom headers.
	 */
	public HttpResult(int statusCode, EMimeType mimeType, boolean binary,
			byte[] payload) {
		this(statusCode, mimeType, binary, payload, Collections.emptyMap());
	}

	/**
	 * Constructor setting the status code to 200 (OK).
	 */
	public HttpResult(EMimeType mimeType, boolean binary, byte[] payload,
			Map<String, String> customHeaders) {
		this(200, mimeType, binary, payload, customHeaders);
	}

	/**
	 * Constructor setting the status code to 200 (OK) and using no custom
	 * headers.
	 */
	public HttpResult(EMimeType mimeType, boolean binary, byte[] payload) {
		this(200, mimeType, binary, payload, Collections.emptyMap());
	}

	/**
	 * Constructor without custom headers, also sets the OK status code.
	 */
	public HttpResult(EMimeType mimeType, byte[] payload) {
		// HTML and attachment (PDF, etc.) is assumed to be binary
		this(mimeType, true, payload, Collections.emptyMap());
	}

	/**
	 * Constructor without custom headers, also sets the OK status code. The
	 * given string is UTF8 encoded.
	 */
	public HttpResult(EMimeType mimeType, String payload) {
		// HTML is assumed to be text
		this(mimeType, false, StringUtils.stringToBytes(payload), Collections.emptyMap());
	}

	/**
	 * Constructor with custom headers, also sets the OK status code. The
	 * given string is UTF8 encoded.
	 */
	public HttpResult(EMimeType mimeType, String payload,
			Map<String, String> headers) {
		// HTML is assumed to be text
		this(mimeType, false, StringUtils.stringToBytes(payload), headers);
	}

	/** Creates a plain copy of the given instance. */
	public HttpResult(HttpResult other) {
		// The payload is copied again by the main constructor, so copies never share their array.
		this(other.statusCode, other.mimeType, other.binary, other.payload,
				other.customHeaders);
	}

	/**
	 * Creates a new result with the same values as this one, but the given
	 * status code.
	 */
	public HttpResult createWithStatusCode(int statusCode) {
		return new HttpResult(statusCode, getMimeType(), isBinary(),
				getPayload(), getCustomHeadersAsCopy());
	}

	/**
	 * Returns the HTTP status code
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/** Returns a copy of the custom headers. */
	public Map<String, String> getCustomHeadersAsCopy() {
		return new HashMap<String, String>(customHeaders);
	}

	/**
	 * Attempts to interpret the payload as text (using UTF-8).
	 */
	public String getTextContent() {
		return StringUtils.bytesToString(payload);
	}

	/**
	 * Converts this result to a jax RS {@link Response} instance
	 */
	public Response convertToResponse() {
		Response.ResponseBuilder responseBuilder = Response.status(statusCode);
		// set up the content type
		responseBuilder.type(getContentType()).entity(getEntity());

		// set the custom headers
		for (Map.Entry<String, String> headerAndValue : customHeaders.entrySet()) {
			responseBuilder.header(headerAndValue.getKey(),
					headerAndValue.getValue());
		}

		return responseBuilder.build();
	}

	/** Returns the payload. */
	public byte[] getPayload() {
		return payload;
	}

	/** Returns the MimeType. */
	public EMimeType getMimeType() {
		return mimeType;
	}

	/** Returns if this is a binary output. */
	public boolean isBinary() {
		return binary;
	}

	/** Returns the content type string for the mime type. */
	private String getContentType() {
		String contentType = mimeType.getType();
		if (!binary) {
			// Text results carry an explicit UTF-8 charset, matching how the String constructors
			// encode their payload.
			contentType += "; charset=" + FileSystemUtils.UTF8_ENCODING;
		}
		return contentType;
	}

	/**
	 * Returns the entity to pass into the response builder
	 */
	protected Object getEntity() {
		return payload;
	}

	/**
	 * Calculates a hash over mime type, binary flag, status code, payload and
	 * custom headers. This allows a simple and fast string comparison without
	 * rendering the result.
	 */
	public String calculateContentHash() {
		return calculateHash(this, payload);
	}

	/**
	 * Calculates a hash from the given result and payload bytes.
	 */
	/* package */static String calculateHash(HttpResult result, byte[] payload) {
		MessageDigest md5 = Digester.getMD5();
		// The enum ordinal is part of the hash, so reordering the EMimeType constants changes
		// every stored hash.
		md5.update((byte) result.mimeType.ordinal());
		// also take binary flag and status code into account
		if (result.binary) {
			md5.update((byte) 0);
		} else {
			md5.update((byte) 1);
		}
		// The status code goes in as decimal text, e.g. 200 becomes the bytes "200".
		md5.update(Integer.toString(result.statusCode).getBytes());

		md5.update(payload);
		// The header map's toString order decides the hash, so equal maps with different iteration
		// order could give different hashes.
		md5.update(result.customHeaders.toString().getBytes());
		return StringUtils.encodeAsHex(md5.digest());
	}

	/**
	 * Returns a header that instructs the browser to download the data instead
	 * of displaying it. This does not use the provided name for the attachment.
	 */
	public static Map<String, String> getFileDownloadHeader() {
		return getUnsafeFileDownloadHeader(null);
	}

	/**
	 * Returns a header that instructs the browser to download the data instead
	 * of displaying it using the provided filename, without escaping it. This
	 * usually means that the file extension is taken from this filename.
	 */
	public static Map<String, String> getUnsafeFileDownloadHeader(
			String fileName) {
		HashMap<String, String> customHeaders = new HashMap<>();
		String contentValue = "attachment";
		if (fileName != null) {
			// The file name is inserted without escaping; a quote in it would end the filename
			// value early.
			contentValue += "; filename=\"" + fileName + "\"";
		}
		customHeaders.put("content-disposition", contentValue);
		return customHeaders;
	}

	/**
	 * Returns a header that instructs the browser to download the data instead
	 * of displaying it using the provided filename and extension.
	 */
	public static Map<String, String> getFileDownloadHeader(String fileName,
			String extension) {
		// Only the base name is made safe; the extension is appended unchanged.
		fileName = FileSystemUtils.toSafeFilename(fileName);
		return getUnsafeFileDownloadHeader(fileName + "." + extension);
	}

	/**
	 * Creates a redirect to the given location by calling
	 * {@link #createRedirect(String, String)}.
	 */
	public static HttpResult createRedirect(String location,
			ISolmeRioServiceInfo serviceInfo) {
		return createRedirect(location,
				serviceInfo.getServerConfiguration().getUrlPrefix());
	}

	/**
	 * Create a redirect to the given location. The location should be specified
	 * without the UrlPrefix. Both the location and the urlPrefix can optionally
	 * be prefixed by a '/'.
	 */
	public static HttpResult createRedirect(String location,
			String urlPrefix) {
		String redirectLocation = getRedirectLocation(location, urlPrefix);

		Map<String, String> customHeaders = new HashMap<>();
		customHeaders.put("Location", redirectLocation);

		// 303 'see other'
		return new HttpResult(303,
				EMimeType.PLAIN, false, StringUtils.stringToBytes(""),
				customHeaders);
	}

	/** Creates the redirect location from the given parts. */
	private static String getRedirectLocation(String location, String urlPrefix) {

		// make sure a single slash is between the urlPrefix and the location
		urlPrefix = StringUtils.stripSuffix(StringUtils.stripPrefix(urlPrefix, "/"), "/");
		if (!StringUtils.isEmpty(urlPrefix)) {
			urlPrefix += "/";
		}

		// Example: prefix "/app/" and location "/x" give "/app/x"; an empty prefix gives "/x".
		return "/" + urlPrefix + StringUtils.stripPrefix(location, "/");
	}

	/** Checks if the result has a certain custom header */
	public boolean hasCustomHeader(String headerName) {
		return customHeaders.containsKey(headerName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		HttpResult that = (HttpResult) o;
		return binary == that.binary &&
				statusCode == that.statusCode &&
				mimeType == that.mimeType &&
				Arrays.equals(payload, that.payload) &&
				Objects.equals(customHeaders, that.customHeaders);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		int result = Objects.hash(mimeType, binary, statusCode, customHeaders);
		// Arrays.hashCode hashes the payload contents, matching the Arrays.equals used in equals.
		result = 31 * result + Arrays.hashCode(payload);
		return result;
	}
}
