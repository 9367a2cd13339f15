/*
 * Serves a project's JavaScript source maps over HTTP: GET returns the map stored for an
 * application version and generated file, and POST stores each uploaded map. process checks the
 * external-upload permission and then dispatches on the HTTP method. An upload turns "t" into a
 * branch commit and opens the mapping index at that point. It then records the version's commit in
 * a version index. For each uploaded JSON it decodes the mappings, warns on overwrite, warns when
 * mapped lines exceed the known length of the original file, and stores the map.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.Base64DecodedSegment;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * This service allows to upload source mapping files for JavaScript / TypeScript files to Melnevo and to query the
 * stored source map of a generated file.
 */
@ASolmeRioService(id = JavaScriptSourceMapUploadService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT }) @ASolmeRioServiceDoc(description = "Service for importing javascript source mapping files.") @ASolmeRioServiceMethodDocs({
				@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Shows the javascript source map stored for an application version and generated file.", returnValue = "JavaScriptSourceMap"),
				@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Uploads javascript source maps for an application version.", returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", methods = {
				EHttpMethod.GET, EHttpMethod.POST }, required = true),
		@ASolmeRioServiceParameterDoc(name = JavaScriptSourceMapUploadService.VERSION_PARAMETER_NAME, methods = {
				EHttpMethod.GET, EHttpMethod.POST }, required = true, description = "Contains the application version to which the uploaded mappings belong."),
		@ASolmeRioServiceParameterDoc(name = JavaScriptSourceMapUploadService.UPLOADED_SOURCE_MAP_PARAMETER, required = true, methods = EHttpMethod.POST, description = "Multipart form data parameter that may contain any number of source mapping files to be stored in an index."),
		@ASolmeRioServiceParameterDoc(name = JavaScriptSourceMapUploadService.GENERATED_FILE_PARAMETER, required = true, methods = EHttpMethod.GET, description = "The name of the generated source file whose mappings should be returned.") })
public class JavaScriptSourceMapUploadService extends SolmeRioServiceBase {

	/** The name this service can be called by via HTTP. */
	public static final String SERVICE_NAME = "javascript-source-map-upload";

	/** Name of the required version parameter. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** Name for the uploaded file parameter. */
	public static final String UPLOADED_SOURCE_MAP_PARAMETER = "file";

	/** Name for the queried file parameter. */
	public static final String GENERATED_FILE_PARAMETER = "generatedFile";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before dispatch, so read-only GET requests also need the
		// external-upload permission.
		getPermissions().checkExternalUpload();

