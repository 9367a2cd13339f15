package com.melnevo.service.testgap.upload;

import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.FunctionSpec;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.IstanbulJson;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.Location;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.PathData;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.GeneratedFilePosition;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.ReverseMappingResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Helper class for parsing the istanbul-based CQSE JavaScript coverage format and mapping it to the original source
 * locations using source maps. */
public class IstanbulSourceMappedCoverageParser {

	/**
	 * Shared by every report and path this instance parses, so one instance is meant for a single
	 * upload commit and its indices.
	 */
	private final ILogger logger;
	private final JavaScriptSourceMappingIndex mappingIndex;
	private final long uploadCommitTimestamp;
	private final TokenElementIndex tokenElementIndex;
	private final PathLookupIndex pathLookupIndex;
	/**
	 * Maps raw source file names to uniform paths; a null value records a failed lookup, so the
	 * miss is logged only once per name.
	 */
	private final Map<String, String> pathLookupCache = new HashMap<>();

	public IstanbulSourceMappedCoverageParser(ILogger logger, JavaScriptSourceMappingIndex mappingIndex,
			TokenElementIndex tokenElementIndex, PathLookupIndex pathLookupIndex, long uploadCommitTimestamp) {
		this.logger = logger;
		this.mappingIndex = mappingIndex;
		this.tokenElementIndex = tokenElementIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.uploadCommitTimestamp = uploadCommitTimestamp;
	}

	/**
	 * Parses the given istanbul-based CQSE JavaScript report and maps it to the original source code locations using
	 * the source maps stored for the report's program version.
	 */
	public List<ExternalAnalysisImportInfoLineCoverage> parseReportAndMapToOriginalSourceLines(String report)
			throws StorageException, ReportParserException {
		IstanbulJson jsonData = IstanbulJsonReportParser.deserializeReportJson(report);
		if (jsonData.metaData == null) {
			throw new ReportParserException(
					"Uploaded coverage file has no meta data. " +
					"Cannot determine from which program version to use the source maps");
		}

		// The program version comes from the report's own meta data, not from the upload's version
		// parameter, so the source maps looked up here may belong to a different version.
		return collectCoverage(jsonData.metaData.programVersion, jsonData.pathData.values());
	}

	/** Iterates over all file entries and the functions within each of these files and collects all the coverage. */
	private List<ExternalAnalysisImportInfoLineCoverage> collectCoverage(String appVersion,
			Collection<PathData> coverageData) throws StorageException {
		Map<String, LineCoverageInfo> coverageInfoByPath = new HashMap<>();
		for (PathData pathData : coverageData) {
			collectPathCoverage(pathData, appVersion, coverageInfoByPath);
		}
		return CollectionUtils.map(coverageInfoByPath.entrySet(),
				entry -> new ExternalAnalysisImportInfoLineCoverage(entry.getKey(), entry.getValue()));
	}

	/** Collects coverage for all functions contained in the file. */
	private void collectPathCoverage(PathData pathData, String appVersion,
			Map<String, LineCoverageInfo> coverageInfoByPath) throws StorageException {
		String generatedFileName = pathData.path;
		JavaScriptSourceMap sourceMap = getSourceMapFromIndex(appVersion, generatedFileName);
		// Istanbul keys function counters and function definitions by the same id, so each counter
		// is looked up in the definitions by that id.
		for (String counterId : pathData.functionCounters.keySet()) {
			long count = pathData.functionCounters.get(counterId);
			// Functions with a zero count add no lines; coverage is only ever added as covered,
			// never as uncovered.
			if (count == 0) {
				// function was not hit
				continue;
			}

			FunctionSpec functionSpec = pathData.functionDefinitions.get(counterId);
			Location location = functionSpec.getTotalLocation();
			collectFunctionCounterCoverage(location, coverageInfoByPath, sourceMap);
		}
	}

