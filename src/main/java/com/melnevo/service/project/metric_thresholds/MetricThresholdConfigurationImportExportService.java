/*
 * Exports and imports metric threshold configurations over HTTP. process opens the global metric
 * threshold index once and passes it to the export path for GET or the import path for POST; any
 * other method is rejected. Export strips the .tsthresholds suffix from the request target to get
 * the configuration name, checks view permission and loads the configuration without its base
 * configuration. It then wraps the configuration in a versioned file download. Import reads every
 * uploaded part under one multipart parameter, creates a configuration from each part's bytes and
 * then redirects an interactive caller to the thresholds view.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import java.util.List;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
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
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for importing/exporting metric thresholds
 */
@ASolmeRioService(id = MetricThresholdConfigurationImportExportService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for importing/exporting metric threshold configurations.")
@ASolmeRioServiceMethodDocs({
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The metric thresholds as a download.", description = "Downloads the metric thresholds with the name given after the slash."),
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the metric thresholds page.", description = "Adds the uploaded metric thresholds from backup."),
})
public class MetricThresholdConfigurationImportExportService extends SolmeRioServiceBase {

    /**
     * name for this service
     */
    public static final String SERVICE_NAME = "metric-threshold-configuration-export";

    /**
     * name of the view to redirect to
     */
    private static final String METRIC_THRESHOLD_CONFIGURATION_VIEW_NAME = "metric-threshold-configuration";

    /**
     * multipart data parameter name for multipart request
     */
    private static final String MULTIPART_DATA_PARAMETER_NAME = "metricThresholdConfigurationData";

    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

        // The index is opened before the method dispatch so both paths share one instance. It is
        // opened even for unsupported methods, which then fail in the default branch.
        MetricThresholdConfigurationIndex metricThresholdIndex = openGlobalIndex(
                MetricThresholdConfigurationIndex.class, null);

        switch (query.getMethod()) {
        case GET:
            return exportMetricThresholdsConfiguration(query, metricThresholdIndex);
        case POST:
            return importMetricThresholdsConfiguration(query, metricThresholdIndex);
        default:
            throw new MethodNotSupportedException(query);
        }
    }

    /**
     * imports metric thresholds
     */
    public HttpResult importMetricThresholdsConfiguration(HttpQuery query,
            MetricThresholdConfigurationIndex metricThresholdIndex) throws ServiceException {

        // Every part sent under metricThresholdConfigurationData is imported. An empty list skips
        // the loop and goes straight to the redirect.
        List<LazyMultiPartContent> metricThresholdsData = HttpRequestUtils
                .getMultipartDataForParameterName(MULTIPART_DATA_PARAMETER_NAME, query);
        // The storage system is fetched once outside the loop and reused for every part.
        SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
        for (LazyMultiPartContent data : metricThresholdsData) {
            // Each part is read fully into memory as a byte array, and the caller's permissions
            // are handed over with it. An exception on one part leaves the loop, so parts handled
            // before it stay processed while later ones are not.
            MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data.asByteArray(), metricThresholdIndex,
                    getServiceInfo().getSpecificationLoader(), getPermissions(), true, globalStorageSystem);
        }

        // The fragment opens the project page on the thresholds view, giving
        // /project.html#metric-threshold-configuration.
        return redirectIfInteractive(query, "/project.html#" + METRIC_THRESHOLD_CONFIGURATION_VIEW_NAME);
    }

    /**
     * Exports a metric threshold configuration
     */
    public HttpResult exportMetricThresholdsConfiguration(HttpQuery query,
            MetricThresholdConfigurationIndex metricThresholdIndex) throws StorageException, ServiceException {
        // For example, a target of default.tsthresholds gives the configuration name default.
        String metricThresholdConfigurationName = StringUtils.stripSuffix(query.getTarget(), ".tsthresholds");

        // The view check runs on the name before the index lookup, so its outcome does not depend
        // on whether the configuration exists.
        getPermissions().checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
                metricThresholdConfigurationName, EBasicPermission.VIEW);

        // Only this configuration is loaded, not its base configuration, so the download holds it
        // as stored.
        MetricThresholdConfiguration metricThresholdConfiguration = metricThresholdIndex
                .getConfigurationWithoutLoadingBaseConfiguration(metricThresholdConfigurationName);

        // A name that matches no configuration is reported as a bad request that quotes the name.
        if (metricThresholdConfiguration == null) {
            throw new BadRequestException(
                    "Metric threshold configuration '" + metricThresholdConfigurationName + "' not found!");
        }

        // The configuration is tagged with the current format version and sent as a file download
        // named after the configuration, with the extension tsthresholds.
        return MelnevoVersionContainer.toHttpResult(metricThresholdConfiguration,
                EMetricThresholdConfigurationVersion.CURRENT_VERSION,
                HttpResult.getFileDownloadHeader(metricThresholdConfigurationName, "tsthresholds"),
                new String[0]);
    }

}
