/*
 * Compares the projects of two instances through an admin-only POST call. The JSON body becomes a
 * request, and each side gets an access object: local storage for the URL "local", otherwise a
 * remote client that is tested once. The filtered project lists are split into projects found on
 * one side only and projects found on both. For each shared project, repository activity, root
 * metric values and finding counts are each turned into a string map and compared key by key. One
 * optional end date is parsed once and passed to every fetch, so both sides are read at the same
 * point in time.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Main service class for instance comparison */
@ASolmeRioService(id = "instance-comparison", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows the comparison of projects and their metrics between "
		+ "two Melnevo instances. One instance can be a local instance, however, both instances "
		+ "may also be external.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Comparison information", description = "Triggers comparison. Body must contain JSON of an InstanceComparisonRequest")
public class InstanceComparisonService extends SolmeRioServiceBase {

	/** Date pattern that can be understood by the POST body parameter endDate */
	public static final String END_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// Method and permission are checked before the body is read, so a wrong method or a
		// non-admin caller never triggers parsing or remote calls.
		query.checkMethod(EHttpMethod.POST);
		getPermissions().checkAccessAdministrativeServices();

		try {
			// A SolmeRioException thrown while parsing or while processing the request is reported
			// as a bad request with its message; ServiceCallException from either instance is
			// reported the same way.
			InstanceComparisonRequest request = (InstanceComparisonRequest) JsonUtils
					.deserializeFromJsonWithNullCheck(query.getContent(), InstanceComparisonRequest.class);
			return serializeObjectToHttp(processRequest(request), query);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Could not parse provided data: " + e.getMessage(), e);
		} catch (ServiceCallException e) {
			throw new BadRequestException("Failed to fetch remote data: " + e.getMessage(), e);
		}
	}

	private InstanceComparisonResult processRequest(InstanceComparisonRequest request)
			throws BadRequestException, StorageException, ServiceCallException {
		// Both accesses are built before any data is fetched, so missing or rejected credentials
		// for either side stop the call early; "first" and "second" only label the error messages.
		IInstanceComparisonAccess access1 = createAccess(request.getCredentials1(), "first");
		IInstanceComparisonAccess access2 = createAccess(request.getCredentials2(), "second");

		// The result is labelled with the two URLs as given, which may be the literal "local".
		InstanceComparisonResult result = new InstanceComparisonResult(request.getCredentials1().getMelnevoUrl(),
				request.getCredentials2().getMelnevoUrl());

		// The request's project filter is applied to each side's list on its own, before the lists
		// are compared.
		List<String> projects1 = request.filterProjects(access1.getProjects());
		List<String> projects2 = request.filterProjects(access2.getProjects());

		// Example: projects1 {a, b} and projects2 {b, c} give a as first-only, c as second-only,
		// and only b is compared below.
		result.addOnlyInstance1Projects(CollectionUtils.differenceSet(projects1, projects2));
		result.addOnlyInstance2Projects(CollectionUtils.differenceSet(projects2, projects1));

		// The end date is parsed only after both project lists have been fetched, so an unreadable
		// endDate is reported after those calls.
		Long endTimestamp = parseEndDate(request.getEndDate());
		for (String project : CollectionUtils.intersectionSet(projects1, projects2)) {
			result.addProjectComparisonResult(compareProject(project, access1, access2, endTimestamp));
		}

		return result;
	}

	/** Parses the end date used in comparisons */
	static Long parseEndDate(String endDate) throws BadRequestException {
		// Null or empty input gives null, which the access classes treat as no end time: head
		// state locally, and no end-timestamp option or Long.MAX_VALUE remotely.
		if (StringUtils.isEmpty(endDate)) {
			return null;
		}

		// A string of digits only is taken as epoch milliseconds as is, e.g. "12345" gives 12345;
		// more digits than a long can hold make parseLong throw NumberFormatException, which the
		// catch below does not handle.
		if (endDate.matches("^\\d+$")) {
			return Long.parseLong(endDate);
		}

		// Any other text must match END_DATE_PATTERN exactly. It is read as UTC wall-clock time
		// and turned into epoch milliseconds; text such as a date without a time fails with a bad
		// request.
		DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(END_DATE_PATTERN);
		try {
			LocalDateTime localDateTime = LocalDateTime.parse(endDate, dateTimeFormatter);
			return localDateTime.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			throw new BadRequestException("Could not interpret given endDate: " + endDate, e);
		}
	}

	private ProjectComparisonResult compareProject(String project, IInstanceComparisonAccess access1,
			IInstanceComparisonAccess access2, Long endTimestamp)
			throws ServiceCallException, StorageException {
		// Activity summaries are reduced to a repository-to-range map, so differences are reported
		// per repository.
		RepositoryActivitySummary activitySummary1 = access1.getActivitySummary(project, endTimestamp);
		RepositoryActivitySummary activitySummary2 = access2.getActivitySummary(project, endTimestamp);
		List<String> repositoryActivityDifferences = determineDifferences(
				activitySummary1.extractRepositoryToRangeMap(), activitySummary2.extractRepositoryToRangeMap());

		// Schema and root values are read at the same timestamp, so that value positions line up
		// with the schema's metric names in buildMetricsMap.
		Map<String, String> metrics1 = buildMetricsMap(access1.getMetricDirectorySchema(project, endTimestamp),
				access1.getRootMetricValues(project, endTimestamp));
		Map<String, String> metrics2 = buildMetricsMap(access2.getMetricDirectorySchema(project, endTimestamp),
				access2.getRootMetricValues(project, endTimestamp));
		List<String> metricValueDifferences = determineDifferences(metrics1, metrics2);

		List<String> findingCountDifferences = determineDifferences(
				buildFindingsCountMap(access1.getFindingsSummary(project, endTimestamp)),
				buildFindingsCountMap(access2.getFindingsSummary(project, endTimestamp)));

		return new ProjectComparisonResult(project, repositoryActivityDifferences, metricValueDifferences,
				findingCountDifferences);
	}

	/**
	 * Builds readable difference lines in a fixed order: first-only keys, then second-only keys,
	 * then shared keys whose values differ, each group sorted by key. For example, {a=1, b=2}
	 * against {b=3, c=4} gives "Only in first instance: a = 1", "Only in second instance: c = 4"
	 * and "Values differ for b: 2 vs. 3". Equal maps give an empty list.
	 */
	private static List<String> determineDifferences(Map<String, String> project1Values,
			Map<String, String> project2Values) {

		List<String> result = new ArrayList<>();
		for (String key : CollectionUtils
				.sort(CollectionUtils.differenceSet(project1Values.keySet(), project2Values.keySet()))) {
			result.add("Only in first instance: " + key + " = " + project1Values.get(key));
		}
		for (String key : CollectionUtils
				.sort(CollectionUtils.differenceSet(project2Values.keySet(), project1Values.keySet()))) {
			result.add("Only in second instance: " + key + " = " + project2Values.get(key));
		}
		for (String key : CollectionUtils
				.sort(CollectionUtils.intersectionSet(project2Values.keySet(), project1Values.keySet()))) {
			String value1 = project1Values.get(key);
			String value2 = project2Values.get(key);
			if (!value1.equals(value2)) {
				result.add("Values differ for " + key + ": " + value1 + " vs. " + value2);
			}
		}

		return result;
	}

	/**
	 * Maps each schema column name to the entry's value at the same index. For example, a schema
	 * of three metrics with an entry holding two values gives the third metric "n/a". If a name
	 * appears twice in the schema, the later column wins.
	 */
	private static Map<String, String> buildMetricsMap(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Map<String, String> result = new HashMap<>();
		for (int i = 0; i < schema.size(); i++) {
			String value = "n/a";
			if (i < entry.getValues().length) {
				value = String.valueOf(entry.getValue(i));
			}
			result.put(schema.getEntry(i).getName(), value);
		}
		return result;
	}

	/**
	 * Flattens the category, group and type tree into "category/group/typeId" keys mapped to the
	 * count as text, so counts compare per type; a repeated key keeps the count seen last.
	 */
	private static Map<String, String> buildFindingsCountMap(List<FindingsSummaryCategoryInfo> findings) {
		Map<String, String> result = new HashMap<>();
		for (FindingsSummaryCategoryInfo categoryInfo : findings) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				for (FindingsSummaryTypeIdInfo typeIdInfo : groupInfo.getTypeIdInfos()) {
					result.put(
							categoryInfo.getCategoryName() + "/" + groupInfo.getGroup() + "/" + typeIdInfo.getTypeId(),
							Integer.toString(typeIdInfo.getCount()));
				}
			}
		}
		return result;
	}

	private IInstanceComparisonAccess createAccess(InstanceCredentials credentials, String name)
			throws BadRequestException, StorageException {
		// Only the exact string "local" selects local storage, limited to the projects the calling
		// user can see.
		if (credentials.getMelnevoUrl().equals("local")) {
			return new LocalInstanceComparisonAccess(getPermissions().getVisibleProjectsIdsOrAliases(),
					getServiceInfo(), getLogger());
		} else if (credentials.getUsername() == null || credentials.getApiToken() == null) {
			throw new BadRequestException("Missing username/access token pair for " + name + " instance!");
		} else {
			RemoteInstanceComparisonAccess access = new RemoteInstanceComparisonAccess(credentials);
			try {
				// A cheap API-info call checks the URL and credentials here, so a failure names
				// the instance instead of surfacing later in the middle of the comparison.
				access.testConnection();
			} catch (ServiceCallException e) {
				throw new BadRequestException("Accessing the " + name
						+ " instance with the provided credentials failed: " + e.getMessage(), e);
			}
			return access;
		}
	}

}
