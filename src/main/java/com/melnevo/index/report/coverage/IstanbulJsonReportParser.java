package com.melnevo.index.report.coverage;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.checkerframework.checker.nullness.qual.Nullable;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parses the JSON file produced by the JavaScript Istanbul code coverage tool. This only supports the subset that
 * Melnevo requires. In particular, it does not parse the information about the branch coverage.
 */
public class IstanbulJsonReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		IstanbulJson json = deserializeReportJson(report);
		for (PathData pathData : json.pathData.values()) {
			parsePathData(retriever, pathData);
		}
	}

	/** Parse the coverage report in string form. */
	public static IstanbulJson deserializeReportJson(String report) throws ReportParserException {
		try {
			return JsonUtils.deserializeFromJsonWithNullCheck(report, IstanbulJson.class);
		} catch (SolmeRioException e) {
			throw new ReportParserException("Unable to parse Istanbul JSON report", e);
		}
	}

	/** Parses the coverage of a single file in the Istanbul JSON output. */
	private static void parsePathData(CoverageInfoRetriever retriever, PathData pathData) throws ReportParserException {
		LineCoverageInfo coverageInfo = retriever.getOrCreateLineCoverageInfo(pathData.path);
		if (pathData.statementCounters != null) {
			pathData.statementCounters
					.forEach((statementId, counter) -> processCoverageCounter(statementId, counter, coverageInfo, id -> pathData.statementDefinitions.get(id)));
		} else if (pathData.functionCounters != null) {
			pathData.functionCounters.forEach((functionId, counter) -> processCoverageCounter(functionId, counter,
					coverageInfo, id -> pathData.functionDefinitions.get(id).getTotalLocation()));
		} else {
			throw new ReportParserException("Found neither function nor statement coverage in the report");
		}
	}

	/**
	 * There are two coverage maps in the Istanbul JSON that both require the same processing:
	 * <ul>
	 * <li>"s": location (line numbers) of the statement with the given ID
	 * <li>"f": location of the total function body with the given ID
	 * </ul>
	 */
	private static void processCoverageCounter(String id, long counter, LineCoverageInfo coverageInfo, LocationLookup lookup) {
		if (counter == 0) {
			return;
		}
		Location location = lookup.findLocation(id);
		coverageInfo.addLineCoverage(location.getLineRange(), ELineCoverage.FULLY_COVERED);
	}

	/** Line/column location of a start or end position. */
	static public class Position {

		/** The line number. */
		@JsonProperty(value = "line")
		@Nullable
		public Integer line;

		/** The column number. */
		@JsonProperty("column")
		public int column;

	}

	/** A pair of {@link Position}s denoting the start and end of an interval in a file. */
	static public class Location {

		/** Start location of the range. */
		@JsonProperty("start")
		public Position start;

		/** End location of the range. */
		@JsonProperty("end")
		public Position end;

		/** Returns the line number range as a stream. */
		public IntStream getLineRange() {
			Integer startLine = start.line;
			Integer endLine = end.line;
			if (startLine == null && endLine == null) {
				return IntStream.empty();
			} else if (startLine == null) {
				return IntStream.rangeClosed(endLine, endLine);
			} else if (endLine == null) {
				return IntStream.rangeClosed(startLine, startLine);
			} else {
				return IntStream.rangeClosed(startLine, endLine);
			}
		}
		
		/**
		 * Returns a print-friendly representation of the location.
		 */
		@Override
		public String toString() {
			return "Location[" + start.line + ":" + start.column + "-" + end.line + ":" + end.column + "]";
		}
	}

	/**
	 * The "fnMap" map if the Istanbul JSON data. The "fnMap" entry has the following format: <code><pre>
	 * "fnMap": {
	 *     "0": {
	 *         "name": "(anonymous_0)",
	 *         "decl": {
	 *             "start": { "line": 5, "column": 0 },
	 *             "end": { "line": 6, "column": 1 }
	 *         },
	 *         "loc": {
	 *             "start": { "line": 5, "column": 16 },
	 *             "end": { "line": 7, "column": 3 }
	 *         },
	 *         "line": 5
	 *     }
	 * }
	 * </pre></code> Multiple functions can be specified in the map with numeric IDs. For each function, the "loc" entry
	 * describes the location of its body, while "decl" describes its declaration location.
	 */
	static public class FunctionSpec {

		/** Coverage location of the function, including only its body. */
		@JsonProperty("loc")
		private Location bodyLocation;

		/** Location of the function, including its declaration. */
		@JsonProperty("decl")
		private Location declarationLocation;

		/**
		 * Returns a new location that contains the start of the function declaration, as well as its body. This is a
		 * superset of the body and declaration location.
		 */
		public Location getTotalLocation() {
			Location location = new Location();
			location.start = declarationLocation.start;
			location.end = bodyLocation.end;
			return location;
		}

	}

	/**
	 * Holds a map from coverage counter IDs to execution counts.
	 * 
	 * IDs are string keys as the JSON format is not array based and thus using consecutive integer indexes is not
	 * possible.
	 */
	static public class CoverageCounters extends HashMap<String, Long> {
		private static final long serialVersionUID = 1L;
	}

	/** This class stores all information related to the coverage of one file. */
	static public class PathData {

		// --- line coverage ----------------------------------------------------------------------

		/**
		 * Relative file path that this PathData represents.
		 * 
		 * There is no "file" key. Instead, the key of the map entry usually equals the contents of this path.
		 * However, this is not guaranteed as the JSON file can be generated using third party tools. So we just read
		 * the path here as well.
		 */
		@JsonProperty("path")
		
		public String path;

		/** Stores the span of each statement by its ID, as determined by statement coverage analysis. */
		@Nullable
		@JsonProperty("statementMap")
		public Map<String, Location> statementDefinitions;

		/** Stores the span of each function by its ID, as determined by function coverage analysis. */
		@Nullable
		@JsonProperty("fnMap")
		public Map<String, FunctionSpec> functionDefinitions;

		/**
		 * Stores the execution counts for each statement ID recorded during the execution tracing.
		 * <p>
		 * The key is the ID of the statement, the value is the number of times it was executed.
		 */
		@Nullable
		@JsonProperty("s")
		public CoverageCounters statementCounters;

		/**
		 * Stores the execution counts for each function ID recorded during the execution tracing.
		 * <p>
		 * The key is the ID of the function, the value is the number of times this block was entered.
		 */
		@Nullable
		@JsonProperty("f")
		public CoverageCounters functionCounters;
	}

	/** Meta data of the Istanbul JSON data format. */
	public static class IstanbulJsonMetaData {

		@SuppressWarnings("unused")
		@JsonProperty("__programVersion")
		public String programVersion;

		@SuppressWarnings("unused")
		@JsonProperty("__partition")
		public String partition;

	}

	/** Represents the Istanbul JSON data format. */
	public static class IstanbulJson {

		/**
		 * Stores the data for a file.
		 * <p>
		 * The key is the file path starting from the project root directory. We store it as "pathData" and thus catch
		 * any other non {@link JsonProperty} using the {@link JsonAnySetter} annotation.
		 */
		@JsonProperty("pathData")
		@JsonAnySetter
		public Map<String, PathData> pathData = new HashMap<>();

		/**
		 * Meta data.
		 * <p>
		 * We do not need this meta data right now, but store it anyway to handle additional entries within the JSON
		 * objects.
		 */
		@Nullable
		@JsonProperty("__metaData")
		@SuppressWarnings("unused")
		public IstanbulJsonMetaData metaData;

	}

	/** Functional interface for location lookups. */
	@FunctionalInterface
	private static interface LocationLookup {
		Location findLocation(String id);
	}
}
