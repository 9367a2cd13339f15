package org.solmerio.engine.service.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A result that directly streams a temporary file into the response. After the
 * file is commited to the output stream, the temporary file is deleted. If the
 * file is no longer needed by the service and the response is to be read from
 * the cache, set deleteFileAfterRequest to false when creating this object,
 * thus avoiding re-creation of files while still keeping the service memory
 * footprint low (very useful when served files are very large, such as videos).
 */
public class BufferedHttpResult extends HttpResult {
	/**
	 * Input stream to be shown. Used instead of the payload for this class so we
	 * don't have to copy the whole file content as memory.
	 */
	private final BufferedInputStream bufferedPayload;

	/** File length. */
	private final Long payloadLength;

	/** The backing file. */
	private final File payloadFile;

	/** Whether the backing file should be deleted after the request is done. */
	private final boolean deleteFileAfterRequest;

	/**
	 * Creates a new {@link BufferedHttpResult}. The same warnings as for the
	 * super type apply (use additional headers only if absolutely necessary.)
	 *
	 * @param statusCode
	 *          is the code of the HTTP response
	 * @param mimeType
	 *          is the MIME type of the HTTP result
	 * @param bufferedPayload
	 *          stream of payload.
	 * @param file
	 *          the instance of the file, used to delete the file after showing
	 *          it (needed to save disc space)
	 * @param deleteFileAfterRequest
	 *          if true, the file will be deleted after the request has been
	 *          processed. If this is false, one needs to delete the file manually
	 *          at some point!
	 * @param customHeaders
	 *          the headers to be added. If left empty, this will not overwrite
	 *          the headers added by default by the service creating this result
	 */
	public BufferedHttpResult(int statusCode, EMimeType mimeType,
			BufferedInputStream bufferedPayload, File file,
			boolean deleteFileAfterRequest, Map<String, String> customHeaders) {
		// The base gets a null payload, which it stores as an empty array; the content lives in
		// the stream. The result is always binary, so no charset is appended.
		super(statusCode, mimeType, true, null, customHeaders);

		this.bufferedPayload = bufferedPayload;
		// The length is read once here and later sent as Content-Length. Later changes to the file
		// are not reflected.
		payloadLength = file.length();
		payloadFile = file;
		this.deleteFileAfterRequest = deleteFileAfterRequest;
	}

	/** Create result with status OK (200). */
	public BufferedHttpResult(EMimeType mimeType,
			BufferedInputStream bufferedPayload, File file,
			boolean deleteFileAfterRequest, Map<String, String> customHeaders) {
		this(HttpServletResponse.SC_OK, mimeType, bufferedPayload, file,
				deleteFileAfterRequest, customHeaders);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult createWithStatusCode(int statusCode) {
		// The copy shares the file with this instance but reads it through a stream of its own, as
		// each commit closes its stream. A kept file (deleteFileAfterRequest false) can thus be
		// served from the cache again.
		try {
			return new BufferedHttpResult(statusCode, mimeType,
					new BufferedInputStream(Files.newInputStream(payloadFile.toPath())),
					payloadFile, deleteFileAfterRequest, getCustomHeadersAsCopy());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void commit(HttpServletResponse response) throws IOException {
		commitInternal(response, payloadLength);
	}

	/**
	 * {@inheritDoc} Writes a buffer to the output stream, avoiding loading the
	 * full result into the heap.
	 */
	@Override
	protected void writeToOutputStream(HttpServletResponse response,
			long payloadLength, ServletOutputStream outputStream)
			throws IOException {
		FileSystemUtils.copy(bufferedPayload, outputStream);

		// Output is closed and flushed before the input is closed and the file deleted, so
		// deletion follows the written response. With deleteFileAfterRequest set, the file is gone
		// after the first commit.
		outputStream.close();
		response.flushBuffer();
		bufferedPayload.close();
		if (deleteFileAfterRequest) {
			Path path = payloadFile.toPath();
			// Files.delete throws if the file no longer exists, and that exception propagates out
			// of commit.
			Files.delete(path);
		}
	}

	/**
	 * {@inheritDoc} Note that the backing file is read to calculate the hash.
	 * This can consume significant memory, so use with care or re-implement this
	 * method if you hit memory / performance problems.
	 */
	@Override
	public String calculateContentHash() {
		// Hashing reads the backing file, so the stream stays untouched for the response.
		return HttpResult.calculateHash(this, getCurrentPayload());
	}

	/** Returns the current contents of the file. */
	private byte[] getCurrentPayload() {
		try (ByteArrayOutputStream contents = new ByteArrayOutputStream()) {
			contents.write(Files.readAllBytes(payloadFile.toPath()));
			return contents.toByteArray();
		} catch (IOException e) {
			// On a read failure, the hash and the text are computed over an empty payload instead
			// of failing.
			LOGGER.error("Reading buffered http result payload failed.", e);
			return new byte[0];
		}
	}

	/** {@inheritDoc} Note that this loads the full result into memory. */
	@Override
	public String getTextContent() {
		return StringUtils.bytesToString(getCurrentPayload());
	}

}
