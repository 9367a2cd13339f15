package com.melnevo.index.utils;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class CsvServiceUtils {

	private static final String CSV_FILE_EXTENSION = "csv";

	/**
	 * Invokes the given callback with a {@link CsvListWriter} and creates a
	 * file-download service call result.
	 */
	public static HttpResult createCsvHttpResult(String csvFileName,
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServiceException, StorageException {
		return new HttpResult(EMimeType.CSV, createCsvString(csvWritingCallback),
				HttpResult.getFileDownloadHeader(csvFileName, CSV_FILE_EXTENSION));
	}

	/**
	 * Invokes the given callback with a {@link CsvListWriter} and returns the
	 * CSV result as a string.
	 */
	public static String createCsvString(
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServiceException, StorageException {
		// The CSV writer is declared after the string writer, so it is closed first and flushes
		// into the buffer before the buffer is closed.
		try (StringWriter stringWriter = new StringWriter();
				CsvListWriter csv = new CsvListWriter(stringWriter, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
			// The callback owns the content; a StorageException from it propagates unchanged to
			// the caller.
			csvWritingCallback.accept(csv);
			// The CSV writer buffers its output, so it is flushed before the buffer is read.
			csv.flush();
			return stringWriter.toString();
		} catch (IOException e) {
			// should in theory never be thrown because we only write to an
			// in-memory string
			throw new InternalServiceException("Error creating CSV string.", e);
		}
	}

}
