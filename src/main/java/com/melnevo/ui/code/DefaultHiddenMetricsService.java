/*
 * Reports which metric keys the web UI should hide by default for a project path. The required
 * optionName parameter is looked up in the global user option index. Only when nothing is stored
 * for one of the two container-visibility option names are hidden metrics computed from the path's
 * metric directory schema. Every other case returns an empty list, which shows all metrics.
 */
package com.melnevo.ui.code;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.ui.option.CodeContainerVisibleMetricsOption;

import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Provides metrics that should be hidden by default for a specific {@link UserOptionIndex}. */
@ASolmeRioService(id = "default-hidden-metrics", scopes = ESolmeRioServiceScope.PROJECT,
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the metrics that are hidden by default.")
public class DefaultHiddenMetricsService extends ResourceServiceBase {

	/** The query parameter with the option name. */
	private static final String OPTION_NAME_PARAMETER = "optionName";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive)
			throws ServiceException, StorageException {
		query.requireParameter(OPTION_NAME_PARAMETER);
		String optionName = query.getStringParameter(OPTION_NAME_PARAMETER);

		UserOptionIndex optionIndex = openGlobalIndex(UserOptionIndex.class, null);
		IOption option = optionIndex.getValue(optionName);
		// A stored value means the user already chose which metrics are visible, so the default
		// hiding no longer applies. Unrecognised option names also fall through to the empty list.
		if (option == null
				&& (optionName.equals("code.container.metrics.visibility")
				|| optionName.equals("architecture.container.metrics.visibility"))) {
			return calculateHiddenMetrics(uniformPath);
		} else {
			// show all metrics
			return serializeObjectToHttp(CollectionUtils.emptyList(), query);
		}
	}

	/**
	 * Returns a list of all metric keys that should be hidden. This is all metrics that do not appear in
	 * {@link CodeContainerVisibleMetricsOption#DEFAULT_VISIBLE_METRICS}.
	 */
	private List<String> calculateHiddenMetrics(String uniformPath) throws StorageException {
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);
		// Keeps each schema entry whose name is not among the default visible metrics and maps it
		// to its name. For example, with entries LOC and Findings and only LOC visible by default,
		// the result is [Findings].
		return CollectionUtils.filterAndMap(schema.getEntries(),
				e -> !CodeContainerVisibleMetricsOption.DEFAULT_VISIBLE_METRICS.contains(e.getName()),
				MetricDirectorySchemaEntry::getName);
	}

}
