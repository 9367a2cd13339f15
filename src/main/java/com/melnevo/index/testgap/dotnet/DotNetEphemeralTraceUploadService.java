/*
 * Imports method-level coverage from .NET ephemeral-profiler trace reports. getTimestamp turns the
 * required version parameter into the timestamp that the debug-info upload stored for it, and
 * rejects versions it does not know. parseReports opens the method mapping index as of a given
 * timestamp, reads profiler features from each report and maps them to source locations. The
 * locations are grouped by uniform path, giving one coverage info per file in which every line of
 * each mapped method counts as partially covered. Results from all reports are joined into one
 * list.
 */
package com.melnevo.index.testgap.dotnet;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.upload.ExternalReportUploadServiceBase;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.dotnet.DotNetTraceUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for importing coverage information from the <code>.NET</code>
 * <em>ephemeral</em> profiler (profiles only on the method level).
 */
@ASolmeRioService(id = DotNetEphemeralTraceUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the .NET ephemeral profiler (profiles only on the method level).")
@ASolmeRioServiceParameterDoc(name = DotNetEphemeralTraceUploadService.VERSION_PARAMETER_NAME, required = true, methods = EHttpMethod.GET, description = "Contains the program version for which the coverage was recorded.")
public class DotNetEphemeralTraceUploadService extends ExternalReportUploadServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "dotnet-ephemeral-trace-upload";

	/** The name of the parameter for the program version. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, long timestamp)
			throws ServiceException, StorageException {
		// Reading at this timestamp uses the mappings as they stood for the program version, not
		// the newest ones.
		DotNetMethodMappingIndex mappingIndex = openIndexInProject("dot-net-method-mappings",
				DotNetMethodMappingIndex.class, HistoryAccessOption.readTimestamp(timestamp));
		
		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();
		// Each report is parsed on its own against the same index, and their infos are added in
		// turn, so a file hit by two reports gives two infos.
		for (String report : extractReports(query)) {
			infos.addAll(parseReport(report, mappingIndex, timestamp));
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	/** {@inheritDoc} */
	@Override
	protected long getTimestamp(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws ServiceException, StorageException {
		DotNetProgramVersionIndex versionIndex = openIndexInProject(DotNetProgramVersionIndex.INDEX_NAME,
				DotNetProgramVersionIndex.class, null);

		query.requireParameter(VERSION_PARAMETER_NAME);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		// The index returns null for a version that was never uploaded through the debug-info
		// service, and that case is handled just below.
		Long timestamp = (Long) versionIndex.getValue(version);

		if (timestamp == null) {
			throw new BadRequestException("The given progam version is not known to Teamcsale: " + version);
		}

		return timestamp;
	}

	/** Parses the given execution trace report and returns the resulting infos. */
	private List<ExternalAnalysisImportInfo> parseReport(String report, DotNetMethodMappingIndex mappingIndex,
			long timestamp) throws InternalServiceException {

		try {
			List<ProfilerIdFeature> features = DotNetTraceUtils.readExecutedMethods(report, "uploaded report",
					getLogger());

			// The returned list lines up with features by position; a null entry means that
			// feature had no mapping.
			List<SourceLocation> locations = mappingIndex.getSourceLocations(features);

			for (int i = 0; i < features.size(); i++) {
				// For example, features [a, b, c] with locations [L1, null, L3] log a warning for
				// b only.
				if (locations.get(i) == null) {
					getLogger().warn("Could not map feature " + features.get(i));
				}
			}

			// Unmapped entries are dropped here, so they add no coverage; if none map, the result
			// is an empty list.
			Map<String, List<SourceLocation>> groupedLocations = locations.stream()
					.filter(location -> location != null)
					.collect(Collectors.groupingBy(SourceLocation::getUniformPath));

			return CollectionUtils.map(groupedLocations.entrySet(),
					entry -> createImportInfo(timestamp, entry.getKey(), entry.getValue()));

		} catch (SolmeRioException e) {
			// Parse failures become an internal error for the whole request, so one bad report
			// discards the infos from the others.
			throw new InternalServiceException("Could not parse uploaded report", e);
		}
	}

	/***
	 * Creates an import info for coverage for the given <code>timestamp</code>,
	 * <code>uniformPath</code>, and <code>locations</code>.
	 */
	private static ExternalAnalysisImportInfo createImportInfo(long timestamp, String uniformPath,
			List<SourceLocation> locations) {
		LineCoverageInfo coverageInfo = new LineCoverageInfo(timestamp);
		// Marked method-accurate because the profiler records only which methods ran, not which
		// lines.
		coverageInfo.setMethodAccurate(true);

		for (SourceLocation location : locations) {
			for (int i = location.getRegion().getStart(); i <= location.getRegion().getEnd(); i++) {
				coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
			}
		}

		return ExternalAnalysisImportInfo.createInfoForCoverage(uniformPath, coverageInfo);
	}

}
