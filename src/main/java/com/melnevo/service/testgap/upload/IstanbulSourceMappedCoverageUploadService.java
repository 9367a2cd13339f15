/*
 * Handles uploads of Istanbul-format coverage that belongs to a program version. getUploadCommit
 * reads the required version parameter and resolves it through the version index to a stored
 * commit, failing with a bad request if the version is unknown. parseReports opens the source map,
 * path lookup and token element indexes as of a given commit's branch and timestamp. It then feeds
 * every uploaded report through one IstanbulSourceMappedCoverageParser and returns all resulting
 * line coverage together.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.service.upload.ExternalReportUploadServiceBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/** Service for uploading coverage information from the Istanbul-based TGA profiler. See
 * {@link IstanbulSourceMappedCoverageParser} for details. */
@ASolmeRioService(id = IstanbulSourceMappedCoverageUploadService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for uploading coverage information from the Istanbul-based TGA profiler. " +
		"The service also does resolution of line numbers based on uploaded source maps.")
@ASolmeRioServiceParameterDoc(
		name = IstanbulSourceMappedCoverageUploadService.VERSION_PARAMETER_NAME,
		methods = { EHttpMethod.POST, EHttpMethod.DELETE },
		required = true,
		description = "Contains the application version to which the uploaded coverage belongs. Used for the source " +
				"map lookup.")
public class IstanbulSourceMappedCoverageUploadService extends ExternalReportUploadServiceBase {

	/** The name of the parameter that needs to be supplied with a version number. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** CQSE-SolmeRio ID of the service */
	public static final String SERVICE_NAME = "istanbul-tga-coverage-upload";

	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {

		// Reading at this branch and timestamp makes the source maps, path lookup and token
		// elements match the code state of the uploaded version.
		HistoryAccessOption accessOption = HistoryAccessOption.readTimestamp(
				commit.getBranchName(),
				commit.getTimestamp());
		// Only this index is opened through openJsProfilerSpecificIndex, so a failure here becomes
		// a precondition failure, while failures opening the next two indexes propagate as
		// StorageException.
		JavaScriptSourceMappingIndex mappingIndex = openJsProfilerSpecificIndex(JavaScriptSourceMappingIndex.class,
				accessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, accessOption);
		// Opened under "content"; the parser uses these token elements to find the method entities
		// that enclose mapped source lines.
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", accessOption);
		// One parser serves every report in the request, so its path lookup cache is shared across
		// them; the commit timestamp is stamped on every produced line coverage entry.
		IstanbulSourceMappedCoverageParser parser =
				new IstanbulSourceMappedCoverageParser(getLogger(), mappingIndex, tokenElementIndex, pathLookupIndex,
						commit.getTimestamp());

		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		// Results are concatenated per report, and the parser merges coverage by path only within
		// one call, so a path covered by two reports yields two entries.
		for (LazyMultiPartContent report : extractReports(query)) {
			try {
				infos.addAll(parser.parseReportAndMapToOriginalSourceLines(report.asString()));
			} catch (ReportParserException e) {
				// One unparseable report fails the whole request, and coverage already gathered
				// from earlier reports is dropped.
				throw new BadRequestException("Unable to parse the uploaded report", e);
			}
		}

		return new ExternalAnalysisImportInfos(infos);
	}

	/** Opens the given javascript profiling specific index and wraps storage exceptions in a useful user-facing
	 * exception. */
	private <T extends IProjectIndex> T openJsProfilerSpecificIndex(Class<T> klass, HistoryAccessOption accessOption)
			throws PreconditionFailedException {
		try {
			return openProjectIndex(klass, accessOption);
		} catch (StorageException e) {
			// Every StorageException from opening the index gets this message, whatever its actual
			// cause.
			throw new PreconditionFailedException(
					"Upload failed. Probably the CQSE JavaScript Profiler is not enabled as a Test Coverage tool " +
							"in the analysis configuration for project " + getServiceInfo().getProjectName() + ".", e);
		}
	}

	@Override
	protected CommitDescriptor getUploadCommit(HttpQuery query) throws ServiceException, StorageException {
		// A missing version parameter fails here, before any index is opened.
		query.requireParameter(VERSION_PARAMETER_NAME);
		// the version index is opened without a history access option, so that we can
		// determine the commit of an already uploaded program version.
		JavaScriptSourceMapVersionIndex versionIndex =
				openJsProfilerSpecificIndex(JavaScriptSourceMapVersionIndex.class, null);

		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		// The version index maps a program version string to its recorded commit descriptor; an
		// unknown version yields null.
		CommitDescriptor versionCommitDescriptor = versionIndex.getValue(version);
		if (versionCommitDescriptor == null) {
			throw new BadRequestException("The given progam version is not known to Melnevo: " + version);
		}
		return versionCommitDescriptor;
	}
}
