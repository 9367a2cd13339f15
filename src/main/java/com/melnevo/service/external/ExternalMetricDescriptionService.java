/*
 * Keeps the global descriptions of externally computed metrics: GET returns every entry of the
 * descriptions index, PUT parses a JSON array of entries, validates it and stores it, and DELETE
 * removes the single entry named by the request target. PUT and DELETE first check the permission
 * to edit the external metrics schema, while this class makes no permission check for GET. A
 * delete is refused while any analysis profile still uses the metric, which
 * `profileUsesCustomMetric` decides for one profile at a time. The class has no fields, so each
 * request opens the global indexes it needs itself.
 */
package com.melnevo.service.external;

import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generic REST service for modifying or getting information about custom metrics descriptions.
 */
@ASolmeRioService(id = "external-metric", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Service for querying/adding/modifying metrics schema entries.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "metrics", description = "Returns the available external metrics."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "SUCCESS if the entry was deleted."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "SUCCESS", description = "SUCCESS if the new entry was added.")
})
public class ExternalMetricDescriptionService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// There is no `checkMethod` call here, so any method other than GET, PUT and DELETE
		// reaches the default branch and fails as an internal service error rather than as an
		// unsupported method.
		switch (query.getMethod()) {
			case GET:
				return serializeObjectToHttp(
						openGlobalIndex(ExternalMetricsDescriptionIndex.class, null).getAllMetrics(), query);
			case PUT:
				getPermissions().checkEditExternalMetricsSchema();
				return putExternalMetrics(query);
			case DELETE:
				getPermissions().checkEditExternalMetricsSchema();
				return deleteExternalMetrics(query);
			default:
				throw new InternalServiceException("Unsupported method: " + query.getMethod());
		}
	}

	/**
	 * Performs a DELETE request, removing the metric named by the query target.
	 */
	private HttpResult deleteExternalMetrics(HttpQuery query) throws ServiceException, StorageException {
		// The metric name is the request target without its leading slash. For example, target
		// "/loc" gives "loc", while target "/" gives an empty name and is rejected below.
		String metricName = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(metricName)) {
			throw new BadRequestException("Empty content provided.");
		}

		ExternalMetricsDescriptionIndex externalMetricIndex =
				openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
		MetricSchemaChangeEntry metricToBeDeleted = externalMetricIndex.getMetric(metricName);
		// Deleting a name that has no entry does nothing and still returns success, so repeating a
		// DELETE gives the same result.
		if (metricToBeDeleted != null) {
			// The usage check runs before `removeMetric`, so a metric still referenced by a
			// profile is left in the index when the exception is thrown.
			checkMetricInUse(metricName, metricToBeDeleted);

			externalMetricIndex.removeMetric(metricName);
		}
		return createSuccessResult();
	}

	// Collects every profile that uses the metric rather than stopping at the first one, so the
	// error message lists all profile names that must be changed before the delete can succeed.
	private void checkMetricInUse(String metricName, MetricSchemaChangeEntry metricToBeDeleted)
			throws StorageException, BadRequestException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		List<AnalysisProfile> allProfiles = GlobalMetricSchemaService.getAllAnalysisProfiles(analysisProfileIndex);
		List<AnalysisProfile> profilesUsingMetric = allProfiles.stream().filter(profile ->
						profileUsesCustomMetric(metricToBeDeleted, profile))
				.collect(Collectors.toList());
		if (!profilesUsingMetric.isEmpty()) {
			throw new BadRequestException("External metric \"" + metricName + "\" is still used in analysis profile(s) "
					+ CollectionUtils.map(profilesUsingMetric, NamedConfigurableObjectBase::getName));
		}
	}

	/**
	 * Performs a PUT request, storing the metric entries given as JSON content.
	 */
	private HttpResult putExternalMetrics(HttpQuery query) throws ServiceException, StorageException {
		// The content type is checked before the body is read, so a non-JSON request fails without
		// the body being parsed.
		query.checkContentType(EMimeType.JSON);

		String content = query.getContent();
		if (StringUtils.isEmpty(content)) {
			throw new BadRequestException("Empty content provided.");
		}
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex =
				openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
		// The body must be a JSON array of entries. `Arrays.asList` wraps it in a fixed-size list,
		// so later code cannot add or remove entries from it.
		List<MetricSchemaChangeEntry> schemaEntries =
				Arrays.asList(parseObjectFromHttp(query, MetricSchemaChangeEntry[].class));
		return validateAndStoreMetrics(schemaEntries, analysisProfileIndex, externalMetricsDescriptionIndex,
				getLogger(), getServiceInfo());
	}

	// Validates the entries first against all analysis profiles and then against the existing
	// descriptions. Only when both checks pass are the entries stored, so a rejected request
	// writes nothing.
	private HttpResult validateAndStoreMetrics(List<MetricSchemaChangeEntry> schemaEntries,
											   AnalysisProfileIndex analysisProfileIndex,
											   ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex,
											   ILogger logger, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, InternalServiceException {
		List<AnalysisProfile> allProfiles = GlobalMetricSchemaService.getAllAnalysisProfiles(analysisProfileIndex);
		try {
			ExternalMetricsUtils.validateEntries(schemaEntries, allProfiles, logger, serviceInfo);
			CustomExternalMetricsConfiguration.validateCustomExternalMetrics(schemaEntries,
					externalMetricsDescriptionIndex);
		} catch (BadRequestException e) {
			// A validation failure is returned as a 400 result carrying the message, instead of
			// being thrown to the caller.
			return createDetailedHttpResult(400, e.getMessage());
		}
		externalMetricsDescriptionIndex.putMetrics(schemaEntries);
		return createSuccessResult();
	}

	/**
	 * Returns whether an entry is used in an {@link AnalysisProfile}. This is determined by checking whether the
	 * metric's analysis group and metric classifier (which usually equals the ui name) match any option of a matching
	 * {@link QualityIndicator}. The metric group check involves the json path of the metric, which in the case of
	 * external metrics is a single string.
	 */
	private static boolean profileUsesCustomMetric(MetricSchemaChangeEntry metricEntry, AnalysisProfile profile) {
		// Both names come from the entry being tested. For example, group "Size" with UI name
		// "LOC" matches a profile whose indicator has a group named exactly "Size" that lists
		// "LOC" among its option names.
		String metricGroupName = metricEntry.getAnalysisGroup();
		String metricUiName = metricEntry.getMetricDirectoryEntry().getName();

		// Profiles that do not enable the custom-metrics tool never count as users, even if one of
		// their groups happens to list the same name.
		if (!profile.getTools().contains(EAnalysisTool.CUSTOM_METRICS)) {
			return false;
		}

		// Groups are gathered from all quality indicators of the profile and compared with
		// `equals`, so the group name must match exactly, including case.
		List<AnalysisGroup> analysisGroupsWithMetricGroupName = profile.getQualityIndicators()
				.stream().flatMap(indicator -> indicator.getGroups().stream())
				.filter(group -> group.getName().equals(metricGroupName))
				.collect(Collectors.toList());
		return analysisGroupsWithMetricGroupName.stream()
				.anyMatch(group -> group.getOptionNames().contains(metricUiName));
	}
}
