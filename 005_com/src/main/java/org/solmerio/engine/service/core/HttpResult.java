package org.solmerio.engine.service.core;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Wrapper class for Http result. */
public class HttpResult {

	/** Mime type of result */
	protected final EMimeType mimeType;

	/** Determine if result is binary or text data */
	protected final boolean binary;

	/** HTTP status code */
	protected final int statusCode;

	/** Payload */
	protected final byte[] payload;

	/** Custom HTTP headers for this result. They will be set after all default headers. */
	private final UnmodifiableMap<String, String> customHeaders;

	/** See {@link #HttpResult(int, EMimeType, boolean, byte[], Map)}. */
	private static final int PAYLOAD_COPY_SIZE_WARNING_THRESHOLD = 1024 * 1024 * 100;

	/** Logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Create result with given status and default headers. */
	public HttpResult(int statusCode, EMimeType mimeType, boolean binary, byte[] payload) {
		this(statusCode, mimeType, binary, payload, Collections.emptyMap());
	}

	/**
	 * Create result with given status and custom headers. WARNING: Use custom headers only when necessary. If possible
	 * use constructor without headers, or specify headers everywhere you use this result type, so you have a small risk
	 * of forgetting content headers.
	 */
	public HttpResult(int statusCode, EMimeType mimeType, boolean binary, byte[] payload, Map<String, String> customHeaders) {
		this.statusCode = statusCode;
		this.mimeType = mimeType;
		this.binary = binary;

		if (payload == null) {
			payload = new byte[0];
		}

		// Create copy of payload so changes to the array don't influence the result
		this.payload = Arrays.copyOf(payload, payload.length);

		// The threshold is 100 * 1024 * 1024 = 104,857,600 bytes. The warning is logged after the
		// copy has already been made.
		if (payload.length > PAYLOAD_COPY_SIZE_WARNING_THRESHOLD) {
			LOGGER.warn("Performance warning: Had to copy more than 100mb for payload of HttpResult. If possible, use a BufferedHttpResult instead.");
		}
		// copy into new HashMap to avoid modification of the collection
		this.customHeaders = CollectionUtils.asUnmodifiable(new HashMap<>(customHeaders));
	}

	/** Create HTTP result */
	public HttpResult(EMimeType mimeType, boolean binary, byte[] payload) {
		this(HttpServletResponse.SC_OK, mimeType, binary, payload, Collections.emptyMap());
	}

	/**
	 * Create result with custom headers. WARNING: Use custom headers only when necessary. If possible use constructor
	 * without headers, or specify headers everywhere you use this result type, so you have a small risk of forgetting
	 * content headers.
	 */
	public HttpResult(EMimeType mimeType, boolean binary, byte[] payload, Map<String, String> customHeaders) {
		this(HttpServletResponse.SC_OK, mimeType, binary, payload, customHeaders);
	}

	/**
	 * Constructor for binary data with status OK (200).
	 */
	public HttpResult(EMimeType mimeType, byte[] payload) {
		this(mimeType, true, payload, Collections.emptyMap());
	}

	/**
	 * Constructor for text data with status OK (200).
	 */
	public HttpResult(EMimeType mimeType, String payload) {
		this(mimeType, false, StringUtils.stringToBytes(payload), Collections.emptyMap());
	}

	/** Create text result with OK status and custom headers. See warning in other constructor about headers. */
	public HttpResult(EMimeType mimeType, String payload, Map<String, String> headers) {
		this(mimeType, false, StringUtils.stringToBytes(payload), headers);
	}

	/** Copy constructor. */
	public HttpResult(HttpResult other) {
		// The payload and the headers are copied again, so the two instances share no arrays or
		// maps.
		this(other.statusCode, other.mimeType, other.binary, other.payload, other.customHeaders);
	}

	/** Returns a new instance with the same values, but different status code. */
	public HttpResult createWithStatusCode(int statusCode) {
		// Each call allocates a full copy of the payload through the constructor.
		return new HttpResult(statusCode, getMimeType(), isBinary(), getPayload(), getCustomHeadersAsCopy());
	}

	/** Get status code */
	public int getStatusCode() {
		return statusCode;
	}

	/** Returns a copy of the map that represents the custom http headers. */
	public Map<String, String> getCustomHeadersAsCopy() {
		// We explicitly want a copy.
		return new HashMap<>(customHeaders);
	}

	/** Helper to get text content. The backing data must be text. */
	public String getTextContent() {
		return StringUtils.bytesToString(payload);
	}

	/**
	 * Push the content of this result to a {@link HttpServletResponse} object. Note that this will commit the response.
	 * All settings in the response must not be changed after this method is called.
	 */
	public void commit(HttpServletResponse response) throws IOException {
		commitInternal(response, payload.length);
	}

	/** Returns payload of result. */
	public byte[] getPayload() {
		// This returns the internal array, not a copy. Writing to it changes this result, its
		// equality and its hash.
		return payload;
	}

	/** Returns MIME type of result */
	public EMimeType getMimeType() {
		return mimeType;
	}

	/** Returns true if result is binary */
	public boolean isBinary() {
		return binary;
	}

	/** Internal implementation for committing response. */
	protected void commitInternal(HttpServletResponse response, long payloadLength) throws IOException {
		response.setStatus(statusCode);

		String contentType = this.mimeType.getType();
		if (!this.binary) {
			// Text results always declare UTF-8; binary results send only the bare MIME type.
			contentType += "; charset=" + FileSystemUtils.UTF8_ENCODING;
		}

		response.setContentType(contentType);
		// This is the array length here, and the file length for BufferedHttpResult.
		response.setContentLengthLong(payloadLength);

		// Add custom headers here matching mime type. Otherwise, we may suffer from subtle bugs if somebody later
		// overwrites method "commit" in a subtype and forgets/neglects to set the headers.
		for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
			// addHeader adds a value even if a header of that name is already on the response.
			response.addHeader(entry.getKey(), entry.getValue());
		}

