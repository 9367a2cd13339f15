/*
 * Serves the project-scoped web endpoint that returns group metric assessments for a path.
 * processQuery requires the configuration name parameter, computes the assessments through
 * computeAssessmentResult and serializes them for the response. computeAssessmentResult, static so
 * other bindings can call it, reads the configuration name, resolves an optional baseline commit
 * from the "baseline" parameter, fixes the evaluation date from the history access option and
 * delegates to MetricAssessmentComputation. A threshold configuration error becomes an
 * InternalServiceException, except for the "Sidebar Default" configuration, which is logged and
 * answered with an empty list.
 */
package com.melnevo.service.metrics.assessment;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Returns a list of metrics and their assessment for a given path and threshold configuration.
 */
@ASolmeRioService(id = "metric-assessment", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides a list of metrics and their assessment for a given path and threshold configuration")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List of Assessments of Metric Threshold Groups", description = "Returns a list of assessments for the given uniform path")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricAssessmentService.THRESHOLD_CONFIGURATION_PARAMETER, description = "Id of the metric threshold configuration.", required = true),
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "baseline", description = "The timestamp used as baseline for trends. If this parameter is missing, no trend is computed.")})
public class MetricAssessmentService extends ResourceServiceBase {

    /** Parameter for the name of the threshold configuration to use. */
    public static final String THRESHOLD_CONFIGURATION_PARAMETER = "configurationName";

    @Override
    protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
                                  boolean recursive) throws ServiceException, StorageException {
        // Checked before any computation, so the static method below relies on this caller having
        // validated the parameter.
        query.requireParameter(THRESHOLD_CONFIGURATION_PARAMETER);

        List<GroupAssessment> assessmentResult = computeAssessmentResultAndHandleFailures(
                query, uniformPath, historyAccessOption);
        return serializeObjectToHttp(assessmentResult, query);
    }

    // Supplies this service's storage info, logger and user; only
    // MetricThresholdConfigurationException is caught here, and every other exception reaches the
    // caller unchanged.
    protected List<GroupAssessment> computeAssessmentResultAndHandleFailures(
            HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption)
            throws BadRequestException, ServiceException, StorageException {
        try {
            return computeAssessmentResult(query, getServiceInfo(), uniformPath, historyAccessOption,
                    getServiceInfo().getLogger(), getUser());
        } catch (MetricThresholdConfigurationException e) {
            return handleMetricThresholdConfigurationException(query, e);
        }
    }

    /** For now, we return an empty result only for the sidebar. Users of this service have to handle this. */
    private List<GroupAssessment> handleMetricThresholdConfigurationException(
            HttpQuery query, MetricThresholdConfigurationException exception) throws ServiceException {
        // Exact string comparison on the raw parameter; any other configuration name, even a
        // similar one, turns the exception into an InternalServiceException.
        if ("Sidebar Default".equals(query.getStringParameter(THRESHOLD_CONFIGURATION_PARAMETER))) {
            getLogger().error("Sidebar assessment computation failed", exception);
            return Collections.emptyList();
        }
        throw new InternalServiceException(exception);
    }

    /** The method may be invoked from other bindings. */
    public static List<GroupAssessment> computeAssessmentResult(HttpQuery query, IStorageInfo storageInfo,
                                                                String uniformPath,
                                                                HistoryAccessOption historyAccessOption,
                                                                ILogger logger,
                                                                User user)
            throws BadRequestException, ServiceException, StorageException, MetricThresholdConfigurationException {
        String thresholdConfigurationName = query.getStringParameter(THRESHOLD_CONFIGURATION_PARAMETER);
        Optional<HistoryAccessOption> baselineHistoryOption = retrieveBaselineHistoryAccessOption(query,
                storageInfo.getProjectStorageSystem(), logger);
        // One evaluation date is derived here from the history access option and used for both
        // configuration lookup and threshold evaluation.
        Date evaluationDate = new Date(historyAccessOption.getTimestampOrNow());
        MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(thresholdConfigurationName,
                evaluationDate, storageInfo, logger,
                user);
        // A missing baseline is passed on as null, and the computation then rates metrics with
        // empty baseline values.
        return assessmentComputation.computeAssessment(uniformPath, historyAccessOption,
                baselineHistoryOption.orElse(null));
    }

    private static Optional<HistoryAccessOption> retrieveBaselineHistoryAccessOption(HttpQuery query,
                                                                                     SchemaAwareStorageSystem storageSystem,
                                                                                     ILogger logger) throws BadRequestException {
        // Without the parameter no baseline option is produced, so trends are computed against no
        // baseline value.
        if (!query.getParameters().containsKey("baseline")) {
            return Optional.empty();
        }

        try {
            // The parameter is resolved against the project's commit descriptor index, which the
            // resolver obtains through the supplied lambda.
            CommitDescriptor baseline = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(query.getStringParameter("baseline"),
                    () -> storageSystem.openProjectIndex(CommitDescriptorIndex.class, null));
            return Optional
                    .of(HistoryAccessOption.readTimestamp(baseline.getBranchName(), baseline.getTimestamp()));
        } catch (StorageException e) {
            // A storage failure while resolving is logged and treated as no baseline, so the
            // request still succeeds with assessments but without a baseline.
            logger.error("Error parsing baseline: " + query.getStringParameter("baseline"), e);
            return Optional.empty();
        }
    }

    @Override
    public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
        // The threshold configuration index hash is appended to the base hash before digesting, so
        // the content hash changes whenever either part changes.
        return Digester
                .createMD5Digest(super.generateContentHash(query)
                        + MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
    }

}