	/** Looks up the precise source map instance (matching the application version and the source file). Note that the
	 * mapping index doesn't return a fuzzy match like the PathLookupIndex.
	 */
	private JavaScriptSourceMap getSourceMapFromIndex(String appVersion, String generatedFileName)
			throws StorageException {
		// A missing source map fails the whole report rather than skipping one file, because the
		// lookup is exact and a miss means the version or file name does not match.
		JavaScriptSourceMap generatedSourceMap = mappingIndex.getSourceMap(appVersion, generatedFileName);
		if (generatedSourceMap == null) {
			throw new StorageException("Source map for version: " + appVersion + " and generated file: "
					+ generatedFileName + " does not exist.");
		}
		return generatedSourceMap;
	}

	/** Maps the given location in the generated file to the original source location and marks the lines of the
	 * enclosing method as covered. */
	private void collectFunctionCounterCoverage(Location location,
			Map<String, LineCoverageInfo> coverageInfoByPath, JavaScriptSourceMap sourceMap) throws StorageException {

		// Both ends of the function's full location are mapped, so the result is an original line
		// region rather than a single line.
		GeneratedFilePosition startPosition = new GeneratedFilePosition(location.start.line, location.start.column);
		GeneratedFilePosition endPosition = new GeneratedFilePosition(location.end.line, location.end.column);
		ReverseMappingResult mappingResult =
				JavaScriptSourceMapUtils.mapToOriginalSourceLineRegion(startPosition, endPosition, sourceMap, logger);

		// A location that cannot be reverse-mapped is skipped with a warning instead of failing
		// the upload.
		if (mappingResult == null) {
			logger.warn("Could not translate location " + location.toString() + " in generated file "
					+ sourceMap.getFile() + " to any original source file. Ignoring the coverage for this location.");
			return;
		}

		String uniformPath = lookupPath(mappingResult.sourceFileName);
		if (uniformPath == null) {
			// the path lookup index contains only the files that are analyzed within the Melnevo project.
			// If the file is not within the Melnevo project folder structure or has a different file extension,
			// we cannot match it. In this case, we simply ignore the coverage.
			return;
		}

		// The path came from the path lookup index, so a missing token entry means the two indices
		// disagree, and that is treated as a storage error.
		TokenElementInfo tokenElementInfo = tokenElementIndex.getValue(uniformPath);
		if (tokenElementInfo == null) {
			throw new StorageException(
					"Uniform path obtained from PathLookupIndex does not exist in TokenElementIndex: " + uniformPath);
		}
		// The method is chosen by line region alone, so it must enclose both mapped lines; the
		// innermost such method wins.
		ShallowEntity coveredMethod = new CoveredMethodFinder(mappingResult.startLine, mappingResult.endLine)
				.apply(tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens());

		// With no enclosing method the coverage is dropped; the helper only decides whether a
		// warning is worth logging.
		if (coveredMethod == null) {
			logMissingMethodEntityProblem(location, sourceMap, mappingResult, tokenElementInfo);
			return;
		}

		collectCoverageForMethodEntity(coverageInfoByPath, uniformPath, coveredMethod);
	}

	private void collectCoverageForMethodEntity(Map<String, LineCoverageInfo> coverageInfoByPath,
			String uniformPath, ShallowEntity coveredMethod) {
		// The method's own lines are marked fully covered as a whole, so line granularity is only
		// as fine as the method entity.
		LineCoverageInfo coverageInfo = new LineCoverageInfo(uploadCommitTimestamp, true);
		coverageInfo.addLineCoverage(getOwnLines(coveredMethod), ELineCoverage.FULLY_COVERED);
		// Several functions can map to the same file, so coverage for an existing path is merged
		// into the stored info rather than replacing it.
		coverageInfoByPath.merge(uniformPath, coverageInfo, (storedCoverage, newCoverage) -> {
			storedCoverage.addAll(newCoverage);
			return storedCoverage;
		});
	}

