/*
 * Serves a zip download and upload of the custom external findings groups and descriptions held in
 * the global group/description index. process checks the edit-schema permission, opens the index,
 * then sends GET to the export path and POST to the import path. Export writes the selected groups
 * and the descriptions they match as JSON entries at the custom tool's workspace paths, adds a
 * version entry, and buffers the whole archive in memory. Import reads the uploaded archive twice
 * from one marked stream, first for the descriptions entry and then for the groups entry, and
 * stores each list into the index.
 */
package com.melnevo.service.project;

import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that allows to import/export external findings descriptions/groups.
 */
@ASolmeRioService(id = "import-export-external-findings-groups-descriptions", type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for importing/exporting external findings groups or descriptions.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The external findings groups and descriptions as a zip archive.", description = "Downloads external findings groups and descriptions as a zip archive"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the external findings page.", description = "Uploads external findings groups and/or descriptions put from a zip archive") })
public class ExternalFindingsImportExportService extends SolmeRioServiceBase {

	/** The anchor used to jump to external findings configuration page */
	private static final String EXTERNAL_FINDINGS_VIEW_ANCHOR = "external-findings-descriptions";

	/**
	 * Name for download zip file containing custom external findings descriptions and
	 * groups.
	 */
	public static final String FINDINGS_ZIP_FILE_NAME = "custom-findings-descriptions";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the index is opened, so both download and upload
		// require the edit-schema permission.
		getPermissions().checkEditExternalFindingsSchema();
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class,
				null);

		switch (query.getMethod()) {
		case GET:
			return exportExternalFindings(query, index);
		case POST:
			return importExternalFindings(query, index);
		default:
			// Any method other than GET or POST, such as PUT or DELETE, ends here.
			throw new MethodNotSupportedException(query);
		}
	}

	/** Exports external findings as a zip file */
	private static HttpResult exportExternalFindings(HttpQuery query,
			ExternalFindingsGroupDescriptionIndex index) throws StorageException, ServiceException {
		// The archive is built fully in memory because the result takes the content as a byte
		// array.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			// The query target serves as the group name, and an empty target exports all groups
			// and all descriptions.
			saveFindingsAndMelnevoVersionToZipStream(index, query.getTarget(), outputStream);

			return new HttpResult(EMimeType.ZIP, true, outputStream.toByteArray(),
					HttpResult.getFileDownloadHeader(FINDINGS_ZIP_FILE_NAME, "zip"));
		} catch (IOException e) {
			// Only zip writing errors are wrapped here; a BadRequestException for an unknown group
			// propagates unchanged because it is already a ServiceException.
			throw new InternalServiceException("Could not create zip file for download", e);
		}
	}

	/**
	 * Saves the external findings and groups for the given group target (global or a
	 * specific group) into the given outputStream in zip format.
	 */
	private static void saveFindingsAndMelnevoVersionToZipStream(ExternalFindingsGroupDescriptionIndex index,
			String groupName, OutputStream outputStream)
			throws IOException, StorageException, BadRequestException {
		// Closing this zip stream also closes the wrapped stream, which has no effect on a
		// ByteArrayOutputStream, so the caller can still read its bytes afterwards.
		ZipOutputStream findingsZipOutputStream = new ZipOutputStream(outputStream);
		String customGroupsFileName = ExternalAnalysisFindingsConfiguration
				.getExternalFindingGroupsWorkspacePath(EAnalysisTool.CUSTOM);

		// An unknown group name throws before any zip entry has been written.
		List<ExternalAnalysisGroup> groups = getGroups(groupName, index);
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream,
				StringUtils.stringToBytes(JsonUtils.serializeToJSON(groups)),
				customGroupsFileName);

		// Without a group name every description passes the filter.
		Predicate<ExternalFindingsDescription> filter = x -> true;
		if (!StringUtils.isEmpty(groupName)) {
			// With a group name, getGroups returned exactly one group, and its mapping is compiled
			// as a regex. The whole type id must match, so mapping "CUSTOM-.*" keeps "CUSTOM-1"
			// but drops "X-CUSTOM-1".
			Pattern pattern = Pattern.compile(groups.get(0).getMapping());
			filter = description -> pattern.matcher(description.getTypeId()).matches();
		}

		String customDescriptionsFileName = ExternalAnalysisFindingsConfiguration
				.getExternalFindingDescriptionsWorkspacePath(EAnalysisTool.CUSTOM);
		// The entry names come from the CUSTOM tool's workspace paths, which are the same paths
		// the import side extracts.
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream, StringUtils.stringToBytes(JsonUtils
						.serializeToJSON(CollectionUtils.filter(index.getDescriptions(), filter))),
				customDescriptionsFileName);
		// The version entry is written last, and the close that follows writes the zip directory.
		// The caller must not read the bytes before this method returns.
		BackupWriter.writeVersionEntry(findingsZipOutputStream);
		findingsZipOutputStream.close();
	}

	/** Returns all groups in case groupName is empty and the selected group otherwise */
	private static List<ExternalAnalysisGroup> getGroups(String groupName,
			ExternalFindingsGroupDescriptionIndex index) throws StorageException, BadRequestException {
		// An empty or missing name selects every group in the index.
		if (StringUtils.isEmpty(groupName)) {
			return index.getGroups();
		} else {
			ExternalAnalysisGroup group = index.getGroup(groupName);
			if (group == null) {
				throw new BadRequestException("Group " + groupName + " not found!");
			}
			return Collections.singletonList(group);
		}
	}

	/**
	 * Imports external findings from an uploaded zip file. Either the findings
	 * descriptions, or findings groups might be imported depending on the content of the
	 * uploaded zip.
	 */
	private HttpResult importExternalFindings(HttpQuery query, ExternalFindingsGroupDescriptionIndex index)
			throws InternalServiceException {
		// The parameter name must match the form field of the upload.
		List<LazyMultiPartContent> findingsMultipartInfos = HttpRequestUtils
				.getMultipartDataForParameterName("custom-findings-descriptions-file", query);

		try {
			String customDescriptionsFileName = ExternalAnalysisFindingsConfiguration
					.getExternalFindingDescriptionsWorkspacePath(EAnalysisTool.CUSTOM);
			String customGroupsFileName = ExternalAnalysisFindingsConfiguration
					.getExternalFindingGroupsWorkspacePath(EAnalysisTool.CUSTOM);
			// Only the first uploaded part is read. If no part was sent, get(0) throws
			// IndexOutOfBoundsException, which the catch below does not handle.
			InputStream inputStream = findingsMultipartInfos.get(0).asStream();

			// The mark is set with the largest read limit so that the reset before the groups pass
			// can rewind over the whole archive. This depends on the stream supporting mark and
			// reset.
			inputStream.mark(Integer.MAX_VALUE);
			// Descriptions are stored before groups, so if the groups step fails, the descriptions
			// already stored remain in the index.
			saveDescriptions(
					ZipFileUtils.extractEntryAsString(new ZipInputStream(inputStream), customDescriptionsFileName),
					index);

			// The rewind lets a fresh ZipInputStream scan the archive from its start for the
			// groups entry.
			inputStream.reset();
			saveGroups(ZipFileUtils.extractEntryAsString(new ZipInputStream(inputStream), customGroupsFileName),
					index);
			// The redirect lands on the external findings part of the project page.
			return redirectIfInteractive(query, "/project.html#" + EXTERNAL_FINDINGS_VIEW_ANCHOR);
		} catch (InternalServiceException | IOException e) {
			// Failures from both store steps are wrapped again here under one import message.
			throw new InternalServiceException("Could not import findings", e);
		}
	}

	/**
	 * Stores the external findings descriptions found in the findings json object in the
	 * given index.
	 */
	private static void saveDescriptions(String findingsJson, ExternalFindingsGroupDescriptionIndex index)
			throws InternalServiceException {
		try {
			// The entry must hold a JSON array of descriptions, the form that export writes.
			ExternalFindingsDescription[] descriptions = JsonUtils.deserializeFromJson(findingsJson,
					ExternalFindingsDescription[].class);
			// Parse and storage errors are both turned into an InternalServiceException, so a
			// malformed entry stops the import.
			index.storeDescriptions(Arrays.asList(descriptions));
		} catch (SolmeRioException | IOException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Stores the external findings groups found in the findings json object in the given
	 * index.
	 */
	private static void saveGroups(String findingsJson, ExternalFindingsGroupDescriptionIndex index)
			throws InternalServiceException {
		try {
			// The entry must hold a JSON array of groups, mirroring the export format.
			ExternalAnalysisGroup[] groups = JsonUtils.deserializeFromJson(findingsJson,
					ExternalAnalysisGroup[].class);
			index.storeGroups(Arrays.asList(groups));
		} catch (SolmeRioException | IOException e) {
			throw new InternalServiceException(e);
		}
	}
}
