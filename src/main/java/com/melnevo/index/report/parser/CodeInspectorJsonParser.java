package com.melnevo.index.report.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for SAP Code Inspector results exported as JSON: an array of result records (or an
 * object holding such an array), each with the fields of the Code Inspector result table (names
 * matched ignoring case): <code>OBJTYPE</code>, <code>OBJNAME</code>, <code>SOBJTYPE</code>,
 * <code>SOBJNAME</code> (the include), <code>LINE</code>, <code>TEST</code>, <code>CODE</code>,
 * <code>KIND</code> and <code>TEXT</code>. The finding is placed in the include (or, if it cannot be
 * resolved, the object) at the given line; its rule is <code>TEST/CODE</code>.
 */
public class CodeInspectorJsonParser extends FindingCollectingReportParserBase {

	/** The category of the findings. */
	private static final String CATEGORY = "Code Inspector";

	/** The results read from the report. */
	private final List<Result> results = new ArrayList<>();

	@Override
	protected void resetState() {
		results.clear();
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		JsonNode root;
		try {
			root = new ObjectMapper().readTree(report);
		} catch (IOException e) {
			throw new ReportParserException("Error when parsing report JSON: " + e.getMessage(), e);
		}
		JsonNode records = findRecords(root);
		if (records == null) {
			throw new ReportParserException("No Code Inspector result records found. Content starting with '"
					+ StringUtils.getBeginning(report, 50) + "'");
		}
		for (JsonNode record : records) {
			results.add(readResult(record));
		}
	}

	/** Returns the array of result records: the root itself or the first array value of the root object. */
	private static JsonNode findRecords(JsonNode root) {
		if (root == null) {
			return null;
		}
		if (root.isArray()) {
			return root;
		}
		Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
		while (fields.hasNext()) {
			JsonNode value = fields.next().getValue();
			if (value.isArray()) {
				return value;
			}
		}
		return null;
	}

	/** Reads one result record. */
	private static Result readResult(JsonNode record) throws ReportParserException {
		if (!record.isObject()) {
			throw new ReportParserException("Code Inspector result is no object: " + record);
		}
		int line = 1;
		String lineText = getField(record, "LINE");
		if (!StringUtils.isEmpty(lineText)) {
			try {
				line = Integer.parseInt(lineText.trim());
			} catch (NumberFormatException e) {
				throw new ReportParserException("Invalid line '" + lineText + "' in Code Inspector result", e);
			}
		}
		String test = StringUtils.emptyIfNull(getField(record, "TEST"));
		String code = StringUtils.emptyIfNull(getField(record, "CODE"));
		String message = getField(record, "TEXT");
		if (StringUtils.isEmpty(message)) {
			message = test + " " + code;
		}
		return new Result(getField(record, "OBJNAME"), getField(record, "SOBJNAME"), line, test + "/" + code,
				message.trim());
	}

	/** Returns the text of the field (name matched ignoring case) or <code>null</code>. */
	private static String getField(JsonNode record, String name) {
		Iterator<Map.Entry<String, JsonNode>> fields = record.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			if (field.getKey().equalsIgnoreCase(name) && !field.getValue().isNull()) {
				return field.getValue().asText();
			}
		}
		return null;
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Result result : results) {
			Optional<String> uniformPath = Optional.empty();
			if (!StringUtils.isEmpty(result.include)) {
				uniformPath = resolvePath(result.include);
			}
			if (!uniformPath.isPresent() && !StringUtils.isEmpty(result.object)) {
				uniformPath = resolvePath(result.object);
			}
			if (!uniformPath.isPresent()) {
				getLogger().debug("Ignoring Code Inspector result for unknown object " + result.object);
				continue;
			}
			addFindingForPath(uniformPath.get(), createLineFinding(result.line, uniformPath.get(), result.ruleId,
					CATEGORY, result.message));
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.CODE_INSPECTOR, analysisProfile, projectName);
	}

	/** A result record. */
	private static final class Result {

		/** The object name. */
		private final String object;

		/** The include (sub-object) name. */
		private final String include;

		/** The line. */
		private final int line;

		/** The rule id. */
		private final String ruleId;

		/** The message. */
		private final String message;

		/** Constructor. */
		private Result(String object, String include, int line, String ruleId, String message) {
			this.object = object;
			this.include = include;
			this.line = line;
			this.ruleId = ruleId;
			this.message = message;
		}
	}
}
