/*
 * Turns a query's time parameters into a start and end commit and hands them, with the cleaned
 * target path, to a subclass's processQuery. The process method checks read permission, parses t1
 * if given, derives the end from t2 or the current time, reads max-milliseconds with -1 meaning
 * absent, and validates. If t1 is missing, it then moves the start back from the end by that
 * length. A result that is already an HttpResult is returned as is; anything else is serialized.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for all resource services that return data from a time line. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TimeRangeResourceServiceBase.FIRST_TIMESTAMP_PARAMETER_NAME, required = false, description = "The first commit descriptor (format \"branch:timestamp\", branch is optional. If no branch is given, we use a default branch."),
		@ASolmeRioServiceParameterDoc(name = TimeRangeResourceServiceBase.SECOND_TIMESTAMP_PARAMETER_NAME, required = false, description = "The second commit descriptor. Must be greater or equals to the first commit descriptor. If not provided this is set to now and we assume the branch of the first commit descriptor."),
		@ASolmeRioServiceParameterDoc(name = TimeRangeResourceServiceBase.LENGTH_PARAMETER_NAME, required = false, description = "The number of milliseconds of history (backwards from end) to return.") })
public abstract class TimeRangeResourceServiceBase extends SolmeRioServiceBase {

	/** Name of first timestamp parameter */
	public static final String FIRST_TIMESTAMP_PARAMETER_NAME = "t1";

	/** Name of second timestamp parameter */
	public static final String SECOND_TIMESTAMP_PARAMETER_NAME = "t2";

	/** Name of length parameter */
	public static final String LENGTH_PARAMETER_NAME = "max-milliseconds";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Runs before any parameter parsing, so a caller without read access gets a permission
		// error rather than a parameter error.
		getPermissions().checkReadCurrentProject();

		CommitDescriptor start = null;
		if (query.getStringParameter(FIRST_TIMESTAMP_PARAMETER_NAME) != null) {
			start = parseCommit(query
					.getStringParameter(FIRST_TIMESTAMP_PARAMETER_NAME));
		}

		String endString = query
				.getStringParameter(SECOND_TIMESTAMP_PARAMETER_NAME);
		// The end is built before validation because the ordering check needs both timestamps.
		CommitDescriptor end = createEndCommitDescriptor(start, endString);

		// The -1 default marks the length as not given; 0 is accepted and yields a start equal to
		// the end.
		long maxMillis = query.getLongParameter(LENGTH_PARAMETER_NAME, -1);

		validateParameters(start, end, maxMillis);

		// Validation guarantees maxMillis >= 0 here. Example: end at 10000 with max-milliseconds
		// 3000 gives a start of 7000 on the end's branch.
		if (start == null) {
			// start explicitly left null, use maxMillis, which was checked
			// before
			start = new CommitDescriptor(end.getBranchName(),
					end.getTimestamp() - maxMillis);
		}

		// Stripping a trailing slash makes "a/b/" and "a/b" reach the subclass as the same path.
		String uniformPath = StringUtils.stripSuffix(
				UniformPathUtils.cleanPath(query.getTarget()), "/");
		Object result = processQuery(query, uniformPath, start, end,
				determineHistoryOption(query));

		// Lets a subclass build its own response and bypass generic serialization.
		if (result instanceof HttpResult) {
			return (HttpResult) result;
		}

		return serializeObjectToHttp(result, query);
	}

	/** Validate parameters */
	private static void validateParameters(CommitDescriptor start,
			CommitDescriptor end, long maxMillis) throws BadRequestException {
		if (start == null && maxMillis < 0) {
			throw new BadRequestException("Either " + FIRST_TIMESTAMP_PARAMETER_NAME + " or " + LENGTH_PARAMETER_NAME + " must be given");  
		}
		// Only timestamps are compared, not branches, and equal timestamps pass.
		if (start != null && end.getTimestamp() < start.getTimestamp()) {
			throw new BadRequestException(SECOND_TIMESTAMP_PARAMETER_NAME + " ("
					+ end.getTimestamp() + ") must be greater or equal than "
					+ FIRST_TIMESTAMP_PARAMETER_NAME + "("
					+ start.getTimestamp() + ")."); 
		}
	}

	/** Creates the commit descriptor for the end timestamp. */
	private CommitDescriptor createEndCommitDescriptor(CommitDescriptor start,
			String endString) throws BadRequestException, StorageException {
		CommitDescriptor end;
		if (endString != null) {
			end = parseCommit(endString);
		} else {
			// Without t2, the end takes the start's branch so the range stays on one branch; with
			// no start either, the default branch is used.
			if (start != null) {
				end = new CommitDescriptor(start.getBranchName(),
						System.currentTimeMillis());
			} else {
				end = new CommitDescriptor(getDefaultBranchName(),
						System.currentTimeMillis());
			}
		}
		return end;
	}

	/** Process query. */
	protected abstract Object processQuery(HttpQuery query,
			String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws ServiceException,
			StorageException;
}