		ServletOutputStream outputStream = response.getOutputStream();
		writeToOutputStream(response, payloadLength, outputStream);
	}

	/**
	 * Actually writes the data to the given output stream. Can be overridden to stream an actual file without loading
	 * it completely into memory.
	 * 
	 * @param response
	 *            used for flushing the response from within this method.
	 * @param payloadLength
	 *            there's either a copy in memory or a file of given size.
	 * @param outputStream
	 *            to write to.
	 */
	protected void writeToOutputStream(HttpServletResponse response, long payloadLength, ServletOutputStream outputStream)
			throws IOException {
		// An empty payload writes nothing, but the stream is still closed and the buffer flushed.
		if (payloadLength > 0) {
			outputStream.write(payload);
		}

		outputStream.close();

		response.flushBuffer();
	}

	/**
	 * Helper method to calculate a content hash for a HTTP result. Subclasses may override this.
	 */
	public String calculateContentHash() {
		return calculateHash(this, payload);
	}

	/**
	 * Internal helper that allows to conveniently calculate the hash of a HTTP result but also allows to provide a
	 * different payload.
	 */
	protected static String calculateHash(HttpResult result, byte[] payload) {
		MessageDigest md5 = Digester.getMD5();
		// The constant's position in EMimeType enters the hash, so reordering those constants
		// changes every hash. Positions above 255 wrap when cast to byte.
		md5.update((byte) result.mimeType.ordinal());
		if (result.binary) {
			md5.update((byte) 0);
		} else {
			md5.update((byte) 1);
		}

		// The status goes in as decimal digits, e.g. "200".
		md5.update(Integer.toString(result.statusCode).getBytes());

		md5.update(payload);
		// Headers enter the hash through the map's string form, so any header change alters the
		// hash.
		md5.update(result.customHeaders.toString().getBytes());

		byte[] digest = md5.digest();
		// MD5 yields 16 bytes, hex-encoded to 32 characters.
		return StringUtils.encodeAsHex(digest);
	}

	/** Returns header file download (content disposition) for this result. */
	public static Map<String, String> getFileDownloadHeader() {
		return getUnsafeFileDownloadHeader(null);
	}

	/**
	 * Creates a download header with a fixed filename.
	 *
	 * @param filename
	 *            MUST have a file safe filename, e.g., by using
	 *            {@link FileSystemUtils#isSafeFilename(String)} before calling this.
	 */
	public static Map<String, String> getUnsafeFileDownloadHeader(String filename) {
		Map<String, String> customHeaders = new HashMap<>();

		String contentValue = "attachment";
		if (filename != null) {
			contentValue += "; filename=\"" + filename + "\"";
		}
		customHeaders.put("content-disposition", contentValue);

		return customHeaders;
	}

	/**
	 * Creates a result that causes the browser to download the file with a filename based on the supplied one. See
	 * {@link FileSystemUtils#toSafeFilename(String)} how the filename is processed.
	 * 
	 * @param filename
	 *            should not contain the file extension.
	 * @param extension
	 *            file extension, should NOT contain the dot.
	 */
	public static Map<String, String> getFileDownloadHeader(String filename, String extension) {
		// Only the name is passed through toSafeFilename. The extension is appended unchanged
		// after the dot.
		filename = FileSystemUtils.toSafeFilename(filename);
		return getUnsafeFileDownloadHeader(filename + "." + extension);
	}

	/** See {@link #createRedirect(String, String)}. URL mapping is retrieved from {@link ISolmeRioServiceInfo}. */
	public static HttpResult createRedirect(String location, ISolmeRioServiceInfo serviceInfo) {
		return createRedirect(location, serviceInfo.getServerConfiguration().getUrlPrefix());
	}

	/**
	 * Creates a HTTP 303 (See Other) result with redirection to a given location. The result body is always empty.
	 * 
	 * @param location
	 *            example: "login.html"
	 * @param urlPrefix
	 *            configured URL prefix, e.g., "solmerio". Should not start or end with "/". If you have the service info,
	 *            you can use the other version of this method.
	 */
	public static HttpResult createRedirect(String location, String urlPrefix) {
		// Example: prefix "/solmerio/" and location "/login.html" give "/solmerio/login.html"; an
		// empty prefix gives "/login.html".
		urlPrefix = StringUtils.stripSuffix(StringUtils.stripPrefix(urlPrefix, "/"), "/");
		if (!StringUtils.isEmpty(urlPrefix)) {
			urlPrefix = urlPrefix + "/";
		}
		String redirectLocation = "/" + urlPrefix + StringUtils.stripPrefix(location, "/");

		Map<String, String> customHeaders = new HashMap<>();
		customHeaders.put("Location", redirectLocation);

		return new HttpResult(HttpServletResponse.SC_SEE_OTHER, EMimeType.PLAIN, false, StringUtils.stringToBytes(""),
				customHeaders);
	}

	/** Returns true if header exist. */
	public boolean hasCustomHeader(String headerName) {
		return customHeaders.containsKey(headerName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Exact class match means a BufferedHttpResult never equals a plain HttpResult. Two
		// BufferedHttpResults compare only base fields, whose payload is empty, so stream contents
		// are ignored.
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

	/** Consistent with {@link #equals(Object)}. */
	@Override
	public int hashCode() {
		int result = Objects.hash(mimeType, binary, statusCode, customHeaders);
		// The payload is hashed by content, to agree with Arrays.equals in equals.
		result = 31 * result + Arrays.hashCode(payload);
		return result;
	}

}
