/*
 * Lists the methods of one code file that have testwise coverage, each with a line region and, on
 * request, with lines mapped onto a pretty-printed layout. processQuery turns down recursive
 * requests and answers non-code paths with an empty map. It then moves the history timestamp 100
 * ms forward and calls loadCoverage. loadCoverage chains four steps: loadCoverageData, which reads
 * the method index and then the tests-to-methods index; a content-index lookup for the file text;
 * convertToLineBasedRegions; and adjustCoverageInfo when "pretty" is set. A null comes back when
 * the coverage index yields null or the file has no content entry.
 */
package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Returns the test coverage data for an element */
@ASolmeRioService(id = MethodsWithTestwiseCoverageService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the test coverage data for an element. This may return null if no test coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<LineBasedMethodInfo>", description = "Returns the line coverage data for an element.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "pretty", description = "If this is true, the coverage is adjusted to match a pretty printed version of the code.")
public class MethodsWithTestwiseCoverageService extends ResourceServiceBase {

	/** The name of the service */
	public static final String SERVICE_NAME = "methods-with-testwise-coverage";

	// Every index below is read at the requested timestamp plus 100 ms on the same branch; for
	// example, timestamp 5000 is read as 5100.
	@Override
	protected Object processQuery(HttpQuery query, String uniformPathString, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {

		// Only a single element can be answered, so any recursive query fails with
		// ServiceNotFoundException before any index is opened.
		if (recursive) {
			throw new ServiceNotFoundException("Recursive not supported!");
		}
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		// For a non-code path the result is an empty map, not an empty list and not null.
		if (!uniformPath.isCodePath()) {
			return new HashMap<>();
		}
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption
				.cloneWithNewTimestamp(historyAccessOption.getBranchName(), historyAccessOption.getTimestamp() + 100);
		return loadCoverage(query, uniformPath, historyAccessOptionPlus100ms);
	}

	// Returns null both when the coverage index has no data and when the file has no content
	// entry. Otherwise the list has one entry per covered method, and pretty adjustment, if
	// requested, is done last.
	private List<LineBasedMethodInfo> loadCoverage(HttpQuery query, UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceNotFoundException,
			InternalServiceException {
		PairList<String, MethodLocation> result = loadCoverageData(uniformPath, historyAccessOption);
		if (result == null) {
			return null;
		}

		// The file text is needed because method regions are stored as character offsets, and only
		// the text can map offsets to lines.
		TokenElementIndex contentIndex = openContentIndex(uniformPath.toString(), historyAccessOption);
		TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);
		if (elementInfo == null) {
			return null;
		}
		List<LineBasedMethodInfo> lineBasedCoverage = convertToLineBasedRegions(result, elementInfo);

		// The pretty adjuster is built for the same path and the same shifted history option, so
		// it matches the text used for the line conversion.
		boolean pretty = query.getBooleanParameter("pretty");
		if (pretty) {
			LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath,
					historyAccessOption, getProjectStorageSystem());
			return adjustCoverageInfo(lineBasedCoverage, adjuster);
		}
		return lineBasedCoverage;
	}

	// All offset regions are converted in one call against the file text. The converted regions
	// are then paired by position with the original (name, location) pairs, which relies on the
	// converter returning one line region per input region in the same order.
	private static List<LineBasedMethodInfo> convertToLineBasedRegions(PairList<String, MethodLocation> coverage,
			TokenElementInfo elementInfo) {
		List<OffsetBasedRegion> offsetBasedRegions = CollectionUtils.map(coverage.extractSecondList(),
				MethodLocation::getRegion);
		List<LineBasedRegion> lineBasedRegions = LineOffsetUtils.convertToLineRegions(offsetBasedRegions,
				elementInfo.getText());
		// For example, the pairs [(m1, L1), (m2, L2)] and the line regions [R1, R2] give [m1 with
		// R1, m2 with R2].
		return CollectionUtils.combine(coverage.toList(), lineBasedRegions, (method, lineBasedRegion) -> {
			return new LineBasedMethodInfo(method.getFirst(), method.getSecond(), lineBasedRegion);
		});
	}

	// A null list passes through as null. Otherwise a new list is built in the same order, and
	// each method's offset-based location is kept while only its line region is replaced.
	private static List<LineBasedMethodInfo> adjustCoverageInfo(List<LineBasedMethodInfo> coverageInfo,
			LocationAdjuster adjuster) {
		if (coverageInfo == null) {
			return null;
		}

		List<LineBasedMethodInfo> adjustedCoverageInfo = new ArrayList<>();
		for (LineBasedMethodInfo methodInfo : coverageInfo) {
			// The adjuster maps the first and last line of the method onto the pretty-printed
			// code, and its result is copied into a fresh LineBasedRegion.
			SimpleRegion adjustedRegion = adjuster.getAdjustedRegion(methodInfo.lineRegion.getStart(),
					methodInfo.lineRegion.getEnd());
			LineBasedRegion lineRegion = new LineBasedRegion(adjustedRegion.getStart(), adjustedRegion.getEnd());
			adjustedCoverageInfo.add(new LineBasedMethodInfo(methodInfo.name, methodInfo.location, lineRegion));
		}

		return adjustedCoverageInfo;
	}

	// Both indexes are opened with the same history option. Method infos are fetched for this
	// exact path only, and the coverage index then picks the ones that have testwise coverage,
	// returning them as (name, location) pairs.
	private PairList<String, MethodLocation> loadCoverageData(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {

		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		List<AssociatedMethodInfo> methods = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath.toString()));

		TestsToMethodsMapIndex coverageIndex = openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);

		return coverageIndex.getAllMethodsWithTestwiseCoverage(methods);
	}

	// Immutable JSON result row holding the method name, its offset-based location and its line
	// region, which is pretty-adjusted when requested.
	@ExportToJavaScript
	public static class LineBasedMethodInfo {
		/** name */
		@JsonProperty("name")
		public final String name;

		/** location */
		@JsonProperty("location")
		public final MethodLocation location;

		/** lineRegion */
		@JsonProperty("lineRegion")
		public final LineBasedRegion lineRegion;

		/** constructor */
		public LineBasedMethodInfo(String name, MethodLocation location, LineBasedRegion lineRegion) {
			this.name = name;
			this.location = location;
			this.lineRegion = lineRegion;
		}
	}

}
