/*
 * Hands out the files of a project below a target path, either as a ZIP of their contents or as a
 * plain-text list of their paths. process checks read rights, opens the "content" token index at
 * the requested history point and collects the matching keys. It then passes them to createZIP or
 * createCSV depending on the aszip parameter. Both builders produce the full response in memory
 * and attach a download header named after the project.
 */
package com.melnevo.service.audit;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Retrieves information about all files that have been analyzed in the current
 * project.
 * 
 */
@ASolmeRioService(id = "all-project-files", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns all project files")
@ASolmeRioServiceParameterDoc(name = ProjectFilesService.ZIP, methods = EHttpMethod.GET, description = "Wether the Project files are returned as ZIP or only the Paths as CSV")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "All Project files", description = "Returns all Project files as ZIP or only the Paths as CSV depending on the parameter")
public class ProjectFilesService extends SolmeRioServiceBase {

	/**
	 * Parameter whether the files are returned as ZIP instead of a CSV of paths.
	 */
	public static final String ZIP = "aszip";

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		getPermissions().checkReadCurrentProject();

		HistoryAccessOption historyOption = determineHistoryOption(query);

		// The same index instance serves both the key lookup here and the per-file text lookup in
		// createZIP.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);

		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		// Keys found by prefix are kept only up to a directory boundary, so "src/a" does not match
		// "src/ab/x".
		List<String> filePaths = contentIndex.getKeysStartingWith(uniformPath);
		// An empty target (the project root) keeps every key, and a target ending in "/" already
		// stops at a boundary, so the filter runs only otherwise.
		if (!uniformPath.isEmpty() && !uniformPath.endsWith("/")) {
			filePaths = filePaths.stream()
					.filter(path -> path.equals(uniformPath) || path.startsWith(uniformPath + "/"))
					.collect(Collectors.toList());
		}

		// Without the parameter the answer is the path list.
		boolean asZip = query.getBooleanParameter(ZIP, false);
		if (asZip) {
			return createZIP(contentIndex, filePaths);
		}

		return createCSV(filePaths);
	}

	/** Download a ZIP file containing all files in the index */
	private HttpResult createZIP(TokenElementIndex contentIndex, List<String> filePaths) throws StorageException,
			ServiceException {

		try (ByteArrayOutputStream output = new ByteArrayOutputStream();
				ZipOutputStream zipOutput = new ZipOutputStream(output)) {

			for (String filePath : filePaths) {
				TokenElementInfo element = contentIndex.getValue(filePath);

				// The entry name is the uniform path, so folders in the archive mirror the project
				// layout.
				ZipEntry zipEntry = new ZipEntry(filePath);
				zipOutput.putNextEntry(zipEntry);
				// getBytes encodes the file text with the platform default charset.
				zipOutput.write(element.getText().getBytes());
				zipOutput.closeEntry();
			}

			// Closing finishes the archive by writing its trailing directory, and reading the
			// bytes before that would give an incomplete ZIP. The later close by
			// try-with-resources then has nothing left to do.
			zipOutput.close();

			return new HttpResult(EMimeType.ZIP, true, output.toByteArray(), HttpResult.getFileDownloadHeader(
					getServiceInfo().getProjectName() + "_all_files", "zip"));

		} catch (IOException e) {
			throw new InternalServiceException("Could not create zip file for download", e);
		}
	}

	/** Download a CSV file listing all file paths of the files in the index */
	private HttpResult createCSV(List<String> filePaths) throws InternalServiceException {
		try (StringWriter basicOutput = new StringWriter();
				BufferedWriter output = new BufferedWriter(basicOutput)) {
			for (String filePath : filePaths) {
				output.write(filePath);
				output.newLine();
			}
			// Closing flushes the buffered text into the StringWriter; without it toString could
			// miss the last lines.
			output.close();

			// Each path is on its own line with the platform line separator, e.g. "src/a/X.java"
			// then "src/a/Y.java".
			return new HttpResult(EMimeType.PLAIN, basicOutput.toString(), HttpResult.getFileDownloadHeader(
					getServiceInfo().getProjectName() + "_all_files", "csv"));

		} catch (IOException e) {
			throw new InternalServiceException(e);
		}
	}
}
