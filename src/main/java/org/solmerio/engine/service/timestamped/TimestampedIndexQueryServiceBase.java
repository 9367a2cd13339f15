package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.base.ITimestampFilter;
import org.solmerio.engine.index.base.ITimestampedIndex;
import org.solmerio.engine.index.base.TimestampedIndexUtils;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for {@link ISolmeRioService}s that implement queries on
 * {@link ITimestampedIndex}.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given number of "
		+ "entries either before or after a given timestamp.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a list of entries sorted "
		+ "by timestamp (increasing)", description = "After the slash two or three "
		+ "parameters are given, separated by slashes. The first is the number of "
		+ "entries to return. The returned entries might be fewer, if not enough "
		+ "entries are available. The second parameter is the query type, which is one "
		+ "of 'newer', 'older', 'newest', 'oldest', 'list'. The third parameter is a "
		+ "timestamp, that is only required for 'newer' and 'older' queries, or a comma "
		+ "separated list of timestamps for 'list'.")
public abstract class TimestampedIndexQueryServiceBase<T extends TimestampedObjectBase>
		extends SolmeRioServiceBase {

	/** Enum for query type. */
	public static enum EQueryType {

		/** Get the next entry AFTER the given timestamp (may be more recent) */
		NEWER,

		/** Get the next entry BEFORE the given timestamp (may be less recent) */
		OLDER,

		/** Get the most recent entries. */
		NEWEST,

		/** Get the oldest entries. */
		OLDEST,

		/** Get specific list of timestamps */
		LIST;
	}

	/** The query types that require timestamps in the query. */
	private static final EnumSet<EQueryType> TIMESTAMP_LIST_QUERY_TYPES = EnumSet.of(
			EQueryType.NEWER, EQueryType.OLDER, EQueryType.LIST);

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		if (query.getMethod() != EHttpMethod.GET) {
			throw new ServiceNotFoundException("Service does not support method "
					+ query.getMethod());
		}

		checkPreconditionsAndPermissions(query);
		return serializeObjectToHttp(processGetQuery(query), query);
	}

	/**
	 * Process a GET query.
	 */
	private List<? extends T> processGetQuery(HttpQuery query)
			throws ServiceNotFoundException, StorageException {
		String queryTarget = query.getTarget();
		String[] parts = StringUtils.stripPrefix(queryTarget, "/").split("/");
		if (parts.length < 2) {
			throw new ServiceNotFoundException("Invalid query: " + queryTarget);
		}

		ITimestampedIndex<? extends T> index = getIndex();

		int numResults = Integer.parseInt(parts[0]);
		EQueryType queryType = EnumUtils.valueOfIgnoreCase(EQueryType.class, parts[1]);
		if (queryType == null) {
			throw new ServiceNotFoundException("Invalid query type: " + queryTarget);
		}

		List<Long> timestamps = new ArrayList<Long>();

		// if we don't return 0 entries, timestamps must be given
		if (TIMESTAMP_LIST_QUERY_TYPES.contains(queryType) && numResults > 0) {
			parseTimestamps(queryTarget, parts, timestamps);
		}

		return performQuery(numResults, queryType, timestamps, index);
	}

	/**
	 * Parse the passed timestamps out of the array of query parameters. The list to fill as
	 * the last parameter.
	 */
	private void parseTimestamps(String queryTarget, String[] parts,
			List<Long> timestamps) throws ServiceNotFoundException {
		if (parts.length < 3) {
			throw new ServiceNotFoundException("Missing timestamp parameter in query: "
					+ queryTarget);
		}

		try {
			for (String timestampString : parts[2].split(",")) {
				timestamps.add(Long.parseLong(timestampString));
			}
		} catch (NumberFormatException e) {
			throw new ServiceNotFoundException("Invalid number format in query: "
					+ queryTarget + ": " + e.getMessage());
		}

		if (timestamps.isEmpty()) {
			throw new ServiceNotFoundException("Missing timestamps in query: " + queryTarget);
		}
	}

	/**
	 * Perform the query.
	 */
	private List<? extends T> performQuery(int numResults, EQueryType queryType,
			List<Long> timestamps, ITimestampedIndex<? extends T> index)
			throws StorageException, AssertionError {
		List<? extends T> entries;

		switch (queryType) {
		case NEWER:
			entries = TimestampedIndexUtils.obtainEntriesNewer(numResults, timestamps
					.get(0), index, createFilter());
			break;
		case NEWEST:
			entries = TimestampedIndexUtils.obtainEntriesOlder(numResults,
					index.getNewestTimestamp() + 1, index, createFilter());
			break;
		case OLDER:
			entries = TimestampedIndexUtils.obtainEntriesOlder(numResults, timestamps
					.get(0), index, createFilter());
			break;
		case OLDEST:
			entries = TimestampedIndexUtils.obtainEntriesNewer(numResults,
					index.getOldestTimestamp() - 1, index, createFilter());
			break;
		case LIST:
			entries = index.getEntries(timestamps);
			break;
		default:
			throw new AssertionError("Unexpected query type: " + queryType);
		}
		return entries;
	}

	/**
	 * Check access permissions. The service must support the given method. May throw an
	 * exception to deny access.
	 */
	protected abstract void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Return the index that the service should work on.
	 */
	protected abstract ITimestampedIndex<? extends T> getIndex() throws StorageException;

	/** Creates the filter for the index. */
	protected ITimestampFilter<T> createFilter() {
		return new ITimestampFilter<T>() {
			@Override
			public List<? extends T> filter(List<? extends T> entries) {
				return new ArrayList<T>(entries);
			}
		};
	}
}
