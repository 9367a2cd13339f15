package org.solmerio.engine.service.handler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.Part;

import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;
import org.eclipse.jetty.util.MultiPartInputStreamParser;

/**
 * Encapsulation of the multipart data. These objects just hold a reference to
 * the request {@link Part}. If the data is read, it is only loaded once and
 * then stored for further use.
 */
public class LazyMultiPartContent {

	/** Default filename in case none is provided with the upload. */
	private static final String DEFAULT_FILE_NAME = "multipart";

	/** The part this content is representing. */
	private final Part part;

	/** The loaded data (or null if unloaded). */
	private byte[] loadedData;

	/** Constructor. */
	LazyMultiPartContent(Part contentPart) {
		this.part = contentPart;
	}

	/** Constructor. */
	public LazyMultiPartContent(byte[] data) {
		this.part = null;
		this.loadedData = data;
	}

	/** Get raw data. */
	public byte[] asByteArray() throws InternalServiceException {
		// Data is read once and cached; after that, asStream serves the cached bytes.
		if (loadedData == null) {
			try (InputStream input = part.getInputStream()) {
				loadedData = FileSystemUtils.readStreamBinary(input);
			} catch (IOException e) {
				throw new InternalServiceException("Failed to read multipart data.", e);
			} finally {
				try {
					// The part's temporary storage is deleted even when reading fails, so the part
					// cannot be read again later.
					part.delete();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return loadedData;
	}

	/** Get string representation. */
	public String asString() throws InternalServiceException {
		try {
			return FileSystemUtils.readStreamUTF8(asStream());
		} catch (IOException e) {
			throw new InternalServiceException("Failed to read multipart data.", e);
		}
	}

	/**
	 * Open stream to workable data. If the stream is supplied multiple times,
	 * it will have to be closed by the supplier.
	 */
	public InputStream asStream() throws InternalServiceException {
		if (loadedData != null) {
			return new ByteArrayInputStream(loadedData);
		}

		try {
			// A part backed by a temp file is opened as a markable stream, so callers can mark and
			// reset without loading it into memory.
			if (part instanceof MultiPartInputStreamParser.MultiPart) {
				// if a temp file was used, return a markable input stream for
				// this file
				MultiPartInputStreamParser.MultiPart multiPart = (MultiPartInputStreamParser.MultiPart) part;
				if (multiPart.getFile() != null) {
					return new MarkableFileInputStream(new FileInputStream(
							multiPart.getFile()));
				}
			}
			return part.getInputStream();
		} catch (IOException e) {
			throw new InternalServiceException(
					"Failed to open stream for multipart data.", e);
		}
	}

	/** Get the filename of this data. */
	public String getFilename() {
		// Content built from a byte array has no part, so it reports the default name "multipart".
		return part != null ? part.getSubmittedFileName() : DEFAULT_FILE_NAME;
	}
}