		switch (query.getMethod()) {
		case GET:
			return processGet(query);
		case POST:
			return processUpload(query);
		default:
			// Any method other than GET or POST is rejected here.
			throw new MethodNotSupportedException(query);
		}
	}

	private HttpResult processGet(HttpQuery query) throws StorageException, BadRequestException,
			PreconditionFailedException {
		// All three parameters are required up front, so a missing one fails as a bad request
		// before any index is opened.
		query.requireParameter(VERSION_PARAMETER_NAME);
		query.requireParameter(GENERATED_FILE_PARAMETER);
		query.requireParameter("t");

		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		String generatedFileName = query.getStringParameter(GENERATED_FILE_PARAMETER);
		// "t" holds a millisecond timestamp, optionally prefixed by a branch name and a colon; the
		// resulting branch and timestamp select the index state to read.
		CommitDescriptor branchCommit = parseCommit(query.getStringParameter("t"));

		JavaScriptSourceMappingIndex sourceMapIndex = openSourceMapIndex(branchCommit);
		// The lookup key is version plus generated file name, the same pair processUpload passes
		// to putMapping.
		return serializeObjectToHttp(sourceMapIndex.getSourceMap(version, generatedFileName), query);
	}

	private JavaScriptSourceMappingIndex openSourceMapIndex(CommitDescriptor branchCommit)
			throws PreconditionFailedException {
		try {
			// A StorageException while opening the index becomes a precondition failure whose
			// message points at the project's analysis configuration rather than at storage.
			return openProjectIndex(JavaScriptSourceMappingIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp(branchCommit.getBranchName(),
							branchCommit.getTimestamp()));
		} catch (StorageException e) {
			throw new PreconditionFailedException("Upload failed. Probably the CQSE JavaScript Profiler is "
					+ "not enabled as a Test Coverage tool in the analysis configuration for project "
					+ getServiceInfo().getProjectName() + ".", e);
		}
	}

	private HttpResult processUpload(HttpQuery query) throws BadRequestException, InternalServiceException,
			PreconditionFailedException, StorageException {
		query.requireParameter(VERSION_PARAMETER_NAME);
		query.requireParameter("t");

		CommitDescriptor branchCommit = parseCommit(query.getStringParameter("t"));

		JavaScriptSourceMappingIndex sourceMapIndex;
		try {
			// The same open-and-translate step as openSourceMapIndex, with a differently worded
			// precondition message.
			sourceMapIndex = openProjectIndex(JavaScriptSourceMappingIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp(branchCommit.getBranchName(),
							branchCommit.getTimestamp()));
		} catch (StorageException e) {
			throw new PreconditionFailedException("Upload failed. Probably Profiler Test Coverage is "
					+ "not enabled in the analysis configuration for project " + getServiceInfo().getProjectName()
					+ ".", e);
		}

		// Each list element is the text of one uploaded file, and the part may hold any number of
		// files.
		List<String> sourceMaps = query.getMultiPartDataAsStrings(UPLOADED_SOURCE_MAP_PARAMETER);
		String appVersion = query.getStringParameter(VERSION_PARAMETER_NAME);

		// The version's commit is recorded before any map is parsed, so it is stored even if a map
		// in this request later fails to deserialize.
		saveApplicationVersionTimestamp(appVersion, branchCommit);

		// Maps are stored one at a time, so maps earlier in the request stay stored when a later
		// one fails.
		for (String sourceMap : sourceMaps) {
			JavaScriptSourceMap map = deserializeSourceMap(sourceMap);
			// This check has to run before putMapping; afterwards it would always find the map
			// just stored.
			checkSourceMapOverwriting(sourceMapIndex, appVersion, map.getFile());
			checkForInvalidLines(map, branchCommit);
			// The key uses the map's own "file" field, not the multipart filename.
			sourceMapIndex.putMapping(appVersion, map.getFile(), map);
		}

		return createSuccessResult();
	}

	private static JavaScriptSourceMap deserializeSourceMap(String sourceMap) throws BadRequestException {
		// The decoded Base64 VLQ segments are attached to the map so later checks read
		// getDecodedMapping instead of the raw string; any SolmeRioException from parsing or
		// decoding is reported as a bad request.
		try {
			JavaScriptSourceMap map = JsonUtils.deserializeFromJsonWithNullCheck(sourceMap,
					JavaScriptSourceMap.class);
			// Store the decoded form of the Base64 VLQ mappings on the map
			map.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(map.getMappings()));
			return map;
		} catch (SolmeRioException e) {
			throw new BadRequestException("JSON deserialization of the uploaded source map(s) failed."
					+ " Please check that they are in the correct JSON format", e);
		}
	}

	private void checkForInvalidLines(JavaScriptSourceMap sourceMap, CommitDescriptor branchCommit)
			throws StorageException {
		// Only the highest original line per source file is kept, so each file is looked up once
		// however many segments point into it.
		Map<String, Integer> maxLineByFile = new HashMap<>();

		for (List<Base64DecodedSegment> segmentList : sourceMap.getDecodedMapping()) {
			for (Base64DecodedSegment segment : segmentList) {
				// Decoded segment lists can contain null entries, which carry no source position
				// and are skipped.
				if (segment == null) {
					continue;
				}

				// The segment's original file index selects an entry from the map's sources list;
				// that path is what the path lookup later resolves.
				String originalSourceFile = sourceMap.getSources().get(segment.getOriginalFileIndex());
				int originalLineNumber = segment.getOriginalLineNumber();

				maxLineByFile.merge(originalSourceFile, originalLineNumber, Math::max);
			}
		}

		// Both indexes are read at the same branch and timestamp as the upload, so line counts
		// match the code at that commit.
		HistoryAccessOption accessOption = HistoryAccessOption.readHeadWriteTimestamp(branchCommit.getBranchName(),
				branchCommit.getTimestamp());
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", accessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, accessOption);

		for (String originalSourceFile : maxLineByFile.keySet()) {
			int maxLineInSourceMap = maxLineByFile.get(originalSourceFile);
			ensureLineExists(originalSourceFile, maxLineInSourceMap, pathLookupIndex, tokenElementIndex);
		}
	}

	private void ensureLineExists(String originalSourceFile, int line, PathLookupIndex pathLookupIndex,
			TokenElementIndex tokenElementIndex) throws StorageException {
		// A null result means the path is unknown or ambiguous; either way there is nothing to
		// compare against.
		String uniformPath = lookupUniformPath(originalSourceFile, pathLookupIndex);

		if (uniformPath == null) {
			return;
		}

		TokenElementInfo info = tokenElementIndex.getValue(uniformPath);
		// A path the lookup knows but without token content is logged as an error and skipped, so
		// the upload continues.
		if (info == null) {
			getLogger().error("Found uniform path " + uniformPath
					+ " in PathLookupIndex but didn't find any content in the TokenElementIndex. This is a bug");
			return;
		}

		int lastLine = info.calculateNumberOfLines();
		// With a 35-line file, a highest mapped line of 40 logs a warning, while 35 passes; the
		// map is stored in both cases.
		if (line > lastLine) {
			getLogger()
					.warn("The source map refers to line " + line + " in file " + originalSourceFile
							+ ". This file is mapped to the Melnevo uniform path " + uniformPath
							+ " which ends with line " + lastLine
							+ ". This likely means that your source map is erroneous and may happen if you only configured"
							+ " source maps for parts of your build pipeline."
							+ " Using erroneous source maps may lead to incorrect or discarded test coverage.");
		}
	}

	private String lookupUniformPath(String originalSourceFile, PathLookupIndex pathLookupIndex)
			throws StorageException {
		// The second element of the pair holds the candidate uniform paths; the first element is
		// not used here.
		Optional<Pair<String, List<String>>> pathLookupResult = pathLookupIndex.lookupPath(originalSourceFile);

		if (!pathLookupResult.isPresent()) {
			return null;
		}

		List<String> matches = pathLookupResult.get().getSecond();
		// Any count other than exactly one yields null, so ensureLineExists skips the file.
		if (matches.size() != 1) {
			getLogger().warn("Multiple matching uniform paths found for original source file " + originalSourceFile
					+ " mentioned in source map. Matching Melnevo uniform paths: " + matches
					+ ". Coverage uploaded for this file will be ignored since it can't be mapped to a unique source file");
			return null;
		}

		// With a single match, getAny returns that one element.
		return CollectionUtils.getAny(matches);
	}

	private void saveApplicationVersionTimestamp(String appVersion, CommitDescriptor versionCommitDescriptor)
			throws StorageException {
		JavaScriptSourceMapVersionIndex versionIndex = openProjectIndex(JavaScriptSourceMapVersionIndex.class, null);
		// The application version and its branch commit are handed to the version index together
		// with the service logger.
		versionIndex.insertVersionTimestamp(appVersion, versionCommitDescriptor, getLogger());
	}

	private void checkSourceMapOverwriting(JavaScriptSourceMappingIndex sourceMapIndex, String appVersion,
			String fileName) throws StorageException {
		// An existing map is detected by a non-null lookup for the same version and generated
		// file; only a warning follows, and processUpload still replaces it.
		boolean sourceMapAlreadyExists = sourceMapIndex.getSourceMap(appVersion, fileName) != null;

		if (sourceMapAlreadyExists) {
			getLogger().warn("An existing source map for version: " + appVersion + " and generated file: " + fileName
					+ " is being overwritten by a new upload.");
		}
	}

}
