/*
 * Answers GET requests for a project path with a list of threshold group assessments, serialized
 * through the resource service base. processQuery insists on the configuration parameter.
 * computeAssessmentResult then reads it, turns an optional baseline commit into a history access
 * option and takes the evaluation date from the requested history timestamp. It hands all of this
 * to MetricAssessmentComputation. Threshold configuration errors become an empty list only for the
 * "Sidebar Default" configuration and an InternalServiceException otherwise. The content hash
 * mixes in the threshold configuration index hash, so it changes when that index's hash changes.
 */
package com.melnevo.service.metrics.assessment;

import com.melnevo.index.metrics.assessment.GroupAssessment;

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
 * Provides the assessment result as a list of metrics and their assessment.
 */
@ASolmeRioService(id = "metric-assessment", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description =
        "Provides a list of metrics and their assessment for a given path and threshold configuration")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List of Assessments of Metric Threshold Groups",
        description = "Returns a list of assessments for the given uniform path")
@ASolmeRioServiceParameterDocs({
        // The documented name points at the constant, so the documentation and the parameter
        // lookup use the same key.
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricAssessmentService.THRESHOLD_CONFIGURATION_PARAMETER, description =
                "Id of the metric threshold configuration.", required = true),
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "baseline", description =
                "The timestamp used as baseline for trends. If this parameter is missing, no trend is"
                        + " computed.") })
public class MetricAssessmentService extends ResourceServiceBase {
    /**
     * The parameter key for a {@link String} containing the id of the metric threshold configuration
     */
    public static final String THRESHOLD_CONFIGURATION_PARAMETER = "configurationName";

    @Override
    protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
            boolean recursive) throws ServiceException, StorageException {
        // The check happens here because computeAssessmentResult is public and static and reads
        // the parameter without checking it itself.
        query.requireParameter(THRESHOLD_CONFIGURATION_PARAMETER);
        return serializeObjectToHttp(computeAssessmentResultAndHandleFailures(query, uniformPath, historyAccessOption), query);
    }

    /**
     * Computes the result of the assessment.
     */
    protected List<GroupAssessment> computeAssessmentResultAndHandleFailures(HttpQuery query, String uniformPath,
                                                                             HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {
        try {
            // The service info serves as the IStorageInfo, and its logger is the one used for
            // baseline parsing errors.
            return computeAssessmentResult(query, getServiceInfo(), uniformPath, historyAccessOption, getServiceInfo().getLogger(), getUser());
        } catch (MetricThresholdConfigurationException e) {
            return handleMetricThresholdConfigurationException(query, e);
        }
    }


    private List<GroupAssessment> handleMetricThresholdConfigurationException(HttpQuery query, MetricThresholdConfigurationException exception) throws ServiceException {
        // Calling equals on the literal means a null parameter value does not cause a
        // NullPointerException; it simply falls through to the exception below.
        if ("Sidebar Default".equals(query.getStringParameter(THRESHOLD_CONFIGURATION_PARAMETER))) {
            // For the sidebar configuration the error is only logged and an empty result is returned.
            getLogger().error("Sidebar assessment computation failed", exception);
            return Collections.emptyList();
        }
        // Any configuration other than "Sidebar Default" turns the configuration error into an
        // internal service error.
        throw new InternalServiceException(exception);
    }

    /**
     * Computes the result of the assessment.
     */
    public static List<GroupAssessment> computeAssessmentResult(HttpQuery query, IStorageInfo storageInfo, String uniformPath, HistoryAccessOption historyAccessOption, ILogger logger,
                                                                User currentUser) throws ServiceException, StorageException, MetricThresholdConfigurationException {
        String thresholdConfigurationName = query.getStringParameter(THRESHOLD_CONFIGURATION_PARAMETER);
        // A baseline that cannot be resolved is only logged, and the computation then runs with a
        // null baseline.
        Optional<HistoryAccessOption> baselineHistoryOption = retrieveBaselineHistoryAccessOption(query,
                storageInfo.getProjectStorageSystem(), logger);
        // The evaluation date comes from the requested timestamp, or the current time if the
        // access option has none, and picks which threshold configuration applies.
        Date evaluationDate = new Date(historyAccessOption.getTimestampOrNow());

        MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(
                thresholdConfigurationName, evaluationDate, storageInfo, currentUser);

        // MetricAssessmentComputation returns an empty list when no metric directory entry exists
        // at the current access option; otherwise it returns one GroupAssessment per transitive
        // threshold group.
        return assessmentComputation.computeAssessment(uniformPath, historyAccessOption,
                baselineHistoryOption.orElse(null));
    }

    private static Optional<HistoryAccessOption> retrieveBaselineHistoryAccessOption(HttpQuery query,
                                                                                     SchemaAwareStorageSystem storageSystem, ILogger logger) {
        // Only the key's presence is checked, so an empty or malformed value still goes to parsing
        // below.
        if (!query.getParameters().containsKey("baseline")) {
            return Optional.empty();
        }

        try {
            // The commit descriptor index is passed as a supplier, so the parser opens it through
            // the project storage system only when it calls the supplier.
            CommitDescriptor baseline = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(
                    query.getStringParameter("baseline"),
                    () -> storageSystem.openProjectIndex(CommitDescriptorIndex.class, null));

            // The resolved commit becomes a timestamp read on its own branch: a baseline on branch
            // "main" at timestamp T reads history of "main" at T.
            return Optional.of(HistoryAccessOption.readTimestamp(baseline.getBranchName(), baseline.getTimestamp()));
        } catch (StorageException e) {
            // Only StorageException is caught; other exceptions thrown while parsing the baseline
            // reach the caller.
            logger.error("Error parsing baseline: " + query.getStringParameter("baseline"), e);
            return Optional.empty();
        }
    }

    // An MD5 digest of the base hash concatenated with the threshold configuration index hash, so
    // a change in either gives a different content hash.
    @Override
    public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
        // combines the base hash with the hash of the threshold configuration index
        return Digester.createMD5Digest(super.generateContentHash(query)
                + MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
    }

}
