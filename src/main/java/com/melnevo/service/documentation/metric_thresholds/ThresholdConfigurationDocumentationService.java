/*
 * Serves a GET-only, global-scope request that returns a Markdown document describing one metric
 * threshold configuration as a file download. The configuration is named by the threshold
 * parameter and loaded from the global threshold index without its base configuration.
 * ThresholdDocumentation renders it through a Layouter wrapping a MarkdownLayout, and the text is
 * returned with a download header. A missing parameter or an unknown name ends the request with a
 * BadRequestException before any rendering.
 */
package com.melnevo.service.documentation.metric_thresholds;

import com.melnevo.service.documentation.layout.Layouter;
import com.melnevo.service.documentation.layout.MarkdownLayout;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to generate documentation of a threshold configuration. GET request is
 * mandatory for downloading the documentation (as HTTP headers need to be set,
 * e.g. for download filename).
 */
@ASolmeRioService(id = ThresholdConfigurationDocumentationService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns documentation of a threshold configuration.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Threshold configuration document", description = "The method returns a document describing the specified threshold configuration. ")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = ThresholdConfigurationDocumentationService.PARAMETER_THRESHOLD, description = "Name of the threshold configuration for which the documentation should be generated", required = true)
public class ThresholdConfigurationDocumentationService extends SolmeRioServiceBase {

	/** Parameter for the threshold configuration. */
	protected static final String PARAMETER_THRESHOLD = "threshold";

	/** Service name */
	public static final String SERVICE_NAME = "threshold-configuration-documentation";

	/**
	 * Process a request to generate the markdown documentation of a threshold
	 * configuration.
	 */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

			// Any other HTTP method is rejected here, before the configuration is looked up.
			query.checkMethod(EHttpMethod.GET);
			return handleGetQuery(query);
	}

	/**
	 * Handle a get query.
	 */
	private HttpResult handleGetQuery(HttpQuery query) throws StorageException, ServiceException {

		MetricThresholdConfiguration configuration = getMetricThreshold(query);

		// ThresholdDocumentation, named after the configuration, writes its heading, intro text
		// and one table per threshold group through this layouter, and layout returns the
		// assembled text.
		Layouter layouter = new Layouter(new MarkdownLayout());
		ThresholdDocumentation thresholdDocumentation = new ThresholdDocumentation(configuration.getName(), configuration);
		String thresholdProfileDocumentation = thresholdDocumentation.layout(layouter);

		// The configuration name and "md" are passed as the download file name and extension.
		return createTextResult(thresholdProfileDocumentation,
				HttpResult.getFileDownloadHeader(configuration.getName(), "md"));
	}

	/**
	 * Returns the specified metric threshold configuration. Throws a
	 * BadRequestException if no configuration could be found for the given name.
	 */
	private MetricThresholdConfiguration getMetricThreshold(HttpQuery query)
			throws StorageException, BadRequestException {

		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = openGlobalIndex(
				MetricThresholdConfigurationIndex.class, null);

		String configurationName = query.getStringParameter(PARAMETER_THRESHOLD);
		// Only an absent parameter is rejected here. A name that is present but unknown fails at
		// the lookup below.
		if (configurationName == null) {
			throw new BadRequestException("No parameter '" + PARAMETER_THRESHOLD + "' provided.");
		}

		// The base configuration is not loaded here. ThresholdDocumentation later calls
		// computeTransitiveMetricThresholdGroups on the result, and if that throws, the tables are
		// left out.
		MetricThresholdConfiguration thresholds = metricThresholdConfigurationIndex
				.getConfigurationWithoutLoadingBaseConfiguration(configurationName);
		// A null result means no configuration has this name, and it becomes a BadRequestException
		// that names the requested configuration.
		if (thresholds == null) {
			throw new BadRequestException("Threshold configuration '" + configurationName + "' not found.");
		}
		return thresholds;
	}
}
