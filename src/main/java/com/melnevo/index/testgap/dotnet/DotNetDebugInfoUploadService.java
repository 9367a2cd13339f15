/*
 * Keeps .NET symbol-file method mappings and the program versions they belong to. A GET returns
 * every version key stored in DotNetProgramVersionIndex. A POST first checks the required
 * parameters, then writes each uploaded symbol file into a temporary directory under its paired
 * file name and passes the files to MethodMappingUtils with the query's history timestamp. The
 * directory is deleted afterwards, and only then is the version recorded with its "t" value.
 * Because of this order, a request whose extraction fails leaves no version entry behind.
 */
package com.melnevo.index.testgap.dotnet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.driver.error.EnvironmentException;
import org.solmerio.engine.core.driver.instance.TempFileFactory;
import org.solmerio.engine.persistence.store.StorageException;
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service for importing method mapping information from PDB or MDB files.
 */
@ASolmeRioService(id = DotNetDebugInfoUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing method mapping information from PDB or MDB files.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Lists all known program versions for which method mappings have been uploaded.", returnValue = "List<String>"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Uploads PDB or MDB files for analysis.", returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		// The value given here is what storeProgramVersion saves for the version, and
		// DotNetEphemeralTraceUploadService later looks it up to time the traces.
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided.", methods = EHttpMethod.POST, required = true),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.VERSION_PARAMETER_NAME, methods = EHttpMethod.POST, required = true, description = "Contains the program version to which the uploaded mappings belong."),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.FILE_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "Multipart form data parameter that may contain any number of symbol files of the specified type to be analyzed for method mappings"),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.FILE_NAME_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "For each uploaded file, one instance of this parameter must be given and must contain the exact file name of that file. This is used to extract the assembly name.") })
public class DotNetDebugInfoUploadService extends SolmeRioServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "dotnet-debug-info-upload";

	/** Name of the parameter for passing the program version. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** Name of the multi-part parameter for passing the symbol files. */
	public static final String FILE_PARAMETER_NAME = "file";

	/** Name of the multi-part parameter for passing the file names. */
	public static final String FILE_NAME_PARAMETER_NAME = "filename";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET and POST are handled; every other HTTP method is rejected with
		// MethodNotSupportedException.
		switch (query.getMethod()) {
		case GET:
			return listVersions(query);
		case POST:
			return processUpload(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Lists all program versions for which method mappings have been uploaded.
	 */
	private HttpResult listVersions(HttpQuery query) throws StorageException {
		// The null history option is passed the same way when storing a version, so listing and
		// storing use the same index view.
		DotNetProgramVersionIndex versionIndex = openIndexInProject(DotNetProgramVersionIndex.INDEX_NAME,
				DotNetProgramVersionIndex.class, null);
		return serializeObjectToHttp(versionIndex.getAllKeys(), query);
	}

	/**
	 * Processes a symbol file upload.
	 */
	private HttpResult processUpload(HttpQuery query)
			throws BadRequestException, StorageException, ServiceNotFoundException, InternalServiceException {
		// These checks run before any upload is read, so a request missing the version, "t" or any
		// file name fails as a bad request and nothing is written.
		query.requireParameter(VERSION_PARAMETER_NAME);
		query.requireParameter("t");
		query.requireParameter(FILE_NAME_PARAMETER_NAME);

		try {
			// The array holds every "filename" value in the order sent, and the i-th name is
			// paired with the i-th uploaded file.
			String[] fileNames = query.getParameters().get(FILE_NAME_PARAMETER_NAME);
			collectMappings(query, FILE_PARAMETER_NAME, fileNames);
		} catch (IOException | EnvironmentException e) {
			// Only IO and environment failures are wrapped here; a BadRequestException from a
			// count mismatch reaches the caller as it is.
			throw new InternalServiceException("Unable to collect mappings of the uploaded symbol files", e);
		}

		// This runs only after the mappings were extracted, and it throws StorageException if the
		// version already exists, which fails the request at this last step.
		storeProgramVersion(query);

		return SUCCESS;
	}

	/**
	 * Stores the given program version in an index.
	 */
	private void storeProgramVersion(HttpQuery query) throws StorageException, BadRequestException {
		DotNetProgramVersionIndex versionIndex = openIndexInProject(DotNetProgramVersionIndex.INDEX_NAME,
				DotNetProgramVersionIndex.class, null);

		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		versionIndex.setValueUnlessItExists(version, query.getLongParameter("t", -1L));
	}

	/**
	 * Saves all symbol files that are contained in the multi-part parameter
	 * named parameterName and extracts and stores their method mappings.
	 */
	private void collectMappings(HttpQuery query, String parameterName, String[] assemblyFileNames)
			throws EnvironmentException, IOException, BadRequestException, StorageException,
			ServiceNotFoundException {
		// Everything written below this location is removed in the finally block, whether
		// extraction succeeds or not.
		File tempDirectory = new TempFileFactory(FileSystemUtils.getTmpDir())
				.getTempFile(DotNetDebugInfoUploadService.class.getName(), "");

		List<byte[]> multiPartData = query.getMultiPartData(parameterName);

		// Files and names are paired by position, so the counts must match; for example, 3
		// uploaded files with 2 names fail here before anything is written.
		if (multiPartData.size() != assemblyFileNames.length) {
			throw new BadRequestException("The number of uploaded mapping files (" + multiPartData.size()
					+ ") and the number of given file names (" + assemblyFileNames.length + ") do not match");
		}

		try {
			List<File> symbolFiles = new ArrayList<>();
			for (int i = 0; i < multiPartData.size(); i++) {
				// If two names reduce to the same plain name, the later content overwrites the
				// earlier file and the list holds that file twice.
				byte[] debugInfoFileContent = multiPartData.get(i);
				// only the plain file name is used so that files cannot be written outside the temp directory
				File tempFile = new File(tempDirectory, new File(assemblyFileNames[i]).getName());
				FileSystemUtils.writeFileBinary(tempFile, debugInfoFileContent);
				symbolFiles.add(tempFile);
			}

			// The files have to exist on disk only while this call runs, since the directory is
			// deleted right after it.
			MethodMappingUtils.extractAndStoreMethodMappings(determineHistoryOption(query).getTimestamp(), symbolFiles,
					getProjectStorageSystem(), getLogger());
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}
}
