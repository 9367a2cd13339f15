/*
 * Imports PL/SQL hierarchical profiler coverage by turning profiler output into a set of executed
 * procedures and mapping them onto source locations. parseContent scans lines that start with the
 * procedure call marker and collects "package/procedure" keys. doMappingAndCreateImportInfos
 * receives such a set, first ensures the project's analysis profile enables the hprof tool, and
 * then opens the method mapping index at the given history point. createImportInfos looks the keys
 * up, logs some unmapped ones, and groups the mapped locations by uniform path into one import
 * info per file.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for importing coverage-information from the PL/SQL Hierarchical Profiler.
 */
@ASolmeRioService(id = HProfCoverageUploadService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the PL/SQL Hierarchical Profiler profiler.")
public class HProfCoverageUploadService extends SourceLocationBasedUploadServiceBase<String> {

	/** The procedure call marker for the PL/SQL hprof output. */
	private static final String PROCEDURE_CALL = "P#C";

	/** The default message/partition */
	protected static final String DEFAULT_MESSAGE_AND_PARTITION = "PL/SQL Hierarchical Profiler Coverage";

	/** Service name. */
	public static final String SERVICE_NAME = "plsql-hprof-upload";

	/**
	 * Matches a hprof procedure call. Group 1 contains the package and group 2 the procedure name.
	 */
	private static final Pattern PROCEDURE_CALL_PATTERN = Pattern.compile(PROCEDURE_CALL + " .*\".\"(.*)\"::\\d*.\"(.*)\"#.*");

	/**
	 * Check if the upload is enabled in this project. The analysis configuration of the project needs to include the
	 * tool hProf.
	 */
	private void checkIfHprofIsenabled() throws PreconditionFailedException, StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
		// The tool must be listed in the project's embedded analysis profile; otherwise the upload
		// fails with the project name in the message.
		if (!analysisProfile.getTools().contains(EAnalysisTool.PLSQL_HPROF)) {
			throw new PreconditionFailedException(
					"Upload failed. " + EAnalysisTool.PLSQL_HPROF.getName() + " analysis is not enabled in the "
							+ "analysis configuration for project: " + getServiceInfo().getProjectName() + ".");
		}
	}

	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<String> procedures)
					throws StorageException, ServiceException {

		// The check comes first so that no mapping index is opened for projects where hprof is
		// disabled.
		checkIfHprofIsenabled();

		// The mapping index is read at the same history point as the upload, so procedures resolve
		// to the locations valid at that time.
		HProfMethodMappingIndex mappingIndex = openProjectIndex(HProfMethodMappingIndex.class,
				historyAccessOption);
		// The set is copied into a list for the lookup, and the history timestamp is carried into
		// every import info.
		return createImportInfos(new ArrayList<>(procedures), mappingIndex,
				historyAccessOption.getTimestamp());
	}

	@Override
	protected Set<String> parseContent(String content, String fileName) {
		// A set removes duplicates, so a procedure called many times is recorded once.
		Set<String> procedures = new HashSet<>();
		for (String line : StringUtils.splitLines(content)) {
			// The cheap prefix test skips most lines before the regex runs.
			if (line.startsWith(PROCEDURE_CALL)) {
				Matcher matcher = PROCEDURE_CALL_PATTERN.matcher(line);
				// For example, 'P#C "S"."PKG"::7."PROC"#x' matches with group 1 "PKG" and group 2
				// "PROC", giving "PKG/PROC"; marker lines that do not fit the pattern are ignored.
				if (matcher.matches()) {
					String packageName = matcher.group(1);
					String procedure = matcher.group(2);
					procedures.add(packageName + "/" + procedure);
				}
			}
		}

		return procedures;
	}

	/**
	 * Translates the discovered procedures to source locations and wraps them as
	 * {@link ExternalAnalysisImportInfos}.
	 */
	private ExternalAnalysisImportInfos createImportInfos(List<String> procedures,
			HProfMethodMappingIndex mappingIndex,
			long timestamp)
					throws StorageException {

		// The first element of each returned pair is the index key and the second is its source
		// location.
		PairList<String, SourceLocation> mappings = mappingIndex.getEntriesStartingWith(procedures);

		// These are the parsed keys that do not appear among the returned index keys.
		Set<String> unknownProcedures = CollectionUtils.differenceSet(procedures, mappings.extractFirstList());
		// Only unknown procedures ending in ".EXT" are reported, sorted and one per line, to keep
		// the warning short.
		String message = unknownProcedures.stream()
				.filter(p -> p.endsWith(".EXT"))
				.sorted()
				.collect(Collectors.joining(StringUtils.LINE_SEPARATOR));
		// Nothing is logged when no such procedure is missing.
		if (!message.isEmpty()) {
			getLogger().warn("Could not map procedures (just procedures " + "ending with \".EXT\"):\n" + message);
		}

		List<SourceLocation> sourceLocations = mappings.extractSecondList();
		// For example, two locations in a.sql and one in b.sql give a map with two entries, of
		// sizes 2 and 1.
		Map<String, List<SourceLocation>> locationsByPath = sourceLocations.stream()
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));

		// One import info is created per file path, each holding all covered locations in that
		// file.
		return new ExternalAnalysisImportInfos(CollectionUtils.map(locationsByPath.entrySet(),
				e -> createImportInfo(timestamp, e.getKey(), e.getValue())));
	}
}
