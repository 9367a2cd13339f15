package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Utility class for multiple services that offer similar query-parameters and helper methods
 * to process unresolved commits given in these parameters. 
 */
public class TimeIntervalBasedServiceUtils {
	
	/** Name of the baseline-timestamp parameter. */
	public static final String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline";

	/** Description of the baseline-timestamp parameter. */
	public static final String BASELINE_TIMESTAMP_PARAMETER_DESC = "The baseline timestamp (inclusive).";

	/** Name of the end-timestamp parameter. */
	public static final String END_TIMESTAMP_PARAMETER_NAME = "end";

	/** Description of the end-timestamp parameter. */
	public static final String END_TIMESTAMP_PARAMETER_DESC = "The end timestamp (inclusive).";
	
	/** Resolves the commit given in the required end parameter. */
	public static CommitDescriptor getEndCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws StorageException, ServiceException {
		// Checked first, so a missing end parameter fails in requireParameter before any parsing
		// or commit index access.
		query.requireParameter(END_TIMESTAMP_PARAMETER_NAME);
		// The raw string is both parsed and resolved through the given factory, so resolution
		// happens against the commit index it supplies.
		return UnresolvedCommitDescriptorUtils.parseAndResolveCommit(
				query.getStringParameter(END_TIMESTAMP_PARAMETER_NAME), commitDescriptorIndexFactory);
	}
	
	/** Resolves the commit given in the required baseline parameter. */
	public static CommitDescriptor getBaselineCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws StorageException, ServiceException {
		// Checked first, like the end parameter. The two getters are independent, and nothing here
		// checks that the baseline lies before the end.
		query.requireParameter(BASELINE_TIMESTAMP_PARAMETER_NAME);
		return UnresolvedCommitDescriptorUtils.parseAndResolveCommit(
				query.getStringParameter(BASELINE_TIMESTAMP_PARAMETER_NAME), commitDescriptorIndexFactory);
	}
}
