package org.solmerio.engine.service.admin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Returns the number of unique users per project. */
@ASolmeRioService(id = "unique-project-users", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for returning the number of unique users per project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<List<Number>>|Integer", description = "Returns a list of lists, where each list contains a pair of "
		+ "the date timestamp and the number of unique users on that date. There are two ways in which you can call this service: "
		+ "1) Provide only the baseline timestamp to get the number of unique users on the day of the timestamp. "
		+ "2) Provide a baseline and end timestamp to get the number of unique users on every day from start of the day of the baseline to the end of "
		+ "the day of the end timestamp "
		+ "3) Provide a baseline and end timestamp and set the aggregate parameter to get the number of unique users between the day of the given "
		+ "start timestamp (inclusive) and the day of the given end timestamp (inclusive). In this case, a single number is returned.")
@ASolmeRioServiceParameterDocs({
		// The parameter is parsed as a list, so several comma-separated project names are each
		// checked for read permission.
		@ASolmeRioServiceParameterDoc(name = ProjectUserActivityService.PROJECT_PARAMETER, required = true, description = "The name of the project or names of several projects separated by a comma."),
		@ASolmeRioServiceParameterDoc(name = ProjectUserActivityService.AGGREGATE_PARAMETER, required = true, description = "If given, both a start and end timestamp are required. "
				+ "The aggregated number of unique users between both timestamps will be returned."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive). If this is not given, only "
				+ "one trend entry will be returned, which is for the day on which the given baseline timestamp lies."),
		@ASolmeRioServiceParameterDoc(name = ProjectUserActivityService.EXCLUDE_GROUPS_PARAMETER, description = "Users in these groups are ignored in the user count. Multiple groups can be given comma separated. Group names can contain spaces, but must not contain commas.") })
public class ProjectUserActivityService extends SolmeRioServiceBase {

	/** The service name. */
	public static final String SERVICE_NAME = "unique-project-users";

	/** The project parameter. */
	public static final String PROJECT_PARAMETER = "projects";

	/** The aggregate parameter. */
	public static final String AGGREGATE_PARAMETER = "aggregate";

	/** Comma-separated list of user groups that should be excluded in the user count. */
	protected static final String EXCLUDE_GROUPS_PARAMETER = "exclude-groups";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		List<String> projects = getProjects(query);
		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class, null);

		Set<String> excludedUsers = getExcludedUsers(query);

		// With aggregate set, one count is returned for the whole range. Without it, a per-day
		// list is returned.
		if (query.getBooleanParameter(AGGREGATE_PARAMETER)) {
			return processAggregatedQuery(query, projects, projectUsersIndex, excludedUsers);
		}

		return processTrendQuery(query, projects, projectUsersIndex, excludedUsers);
	}

	/** Returns all users belonging to the given groups (to be excluded). */
	private Set<String> getExcludedUsers(HttpQuery query) throws StorageException {
		// A missing exclude parameter becomes an empty list, which excludes no users.
		List<String> excludedGroups = CollectionUtils.emptyIfNull(query.getStringListParameter(EXCLUDE_GROUPS_PARAMETER));
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		// The group lookup is given the true flag. Group names that do not exist do not fail the
		// request here.
		List<UserGroup> userGroups = groupIndex.getValues(excludedGroups, true);

		Set<String> excludedUsers = new HashSet<>();
		for (UserGroup group : userGroups) {
			excludedUsers.addAll(group.getUserNames());
		}
		return excludedUsers;
	}

	/**
	 * Returns the name of the project or the names of the projects that the user specified as a
	 * parameter, after checking read permission for each of them.
	 */
	private List<String> getProjects(HttpQuery query) throws StorageException, ServiceException {
		query.requireParameter(PROJECT_PARAMETER);
		List<String> projects = query.getStringListParameter(PROJECT_PARAMETER);
		for (String project : projects) {
			// Any single project without read permission fails the whole request. No partial
			// result is produced.
			getPermissions().checkReadInProject(project);
		}
		return projects;
	}

	/**
	 * Returns a two dimensional list containing the timespans specified by the given query, where each element is a
	 * tuple of the date timestamp and the number of unique users on that date.
	 *
	 * @see #getTrendDays
	 */
	private HttpResult processTrendQuery(HttpQuery query, List<String> projects,
										 ProjectUserActivityIndex projectUsersIndex, Set<String> excludedUsers) throws BadRequestException, StorageException {
		List<Instant> days = getTrendDays(query);
		List<List<Number>> result = new ArrayList<>(days.size());
		for (Instant day : days) {
			Integer uniqueUsers = projectUsersIndex
					.getNumberOfUniqueUsers(projects, day, day.plus(1, ChronoUnit.DAYS), excludedUsers);
			result.add(Arrays.asList(day.toEpochMilli(), uniqueUsers));
		}
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Returns the aggregate number of users for the time span given by the query.
	 *
	 * @see #getTrendDays
	 */
	private HttpResult processAggregatedQuery(HttpQuery query, List<String> projects,
											  ProjectUserActivityIndex projectUsersIndex, Set<String> excludedUsers) throws BadRequestException, StorageException {
		query.requireParameter("baseline");
		// The -1 default is never used, because the parameter is required above. Unlike the trend
		// path, the start is not truncated to midnight, so the range begins at the exact baseline
		// instant.
		long startTimestamp = query.getLongParameter("baseline", -1);
		Instant startInstant = Instant.ofEpochMilli(startTimestamp);
		query.requireParameter("end");
		long endTimestamp = query.getLongParameter("end", -1);
		// One day is added, so the day of the end timestamp is included. For example, end 10:00 on
		// day D gives an exclusive bound of 10:00 on D+1, not midnight.
		Instant endInstant = Instant.ofEpochMilli(endTimestamp).plus(1, ChronoUnit.DAYS);
		Integer uniqueUsers = projectUsersIndex.getNumberOfUniqueUsers(projects, startInstant, endInstant, excludedUsers);
		return serializeObjectToHttp(uniqueUsers, query);
	}

	/**
	 * Returns a list of days that should be shown for the given query. If the query does not specify an end timestamp,
	 * this contains only one day. Otherwise, each day between the baseline and the given end timestamp (inclusive) is
	 * included.
	 */
	private static List<Instant> getTrendDays(HttpQuery query) throws BadRequestException {
		query.requireParameter("baseline");
		long startTimestamp = query.getLongParameter("baseline", -1);
		// The baseline is truncated to UTC midnight. For example, 1 700 000 000 000 ms, which
		// falls during a day, becomes that day's 00:00Z.
		Instant startDay = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);

		long endTimestamp = query.getLongParameter("end", -1);
		// The value -1 marks a missing end parameter. An explicit end of -1 is treated the same
		// way.
		if (endTimestamp == -1) {
			// There is no end timestamp, so only the day of the baseline is returned.
			return Collections.singletonList(startDay);
		} else if (endTimestamp < startTimestamp) {
			throw new BadRequestException(
					"The given end timestamp is not after the given baseline.");
		}

		Instant endDay = Instant.ofEpochMilli(endTimestamp).truncatedTo(ChronoUnit.DAYS);
		List<Instant> days = new ArrayList<>();
		// The loop is inclusive of endDay. A baseline and end on the same day give one entry, and
		// a span from Monday to Wednesday gives three.
		while (!startDay.isAfter(endDay)) {
			days.add(startDay);
			startDay = startDay.plus(1, ChronoUnit.DAYS);
		}
		return days;
	}

}
