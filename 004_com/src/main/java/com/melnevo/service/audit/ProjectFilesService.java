/*
 * Serves the files of the current project under a target path, either as a ZIP archive of their
 * text or as a newline-separated list of their paths. process checks read permission, opens the
 * "content" token element index for the requested history point and collects the matching keys. It
 * then hands them to createZIP or createCSV, which each build the whole response in memory and
 * wrap it in a download result named after the project.
 */
package com.melnevo.service.audit;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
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

/** Project Files Service. Gets all files of the project/path */
@ASolmeRioService(id = "all-project-files", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns all project files")
@ASolmeRioServiceParameterDoc(name = ProjectFilesService.ZIP, methods = EHttpMethod.GET, description = "Wether the Project files are returned as ZIP or only the Paths as CSV")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "All Project files", description = "Returns all Project files as ZIP or only the Paths as CSV depending on the parameter")
public class ProjectFilesService extends SolmeRioServiceBase {

	/**
	 * Parameter name. If true, the files are returned as ZIP archive, otherwise
	 * only their paths are returned.
	 */
	public static final String ZIP = "aszip";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Read permission on the current project is checked before any index is opened, so a
		// denied caller gets no data.
		getPermissions().checkReadCurrentProject();
		HistoryAccessOption historyOption = determineHistoryOption(query);
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);

		// Keys are looked up by plain string prefix, so a target such as "src/foo" also matches
		// "src/foobar/A.java" and "src/foo.txt". The filter below keeps only "src/foo" itself and
		// keys under "src/foo/". An empty target, or one ending in "/", already matches exactly
		// the intended subtree and skips the filter.
		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		List<String> filePaths = contentIndex.getKeysStartingWith(uniformPath);
		if (!uniformPath.isEmpty() && !uniformPath.endsWith("/")) {
			filePaths = filePaths.stream()
					.filter(path -> path.equals(uniformPath) || path.startsWith(uniformPath + "/"))
					.collect(Collectors.toList());
		}

		// The parameter defaults to false, so a request without it gets the CSV path list.
		boolean asZip = query.getBooleanParameter(ZIP, false);

		if (asZip) {
			return createZIP(contentIndex, filePaths);
		} else {
			return createCSV(filePaths);
		}

	}

	/** Creates Zip archive containing all files */
	private HttpResult createZIP(TokenElementIndex contentIndex, List<String> filePaths)
			throws StorageException, ServiceException {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(outputStream)) {

			// Zip64 extensions are written for every entry, so entry and archive sizes are not
			// bound by the classic 32-bit size fields.
			zipOutputStream.setUseZip64(Zip64Mode.Always);

			for (String filePath : filePaths) {
				// Each entry is named by its uniform path and holds the element text encoded with
				// the platform default charset. Entries follow the order of filePaths.
				TokenElementInfo element = contentIndex.getValue(filePath);
				ZipArchiveEntry zipEntry = new ZipArchiveEntry(filePath);
				zipOutputStream.putArchiveEntry(zipEntry);
				zipOutputStream.write(element.getText().getBytes());
				zipOutputStream.closeArchiveEntry();
			}
			// Closing the ZIP stream finishes the archive and writes its central directory.
			// Reading outputStream before this would yield an incomplete archive.
			zipOutputStream.close();

			return new HttpResult(EMimeType.ZIP, true, outputStream.toByteArray(),
					HttpResult.getFileDownloadHeader(getServiceInfo().getProjectName() + "_all_files", "zip"));
		} catch (IOException exception) {
			throw new InternalServiceException("Could not create zip file for download", exception);
		}
	}

	/** Creates CSV containing all file paths */
	private HttpResult createCSV(List<String> filePaths) throws InternalServiceException {
		// Output is one path per line with the platform line separator and no header or quoting.
		// An empty path list gives an empty body.
		try (StringWriter stringWriter = new StringWriter();
				BufferedWriter bufferedWriter = new BufferedWriter(stringWriter);) {

			for (String filePath : filePaths) {
				bufferedWriter.write(filePath);
				bufferedWriter.newLine(); // Add a new line after each filePath
			}
			// Closing flushes the buffered writer into stringWriter, which must happen before its
			// contents are read.
			bufferedWriter.close();
			return new HttpResult(EMimeType.PLAIN, stringWriter.toString(),
					HttpResult.getFileDownloadHeader(getServiceInfo().getProjectName() + "_all_files", "csv"));

		} catch (IOException exception) {
			throw new InternalServiceException(exception);
		}
	}
}
