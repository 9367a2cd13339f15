/*
 * Turns a JSON array of path-and-metrics entries into one metrics import info per entry for the
 * session-based import base class. getImportInfos rejects an empty body, parses the array into
 * ExternalMetricsEntry objects, copies each entry's metric map into a PairList and returns all
 * infos together.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for adding external metrics.
 */
@ASolmeRioService(id = "add-external-metrics", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Allows uploading external metrics to Melnevo.")
public class ExternalMetricsUploadService extends SessionBasedExternalResultsImportServiceBase {

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException {

		String content = query.getContent();

		// Checked before parsing, so an empty body gets a plain BadRequestException instead of a
		// parse error.
		if (StringUtils.isEmpty(content)) {
			throw new BadRequestException("Empty content provided.");
		}

		ExternalMetricsEntry[] findingData = parseObjectFromHttpWithNullCheck(query, ExternalMetricsEntry[].class);
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

		// No merging by path: two entries with the same path produce two separate infos.
		for (ExternalMetricsEntry externalFindingFileData : findingData) {
			PairList<String, Serializable> metrics = new PairList<>();
			// Each value is cast to Serializable. For values bound to Object, Jackson produces
			// strings, numbers, booleans, lists and maps, and all of these pass the cast.
			for (Map.Entry<String, Object> entry : externalFindingFileData.metrics.entrySet()) {
				metrics.add(entry.getKey(), (Serializable) entry.getValue());
			}
			infos.add(new ExternalAnalysisImportInfoMetrics(externalFindingFileData.path, metrics));
		}

		return new ExternalAnalysisImportInfos(infos);

	}

	public static class ExternalMetricsEntry {

		/**
		 * Used only as the JSON keys on the fields and constructor, hence the unused warning is
		 * suppressed.
		 */
		@SuppressWarnings("unused")
		private static final String PATH_PROPERTY = "path";

		@SuppressWarnings("unused")
		private static final String METRICS_PROPERTY = "metrics";

		/** The path of the element to attribute the metrics to. */
		@JsonProperty(PATH_PROPERTY)
		private final String path;

		/** The new metrics. */
		@JsonProperty(METRICS_PROPERTY)
		private final Map<String, Object> metrics;

		@SuppressWarnings("unused")
		@JsonCreator
		public ExternalMetricsEntry(@JsonProperty(PATH_PROPERTY) String path,
									@JsonProperty(METRICS_PROPERTY) Map<String, Object> metrics) {
			this.path = path;
			this.metrics = metrics;
		}

	}

}
