/*
 * Returns repository log entries for the current project, read from the repository log index. It
 * returns either every entry or the entries named by a comma-separated list of timestamps and
 * timestamp ranges in the query target. process checks read access, opens the index and collects
 * entries into one list, handing non-empty targets to processQueryWithTimestamps. When the
 * privacy-aware parameter is set, it narrows that list through applyDataPrivacyFilterToLog before
 * serializing it. The filter is public and static, so it receives storage, permissions and user as
 * arguments instead of reading service state.
 */
package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that allows to read parts of the repository log.
 */
@ASolmeRioService(id = "repository-log-range/", type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns repository log entries for given timestamps or ranges of timestamps.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogEntry>", description = "Returns all repository log entries for "
		+ "the time ranges given after the slash. Each time range can either be a single number to identify a single "
		+ "log entry, or a range (i.e. two number separated by '-') to identify all log entries in this range. "
		+ "All numbers are interpreted as timestamps, i.e. millseconds since 1970. If no time ranges are provided, "
		+ "all log entries are returned. Time ranges are separated by comma.")
@ASolmeRioServiceParameterDoc(name = RepositoryLogRangeService.PRIVACY_AWARE_PARAMETER, description = RepositoryLogRangeService.PRIVACY_AWARE_PARAMETER_DOC, required = false, methods = { EHttpMethod.GET })
public class RepositoryLogRangeService extends SolmeRioServiceBase {

	/** Name of privacy aware parameter */
	public static final String PRIVACY_AWARE_PARAMETER = "privacy-aware";

	/** documentation of privacy aware parameter */
	public static final String PRIVACY_AWARE_PARAMETER_DOC = "Optional parameter that controls whether only repository log \tentries are returned where the current user was the committer. This defaults to false.";

	/** {@inheritDoc}. */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The read check runs before the index is opened and before any entry is read.
		getPermissions().checkReadCurrentProject();
		RepositoryLogIndex index = openIndexInProject("repository-log", RepositoryLogIndex.class, null);

		// first: unpack data from index
		List<RepositoryLogEntry> result = new ArrayList<>();
		if (StringUtils.isEmpty(query.getTarget())) {
			// query for timestamp 1 to Long.MAX_VALUE to get all entries (as
			// function takes start and end boundary)
			result.addAll(index.getEntries(1, Long.MAX_VALUE));
		} else {
			// Entries are appended in the order the parts appear in the target, and overlapping
			// ranges are not merged, so the same entry can appear more than once.
			processQueryWithTimestamps(query, index, result);
		}

		// second: filter data
		if (query.getBooleanParameter(PRIVACY_AWARE_PARAMETER)) {
			// result is reassigned to whatever list the filter returns rather than being changed
			// in place.
			result = applyDataPrivacyFilterToLog(result, getGlobalStorageSystem(), getPermissions(), getUser());
		}

		// The list goes out in the same order it was collected; no sorting happens here.
		return serializeObjectToHttp(result, query);

	}

	/** Adds entries given by timestamp for given repository index to result. */
	private static void processQueryWithTimestamps(HttpQuery query, RepositoryLogIndex index,
			List<RepositoryLogEntry> result) throws StorageException, ServiceNotFoundException {
		// process subquery for each part, which is split by ","
		for (String queryPart : query.getTarget().split(",")) {
			// Both parses sit inside one try, so a malformed single timestamp or either end of a
			// range is reported with the offending part, and processing stops at the first bad
			// part.
			try {
				// The limit of 2 splits only at the first '-'. For example, "100-200-300" gives
				// "100" and "200-300", and the second parse fails. "-5" gives an empty first part,
				// so negative timestamps cannot be written. "100-" leaves an empty end, which also
				// fails to parse.
				String[] parts = queryPart.split("-", 2);
				long date = Long.parseLong(parts[0]);
				if (parts.length > 1) {
					long endDate = Long.parseLong(parts[1]);
					// The upper bound is raised by one before the call, so "100-200" calls
					// getEntries(100, 201).
					result.addAll(index.getEntries(date, endDate + 1));
				} else {
					// A single number looks up exactly one entry by timestamp, and whatever
					// getEntry returns is appended without a check.
					result.add(index.getEntry(date));
				}
			} catch (NumberFormatException e) {
				// Malformed input surfaces as a not-found error rather than a separate bad-request
				// error.
				throw new ServiceNotFoundException("Invalid date or date range: " + queryPart);
			}
		}
	}

	/**
	 * Applies data privacy filter to log entries and returns only the entries
	 * authored by the current user if data privacy is set
	 */
	public static List<RepositoryLogEntry> applyDataPrivacyFilterToLog(List<RepositoryLogEntry> entries,
			SchemaAwareStorageSystem globalStorageSystem, ServicePermissions permissions, User currentUser)
			throws StorageException {
		// The option is loaded from the global storage system on every call, not cached in the
		// service.
		DataPrivacyOption dataPrivacyOption = DataPrivacyOption.getDataPrivacyOption(globalStorageSystem);
		// Filtering happens only when the option is on and the user lacks VIEW_ALL_USER_DATA; in
		// every other case the input list passes through.
		if (dataPrivacyOption.limitDevelopersLogToOwnCommits && !permissions.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			// One alias lookup is built per call and reused for every entry in the filter below.
			UserAliasLookup lookup = UserAliasLookup.createInstance(globalStorageSystem);

			// Each author is resolved to a username through the alias lookup and compared
			// case-sensitively with the current user's name. An author that resolves to null is
			// dropped, because equals with a null argument is false.
			return CollectionUtils.filter(entries,
					element -> currentUser.getUsername().equals(lookup.resolveAlias(element.getAuthor())));
		} else {
			// The same list instance that came in is returned, not a copy.
			return entries;
		}
	}
}
