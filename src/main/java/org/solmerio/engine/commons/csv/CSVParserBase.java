package org.solmerio.engine.commons.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class for CSV parsers (RFC 4180): fields are separated by the delimiter, may be enclosed
 * in quotes (then containing delimiters, line breaks and doubled quotes), and records end at line
 * breaks. The first record is the header; subclasses receive the other records.
 */
public abstract class CSVParserBase {

	/** The configuration. */
	private final Configuration configuration;

	/** The header (the first record); empty before parsing. */
	private List<String> header = new ArrayList<>();

	/** Constructor. */
	protected CSVParserBase(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Parses the CSV from the reader and passes each record after the header to
	 * {@link #processRecord(List)}. IO and format errors are wrapped in a
	 * {@link SolmeRioException}.
	 */
	public void parseAndWrapExceptions(Reader reader) throws SolmeRioException {
		try {
			List<List<String>> records = readRecords(reader);
			if (records.isEmpty()) {
				throw new SolmeRioException("CSV content is empty");
			}
			header = records.get(0);
			for (List<String> record : records.subList(1, records.size())) {
				processRecord(record);
			}
		} catch (IOException e) {
			throw new SolmeRioException("Could not read CSV: " + e.getMessage(), e);
		}
	}

	/** Returns the header (the names of the columns). */
	public List<String> getHeader() {
		return header;
	}

	/** Processes one record (after the header). */
	protected abstract void processRecord(List<String> record) throws SolmeRioException;

	/** Reads all records; empty lines are skipped. */
	private List<List<String>> readRecords(Reader reader) throws IOException, SolmeRioException {
		char delimiter = configuration.delimiterChar;
		char quote = configuration.quoteChar;
		List<List<String>> records = new ArrayList<>();
		List<String> record = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		boolean fieldStarted = false;
		int c = reader.read();
		while (c != -1) {
			char character = (char) c;
			if (inQuotes) {
				if (character == quote) {
					int next = reader.read();
					if (next == quote) {
						field.append(quote);
					} else {
						inQuotes = false;
						c = next;
						continue;
					}
				} else {
					field.append(character);
				}
			} else if (character == quote && field.length() == 0) {
				inQuotes = true;
				fieldStarted = true;
			} else if (character == delimiter) {
				record.add(field.toString());
				field.setLength(0);
				fieldStarted = true;
			} else if (character == '\n' || character == '\r') {
				if (character == '\r') {
					int next = reader.read();
					if (next != '\n') {
						c = next;
						finishRecord(records, record, field, fieldStarted);
						record = new ArrayList<>();
						fieldStarted = false;
						continue;
					}
				}
				finishRecord(records, record, field, fieldStarted);
				record = new ArrayList<>();
				fieldStarted = false;
			} else {
				field.append(character);
				fieldStarted = true;
			}
			c = reader.read();
		}
		if (inQuotes) {
			throw new SolmeRioException("CSV ends within a quoted field");
		}
		finishRecord(records, record, field, fieldStarted);
		return records;
	}

	/** Adds the current field to the record and the record (if not empty) to the records. */
	private static void finishRecord(List<List<String>> records, List<String> record, StringBuilder field,
			boolean fieldStarted) {
		if (!fieldStarted && record.isEmpty() && field.length() == 0) {
			return;
		}
		record.add(field.toString());
		field.setLength(0);
		records.add(record);
	}

	/** The configuration of a CSV parser. */
	public static class Configuration {

		/** The field delimiter (default ','). */
		private char delimiterChar = ',';

		/** The quote character (default '"'). */
		private char quoteChar = '"';

		/** Sets the field delimiter. */
		public void setDelimiterChar(char delimiterChar) {
			this.delimiterChar = delimiterChar;
		}
	}
}
