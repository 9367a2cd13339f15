/*
 * Shared base for the threshold path services. It defines the configuration, start and end
 * parameters, and the helpers that turn a request into an evaluation date and a timespan.
 * Subclasses first resolve a MetricThresholdIdentifier and call getTimeTravelDate,
 * getStartDateOfTimespan and getEndDateOfTimespan. They then hand the results to
 * computeThresholdPath, which delegates to EvaluatedMetricThresholdPath.createWithinRange. The
 * content hash adds the threshold configuration index hash to the resource service's own hash.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.EvaluatedMetricThresholdPath;

import java.util.Date;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Service for evaluating a {@link MetricThresholdConfiguration} on time.
 * Delivers a {@link EvaluatedMetricThresholdPath}.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = MetricThresholdPathServiceBase.THRESHOLD_CONFIGURATION_NAME_PARAMETER, description = "Metric threshold configuration.", required = true),
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = MetricThresholdPathServiceBase.TIMESPAN_START_DATE_PARAMETER, description = "Start timestamp of timespan we look for. If omitted the timestamp of the first commit is used."),
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = MetricThresholdPathServiceBase.TIMESPAN_END_DATE_PARAMETER, description = "End timestamp of timespan we look for. If omitted the implicit value of the 't' parameter is used.")
})
public abstract class MetricThresholdPathServiceBase extends ResourceServiceBase {

	/**
	 * Name of threshold configuration.
	 */
	public static final String THRESHOLD_CONFIGURATION_NAME_PARAMETER = "configuration";

	/**
	 * Start date of timespan we look for.
	 */
	public final static String TIMESPAN_START_DATE_PARAMETER = "start";

	/**
	 * End date of timespan we look for.
	 */
	public final static String TIMESPAN_END_DATE_PARAMETER = "end";

	/**
	 * Computes an {@link EvaluatedMetricThresholdPath} from the given
	 * parameters.
	 */
	protected EvaluatedMetricThresholdPath computeThresholdPath(String thresholdConfigurationName,
			MetricThresholdIdentifier thresholdIdentifier, Date timeSpanStartDate, Date timeSpanEndDate,
			Date timeTravelDate) throws StorageException, InternalServiceException {
		try {
			// The identifier is split into group and display name. The evaluation date is passed
			// before the range bounds, which is the reverse of this method's own parameter order.
			return EvaluatedMetricThresholdPath.createWithinRange(thresholdConfigurationName,
					thresholdIdentifier.getGroupName(), thresholdIdentifier.getThresholdDisplayName(), timeTravelDate,
					timeSpanStartDate, timeSpanEndDate, getServiceInfo());
		} catch (MetricThresholdConfigurationException e) {
			// The message names both the configuration and the threshold, so the failing
			// combination can be seen in the error without the cause.
			throw new InternalServiceException("Threshold path computation failed for configuration "
					+ thresholdConfigurationName + " with threshold " + thresholdIdentifier.toString(), e);
		}
	}

	/**
	 * Return the desired start date of the path/time scale.
	 */
	protected static Date getStartDateOfTimespan(HttpQuery query, IStorageInfo storageInfo)
			throws BadRequestException, StorageException {
		// The default of -1 marks an absent start parameter.
		long specifiedStartTimestamp = query.getLongParameter(TIMESPAN_START_DATE_PARAMETER, -1);

		// Only strictly positive values count as given. For example, start=1000 yields Date(1000),
		// while start=0 or start=-3 falls back to the log.
		if (specifiedStartTimestamp > 0) {
			return new Date(specifiedStartTimestamp);
		}

		// Infer from log
		long firstLogEntryTimestamp = storageInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryLogIndex.class, null).getOldestTimestamp();
		// With no usable start, the range begins at the oldest timestamp in the project's
		// repository log index.
		return new Date(firstLogEntryTimestamp);
	}

	/**
	 * Return the desired end date of the path/time scale.
	 */
	protected static Date getEndDateOfTimespan(HttpQuery query, Date timeTravelDate) throws BadRequestException {
		// The default of -1 marks an absent end parameter.
		long specifiedEndTimestamp = query.getLongParameter(TIMESPAN_END_DATE_PARAMETER, -1);

		// The rule differs from the start date: only negative values count as absent, so end=0
		// yields Date(0). end=-5 yields the time-travel date.
		if (specifiedEndTimestamp < 0) {
			return timeTravelDate;
		} else {
			return new Date(specifiedEndTimestamp);
		}
	}

	@Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
		// The configuration index hash is mixed in, so the digest changes whenever that index's
		// content hash changes, even if the query is the same.
		return Digester.createMD5Digest(super.generateContentHash(query)
				+ MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
	}

	/**
	 * Return the time travel timestamp specified by the user.
	 */
	protected Date getTimeTravelDate(HistoryAccessOption historyAccessOption) {
		// Timestamp for data lookup
		Date timeTravelDate = new Date(historyAccessOption.getTimestampOrNow());
		// Whatever getTimestampOrNow gives for the request's history option is wrapped as a Date.
		// Subclasses use it as the evaluation date and as the default end.
		return timeTravelDate;
	}

}
