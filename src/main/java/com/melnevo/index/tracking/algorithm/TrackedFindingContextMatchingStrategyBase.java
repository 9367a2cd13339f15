package com.melnevo.index.tracking.algorithm;

import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base for text region matching strategies. The element maps are shared with the tracking
 * algorithm and filled after construction, so they are read only when matching runs.
 */
public abstract class TrackedFindingContextMatchingStrategyBase {

	/**
	 * Elements from the base version of the input, mapped to their uniform path.
	 */
	protected final Map<String, TrackedElement> oldElements;

	/**
	 * Elements from the changed version of the input, mapped to their uniform path.
	 */
	protected final Map<String, TrackedElement> newElements;

	protected final ILogger logger;

	/** Creates instance. */
	protected TrackedFindingContextMatchingStrategyBase(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		this.oldElements = oldElements;
		this.newElements = newElements;
		this.logger = logger;
	}

	/** Performs tracking for the given old and new findings with context. */
	protected abstract PairList<TrackedFinding, TrackedFinding> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingsWithContext,
			UnmodifiableSet<TrackedFindingWithContext> newFindingsWithContext);
}