	private void logMissingMethodEntityProblem(Location location, JavaScriptSourceMap sourceMap,
			ReverseMappingResult mappingResult, TokenElementInfo tokenElementInfo) {
		// special case: no method can be found if the function was generated from a class definition.
		// Such functions start within a type entity and are silently ignored.
		Optional<ShallowEntity> innermostEntityOnStartLine = ShallowEntityTraversalUtils
				.findEntityForLine(mappingResult.startLine, tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens());

		// A function whose start line lies innermost in a type entity is taken to come from a
		// class definition; only other misses are logged.
		boolean isFunctionGeneratedFromClass = innermostEntityOnStartLine
				.filter(entity -> entity.getType() == EShallowEntityType.TYPE).isPresent();
		if (!isFunctionGeneratedFromClass) {
			logger.warn("Could not find the method shallow entity that belongs to a covered function. " +
					"Coverage data in the uploaded report: " + sourceMap.getFile() + ":" + location + ". "
					+ "After applying source maps: " + mappingResult.sourceFileName + ":" + mappingResult.startLine
					+ "-" + mappingResult.endLine
					+ ". Mapped Melnevo uniform path: " + tokenElementInfo.getUniformPath()
					+ ". Ignoring this part of the coverage report.");
		}
	}

	/** Retrieves the uniform path for the given raw path from the PathLookupIndex. If no path could be found,
	 * null is returned. Results are cached. */
	private String lookupPath(String sourceFileName) throws StorageException {
		// containsKey is checked instead of a null get, because null is a cached miss and must not
		// trigger a new lookup.
		if (pathLookupCache.containsKey(sourceFileName)) {
			return pathLookupCache.get(sourceFileName);
		}
		Optional<String> pathMatchResult = pathLookupIndex.lookupBestMatchForPath(sourceFileName);
		String uniformPath =
				pathMatchResult.orElseGet(() -> {
					logger.warn(
							"Could not find a corresponding file in Melnevo for path from coverage file: "
									+ sourceFileName);
					return null;
				});
		pathLookupCache.put(sourceFileName, uniformPath);
		return uniformPath;
	}

	/** Returns all line numbers of its own tokens (i.e., without any child methods). */
	private static IntStream getOwnLines(ShallowEntity entity) {
		// Only direct child methods are taken; their tokens, including those of their nested
		// methods, are removed so that nested functions count only when hit themselves.
		List<ShallowEntity> containedMethods = ShallowEntityTraversalUtils
				.listMethodsNonRecursive(entity.getChildren());
		Set<IToken> excludedTokens = containedMethods.stream().flatMap(method -> method.includedTokens().stream())
				.collect(Collectors.toSet());
		Set<IToken> ownTokens = CollectionUtils.differenceSet(entity.includedTokens(), excludedTokens);
		return ownTokens.stream().filter(token -> !isUncoverableToken(token))
				.mapToInt(token -> token.getLineNumber() + 1).distinct();
	}

	/** Checks whether this token should not be counted in statement-based line coverage, i.e. closing parentheses,
	 * closing braces and semicolons. */
	private static boolean isUncoverableToken(IToken token) {
		// These tokens close a statement or block and have no code of their own, so a line holding
		// only them is not reported as covered.
		return token.getType() == ETokenType.RPAREN || token.getType() == ETokenType.RBRACE
				|| token.getType() == ETokenType.SEMICOLON;
	}

	/** Shallow entity visitor for finding the innermost method entity that encloses the given line region. */
	private static class CoveredMethodFinder implements IShallowEntityVisitor {

		private ShallowEntity coveredEntity = null;
		private final int startLine;
		private final int endLine;

		public CoveredMethodFinder(int startLine, int endLine) {
			this.startLine = startLine;
			this.endLine = endLine;
		}

		@Override
		public boolean visit(ShallowEntity entity) {
			// Returning false prunes the subtree: no child of an entity that misses the region can
			// enclose it.
			if (!((entity.getStartLine() <= startLine) && (entity.getEndLine() >= endLine))) {
				return false;
			}

			// Traversal goes parent before child, so a later, deeper method overwrites the outer
			// one and the innermost remains.
			if (entity.getType() == EShallowEntityType.METHOD) {
				coveredEntity = entity;
			}
			return true;
		}

		public ShallowEntity apply(List<ShallowEntity> entities) {
			ShallowEntity.traverse(entities, this);
			return coveredEntity;
		}
	}
}
