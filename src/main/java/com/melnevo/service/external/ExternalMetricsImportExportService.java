/*
 * Moves the external metric descriptions in and out as a zip archive. GET serializes all entries
 * of the global descriptions index to JSON, writes them to the entry
 * "custom-external-metrics/metric-entries.json" together with a version entry, and returns the
 * archive as a file download. POST reads that same entry from an uploaded zip, validates the
 * entries against all analysis profiles and the existing descriptions, stores them, and then
 * redirects to the descriptions view. Because both directions use the same entry path, an exported
 * file can be imported again. Storage and I/O errors are rethrown as internal service exceptions.
 */
package com.melnevo.service.external;

import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Import/export service for {@link ExternalMetricsDescriptionIndex} metrics. The exported zip contains a JSON file
 * with the metric entries.
 */
@ASolmeRioService(
		id = ExternalMetricsImportExportService.SERVICE_NAME,
		type = ESolmeRioServiceType.WEB_UI,
		scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Service for importing/exporting external metrics.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "External metrics in a zip file", description = "Downloads external metrics as a zip file."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the external findings page.", description = "Uploads external metrics from zip file into Melnevo")
})
public class ExternalMetricsImportExportService extends SolmeRioServiceBase {

	/**
	 * The name of this service
	 */
	public static final String SERVICE_NAME = "custom-metrics-import-export";
	/**
	 * The parameter name in which the import can send the data.
	 */
	public static final String METRICS_FILE_INPUT_PARAMETER = "metrics-descriptions-import-file";
	private static final String EXPORT_FILE_NAME = "custom-metric-descriptions";
	private static final String EXTERNAL_FINDINGS_VIEW_URL = "/project.html#external-metric-descriptions";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The edit permission is checked before the method, so even exporting with GET requires
		// the right to edit the metrics schema.
		getPermissions().checkEditExternalMetricsSchema();

		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);

		// After `checkMethod` only GET and POST are left, so the else branch is the GET export.
		if (query.getMethod() == EHttpMethod.POST) {
			return importExternalMetrics(query);
		} else {
			return exportExternalMetrics();
		}
	}

	private HttpResult exportExternalMetrics() throws ServiceException {
		// The bytes are read only after `saveMetricsAndMelnevoVersionToZipStream` has closed the
		// zip stream, which is when the archive is completed.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			saveMetricsAndMelnevoVersionToZipStream(outputStream);

			return new HttpResult(EMimeType.ZIP, true, outputStream.toByteArray(),
					HttpResult.getFileDownloadHeader(EXPORT_FILE_NAME, "zip"));
		} catch (SolmeRioException | IOException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	private void saveMetricsAndMelnevoVersionToZipStream(OutputStream outputStream)
			throws SolmeRioException, IOException {
		ZipOutputStream findingsZipOutputStream = new ZipOutputStream(outputStream);

		// All stored metrics are written as one JSON array, which is the format the import below
		// deserializes into `MetricSchemaChangeEntry[]`.
		byte[] metricsAsBytes =
				StringUtils.stringToBytes(JsonUtils.serializeToJSON(openGlobalIndex(ExternalMetricsDescriptionIndex.class, null).getAllMetrics()));
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream, metricsAsBytes,
				"custom-external-metrics/metric-entries.json");

		BackupWriter.writeVersionEntry(findingsZipOutputStream);

		// Closing the `ZipOutputStream` writes the archive's central directory. Without it, the
		// downloaded bytes would not form a complete zip file.
		findingsZipOutputStream.close();
	}

	private HttpResult importExternalMetrics(HttpQuery query) throws ServiceException {
		List<LazyMultiPartContent> findingsMultipartInfos =
				HttpRequestUtils.getMultipartDataForParameterName(METRICS_FILE_INPUT_PARAMETER, query);
		try {
			// Only the first file uploaded under the import parameter is read, and any further
			// files are ignored.
			InputStream inputStream = findingsMultipartInfos.get(0).asStream();
			// The entry is looked up by the same path that the export writes, so the import does
			// not depend on any other entries in the archive.
			String metricsJson = ZipFileUtils.extractEntryAsString(new ZipInputStream(inputStream),
					"custom-external-metrics/metric-entries.json");
			List<MetricSchemaChangeEntry> schemaEntries = Arrays.asList(JsonUtils.deserializeFromJson(metricsJson,
					MetricSchemaChangeEntry[].class));

			// The entries are validated against all analysis profiles and then against the
			// existing descriptions before `putMetrics`, so a rejected import stores nothing.
			List<AnalysisProfile> allProfiles =
					GlobalMetricSchemaService.getAllAnalysisProfiles(openGlobalIndex(AnalysisProfileIndex.class, null));
			ILogger logger = getLogger();
			ExternalMetricsUtils.validateEntries(schemaEntries, allProfiles, logger,
					getServiceInfo());
			ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex =
					openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
			CustomExternalMetricsConfiguration.validateCustomExternalMetrics(schemaEntries,
					externalMetricsDescriptionIndex);
			externalMetricsDescriptionIndex.putMetrics(schemaEntries);

			// The redirect leads to the external metric descriptions view once the metrics have
			// been stored.
			return redirectIfInteractive(query, EXTERNAL_FINDINGS_VIEW_URL);
		} catch (SolmeRioException | IOException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}
}
