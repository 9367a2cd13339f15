/*
 * Imports method-level .NET coverage traces and turns them into import infos per source file.
 * parseContent reads the trace text into ProfilerIdFeature values and drops mscorlib and System
 * assemblies. getUploadCommit turns the "version" parameter into the commit that the version index
 * holds for it. doMappingAndCreateImportInfos looks up each feature in the method mapping index at
 * the given history option and groups the resulting locations by uniform path. Features without a
 * mapping are counted per assembly and logged as a warning, and the upload continues without them.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.dotnet.DotNetTraceUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Service for uploading traces recorded with the ephemeral coverage profiler
 */
@ASolmeRioService(id = DotNetEphemeralTraceUploadService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the .NET ephemeral profiler (profiles only on the method level).")
@ASolmeRioServiceParameterDoc(name = DotNetEphemeralTraceUploadService.VERSION_PARAMETER_NAME, methods = {
		EHttpMethod.POST }, required = true, description = "Contains the program version for which the coverage was recorded.")
public class DotNetEphemeralTraceUploadService extends SourceLocationBasedUploadServiceBase<ProfilerIdFeature> {

	/** System assembly */
	private static final String SYSTEM_ASSEMBLY_NAME = "System";

	/** System assembly prefix */
	private static final String SYSTEM_ASSEMBLY_PREFIX = "System.";

	/** Mscorlib assembly */
	private static final String MSCORLIB_ASSEMBLY_NAME = "mscorlib";

	/** Service name */
	public static final String SERVICE_NAME = "dotnet-ephemeral-trace-upload";

	/** The program version for which the uploaded file contains traces */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<ProfilerIdFeature> featureSet) throws StorageException {
		DotNetMethodMappingIndex methodMappingIndex = openProjectIndex(DotNetMethodMappingIndex.class,
				historyAccessOption);
		// createImportInfos pairs feature i with location i, so the set is copied into a list with
		// a fixed order.
		List<ProfilerIdFeature> features = new ArrayList<>(featureSet);
		return createImportInfos(features, methodMappingIndex, historyAccessOption.getTimestamp());
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor getUploadCommit(HttpQuery query) throws ServiceException, StorageException {
		// Opened with no history option, unlike the mapping index. The version must already have
		// been registered, so an unknown version is rejected below instead of being guessed.
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		query.requireParameter(VERSION_PARAMETER_NAME);
		String revision = query.getStringParameter(VERSION_PARAMETER_NAME);
		CommitDescriptor commit = versionIndex.getValue(revision);
		if (commit == null) {
			throw new BadRequestException(
					"The given progam version is not known to Melnevo: " + revision);
		}

		return commit;
	}

	/**
	 * Creates {@link ExternalAnalysisImportInfos} from the given features and
	 * the provided mapping index
	 * 
	 * @throws StorageException
	 */
	private ExternalAnalysisImportInfos createImportInfos(List<ProfilerIdFeature> features,
			DotNetMethodMappingIndex index, long timestamp) throws StorageException {
		// Aligned by position with features, and an entry is null where no mapping matched that
		// feature.
		List<SourceLocation> locations = index.getSourceLocations(features);
		// Counts misses per assembly name: three unmapped features in assembly A and one in B give
		// A=3 and B=1.
		CounterSet<String> unmappedFeatures = new CounterSet<>();
		for (int i = 0; i < features.size(); i++) {
			if (locations.get(i) == null) {
				unmappedFeatures.inc(features.get(i).getAssemblyName());
			}
		}

		// Only logs the misses. The null filter below then drops the unmapped features, so they
		// add no coverage and cause no failure.
		if (!unmappedFeatures.getKeys().isEmpty()) {
			StringWriter writer = new StringWriter();
			unmappedFeatures.printValueDistribution(new PrintWriter(writer), false);
			getLogger().warn(
					"Could not find methods in the following assemblies (ordered by number of misses):\n" + writer.toString());
		}

		// Group by existing locations after removing nulls
		Map<String, List<SourceLocation>> groupedLocations = locations.stream().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));

		// Creates one import info for each uniform path, carrying every location found in that
		// file and the timestamp of the history option.
		return new ExternalAnalysisImportInfos(
				CollectionUtils.map(groupedLocations.entrySet(), entry -> (ExternalAnalysisImportInfo) createImportInfo(timestamp, entry.getKey(),
						entry.getValue())));
	}

	/** Determines whether we care about an assembly */
	private static boolean shouldAnalyzeAssembly(String assemblyName) {
		// The match is exact and case-sensitive: "mscorlib", "System" and "System.Core" are
		// skipped, while "SystemTools" is analyzed because it lacks the dot after the prefix.
		return !assemblyName.equals(MSCORLIB_ASSEMBLY_NAME) && !assemblyName.equals(SYSTEM_ASSEMBLY_NAME)
				&& !assemblyName.startsWith(SYSTEM_ASSEMBLY_PREFIX);
	}

	/** {@inheritDoc} */
	@Override
	protected Set<ProfilerIdFeature> parseContent(String content, String fileName) {
		// shouldAnalyzeAssembly is handed to the reader as a filter, so the excluded assemblies
		// never reach the mapping lookup.
		return DotNetTraceUtils.readExecutedMethods(content, fileName, getLogger(),
				DotNetEphemeralTraceUploadService::shouldAnalyzeAssembly);
	}

	/** {@inheritDoc} */
	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// Opens the same store as DotNetMappingServiceBase, so traces resolve against the mappings
		// written by the debug-info uploads.
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}
}
