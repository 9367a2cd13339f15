package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ExternalAnalysisImportInfo} for metric schema changes, which don't have an assigned uniform path.
 *
 */
public class ExternalAnalysisImportInfoMetricSchemaChange extends
		ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	private final List<MetricSchemaChangeEntry> metricChanges;

	/**
	 * Since the metric schema changes don't have an assigned uniform path, we have to provide one here.
	 */
	private static final String METRIC_SCHEMA_CHANGE_UNIFORM_PATH = "metric-schema-change";

	/**
	 * Every instance uses the fixed path metric-schema-change, so the path alone does not tell two
	 * schema-change imports apart. The entries are copied into a new list.
	 */
	public ExternalAnalysisImportInfoMetricSchemaChange(List<MetricSchemaChangeEntry> metricSchemaChangeEntries) {
		super(METRIC_SCHEMA_CHANGE_UNIFORM_PATH);
		this.metricChanges = new ArrayList<>(metricSchemaChangeEntries);
	}

	/** {@inheritDoc} */
	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return CollectionUtils.asUnmodifiable(metricChanges);
	}

	@Override
	public ExternalAnalysisResultMetricSchemaChange createAnalysisResult() {
		// The result receives the internal list, not the read-only view that getData returns.
		return new ExternalAnalysisResultMetricSchemaChange(metricChanges);
	}
}
