package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Provides information about commits on a trend of a metric
 */
@ASolmeRioService(id = "metric-history-commits/", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Returns the full commits (with branch name) for points in time of a metric history trend.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "Returns the commit descriptors for points in time on a history trend. "
        + "The end point of the trend is given via the end parameter. The timestamps to look up are provided comma separated at the target.")
@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = MetricHistoryService.END_PARAMETER_NAME, description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date.")
public class MetricHistoryCommitsService extends ResourceServiceBase {
	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// When no end parameter is given, the trend ends at the current time on the default or
		// requested branch.
		CommitDescriptor endCommit = MetricHistoryService.getEndCommit(query, getProjectStorageSystem(),
				DateUtils.getNow().getTime());
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		// Moves the end to the last real commit at or before it, so the history walk starts from a
		// stored commit; if none is found the requested end is used as is.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit, 0)
				.orElse(endCommit);

		List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd,
				0);

		// The history comes newest first; reversing gives ascending timestamps, which the binary
		// search in the lookup relies on.
		Collections.reverse(relevantCommits);

		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		List<CommitDescriptor> result = new ArrayList<>();
		// Each comma-separated target part is one timestamp; the result keeps the request order,
		// one descriptor per part, including duplicates.
		for (String timestampString : query.getTarget().split(",")) {
			try {
				long timestamp = Long.parseLong(timestampString.trim());
				result.add(lookupTimestampForTrend(timestamp, relevantCommits, defaultBranchName));
			} catch (NumberFormatException e) {
				// A single malformed part, such as an empty one from "1,,2", fails the whole
				// request rather than being skipped.
				throw new BadRequestException("Not a valid timestamp: " + timestampString);
			}
		}

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Given a timestamp in a trend this method returns the corresponding CommitDescriptor. If no commit has exactly
	 * this timestamp, the branch of the preceding commit is used. If the timestamp is before the first commit, the
	 * default branch is assumed. The timestamp is only changed in the descriptor if it does not correspond to an
	 * existing commit
	 *
	 * @param timestamp The timestamp to lookup
	 * @param commits   The relevant commits to search in (in ascending order)
	 * @return the complete commit descriptor looked up
	 */
	private static CommitDescriptor lookupTimestampForTrend(long timestamp, List<CommitDescriptor> commits,
			String defaultBranchName) {
		// Only timestamps are compared, so the probe's missing branch does not matter; with
		// several commits at the same timestamp any one of them may be returned.
		int index = Collections.binarySearch(commits, CommitDescriptor.createUnbranchedDescriptor(timestamp),
				Comparator.comparingLong(CommitDescriptor::getTimestamp));
		if (index >= 0) {
			return commits.get(index);
		}

		// Converts the binarySearch result to the insertion point; for example -3 becomes 2,
		// meaning two commits precede the timestamp.
		index = -index - 1;
		if (index == 0) {
			// Before the beginning of history -> default branch, trend timestamp
			return new CommitDescriptor(defaultBranchName, timestamp);
		}

		// The nearest earlier commit decides the branch, since the trend point lies on the line
		// that commit started.
		String branchName = commits.get(index - 1).getBranchName();
		return new CommitDescriptor(branchName, timestamp);
	}

}
