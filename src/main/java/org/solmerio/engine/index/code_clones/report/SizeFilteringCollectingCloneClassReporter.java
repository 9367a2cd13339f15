package org.solmerio.engine.index.code_clones.report;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Implementation of an {@link ICloneClassReporter} which filters frequent clone
 * classes based on a configured maximum size (number of clones).
 * 
 * Additionally it collects all relevant clone classes to be reported.
 */
public class SizeFilteringCollectingCloneClassReporter extends
		CollectingCloneClassReporter {

	/** The limit of clones in a frequent clone class. */
	private final int cloneClassSizeLimit;

	/** The logger to write logging messages to. */
	private final ISolmeRioLogger logger;

	/**
	 * Flag indicating whether a warning was already logged. Only the first
	 * encountered such clone instance is logged as detailed warning.
	 */
	private boolean loggedWarning = false;

	/** Constructs an instance. */
	public SizeFilteringCollectingCloneClassReporter(int cloneClassSizeLimit,
			ISolmeRioLogger logger) {
		this.cloneClassSizeLimit = cloneClassSizeLimit;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldReport(int normalizedLength, int numberOfClones) {
		// The limit is exclusive. With a limit of 100, a class of 100 clones is still reported and
		// one of 101 is dropped. The normalized length is ignored.
		if (numberOfClones > cloneClassSizeLimit) {
			// Warns only once per reporter instance. Later oversized classes are dropped without
			// any log output.
			if (!loggedWarning) {
				loggedWarning = true;
				logger.warn("Ignored very frequent clone with " + numberOfClones
						+ " instances, exceeding the current limit of "
						+ cloneClassSizeLimit
						+ " configured in the analysis profile. "
						+ "This is only logged for the first clone exceeding the limit.");
			}
			return false;
		}
		return true;
	}
}
