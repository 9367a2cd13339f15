/*
 * Turns a comma-separated issue report into MelnevoIssue objects and hands them on as one issues
 * import info keyed by CODE_PATH_KEY. parseReport runs the CSV parser over the whole text, checks
 * the header against the ten fixed column names, then converts each data row with parseIssue and
 * appends it to the issues list. convertToImportInfos wraps whatever that list holds. parseReport
 * only appends, so issues from repeated calls accumulate until resetState swaps in an empty list.
 */
package com.melnevo.index.report.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.csv.CSVParserBase;
import org.solmerio.engine.commons.csv.CsvStringListParser;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses CSV files containing issues
 */
public class IssueCsvReportParser extends ReportParserBase {

	/**
	 * Order matters here: parseIssue reads cells by position 0 to 9, and isValidHeader compares
	 * this list as a prefix, so any later columns become additional fields.
	 */
	private static final List<String> HEADER_FORMAT = Arrays.asList("id", "subject", "assignee", "author",
			"description", "created", "updated", "status", "closed", "url");
	private static final String DELIMITER = ",";
	/** Continuously identifies the Issue code path */
	public static final String CODE_PATH_KEY = "-csv-issues-";
	/** This value is used when the updated date was not present in the csv file */
	public static final long UPDATED_DEFAULT = -1;

	private List<MelnevoIssue> issues = new ArrayList<>();

	@Override
	protected void resetState() {
		issues = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath)
			throws ReportParserException {
		try {
			CSVParserBase.Configuration config = new CSVParserBase.Configuration();
			config.setDelimiterChar(DELIMITER.charAt(0));
			CsvStringListParser parser = new CsvStringListParser(config);
			parser.parseAndWrapExceptions(new StringReader(report));

			List<String> header = parser.getHeader();
			if (!isValidHeader(header)) {
				throw new ReportParserException("CSV has the wrong format. " //
								+ "It must have the following fields, in that order: [" //
								+ String.join(DELIMITER, HEADER_FORMAT) + "]");
			}

			// Create an Issue for every non-header row of the CSV file
			for (List<String> row : parser) {
				issues.add(parseIssue(row, header));
			}
		} catch (SolmeRioException | NumberFormatException e) {
			// NumberFormatException comes from Long.parseLong in parseIssue, so one malformed
			// number fails the whole report rather than just its row.
			throw new ReportParserException(e);
		}
	}

	/**
	 * Tests whether a header row satisfies the minimum requirements
	 */
	private static boolean isValidHeader(List<String> header) {
		// Joining both sides and testing startsWith lets trailing extra columns pass, e.g. a
		// header ending in url,parent,prio is accepted.
		return String.join(DELIMITER, header).startsWith(String.join(DELIMITER, HEADER_FORMAT));
	}

	/**
	 * Parses a row of an issues CSV file into a MelnevoIssue
	 */
	private static MelnevoIssue parseIssue(List<String> row, List<String> header)
			throws NumberFormatException, ReportParserException {
		if (row.size() < HEADER_FORMAT.size()) {
			throw new ReportParserException(
					"The row " + row + " from the issue CSV file contains too little entries");
		}
		String id = row.get(0);
		String subject = row.get(1);
		String assignee = row.get(2);
		String author = row.get(3);
		String description = row.get(4);
		// created is mandatory; an empty or non-numeric cell throws NumberFormatException.
		Long created = Long.parseLong(row.get(5));
		// An empty updated cell keeps -1 instead of failing.
		Long updated = UPDATED_DEFAULT;
		if (!StringUtils.isEmpty(row.get(6))) {
			updated = Long.parseLong(row.get(6));
		}
		String status = row.get(7);
		// Only "true", in any letter case, yields true; empty or other text gives false.
		boolean closed = Boolean.parseBoolean(row.get(8));
		String url = row.get(9);
		// Names for columns after the tenth pair with row values by index, e.g. header
		// ...,url,parent,prio gives [parent, prio]. Copies are needed because subList views would
		// let the removals below alter header and row.
		List<String> additionalFieldNames = new ArrayList<>(header.subList(HEADER_FORMAT.size(), header.size()));
		List<String> additionalFieldValues = new ArrayList<>(row.subList(HEADER_FORMAT.size(), row.size()));
		int indexOfParentField = additionalFieldNames.indexOf("parent");
		String parent = null;

		if (indexOfParentField != -1) {
			// A row with fewer cells than the header may have no value at this index and is
			// rejected.
			if (indexOfParentField >= additionalFieldValues.size()) {
				throw new ReportParserException(
						"The row " + row + " from the issue CSV file contains no parent entry");
			}
			if (!StringUtils.isEmpty(additionalFieldValues.get(indexOfParentField))) {
				parent = additionalFieldValues.get(indexOfParentField);
			}
			// The parent column is dropped from both lists at the same index so names and values
			// stay aligned; an empty parent cell leaves parent null but still removes the column.
			additionalFieldNames.remove(indexOfParentField);
			additionalFieldValues.remove(indexOfParentField);
		}

		return new MelnevoIssue(id, subject, assignee, author, description, created, updated, status,
				closed, url, additionalFieldNames, additionalFieldValues, parent);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return new ExternalAnalysisImportInfos(
				new ExternalAnalysisImportInfo[] { new ExternalAnalysisImportInfoIssues(CODE_PATH_KEY, issues) });
	}

}
