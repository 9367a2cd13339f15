package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testgap.assessment.AssessedTgaData;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Tracks the current state of each annotated method within a Test Gap trend. {@link #addData(AssessedTgaData)} caches
 * the current state of an {@link AssessedTgaData} for later use in the Test Gap trend.
 * {@link #invalidateFiles(Collection)} allows evicting files from the cache to be later added with
 * {@link #addData(AssessedTgaData)} again.
 */
public class TgaTrendDataCache {

	/**
	 * States that a coverage import must never overwrite; an already tested or unchanged method
	 * stays as it is.
	 */
	private static final EnumSet<ETestGapState> UNCHANGED_AND_TESTED_STATES = EnumSet
			.of(ETestGapState.UNCHANGED, ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED);

	private final TwoDimHashMap<String, OffsetBasedRegion, ETestGapState> cachedMethodStates = new TwoDimHashMap<>();
	/**
	 * Must always equal the per-state count of entries in cachedMethodStates; every put and remove
	 * updates both.
	 */
	private final CounterSet<ETestGapState> stateCounter = new CounterSet<>();

	/**
	 * Removes all previously keyed methods under any file with an uniform path out of {@code uniformPaths} from this
	 * cache.
	 */
	public void invalidateFiles(Collection<String> uniformPaths) {
		// Counters are decremented before removal because the states can no longer be read once
		// the entries are gone.
		for (String uniformPath : uniformPaths) {
			// Decrement existing counters
			Collection<ETestGapState> states = cachedMethodStates.getValuesByFirstKey(uniformPath);
			if (states != null) {
				// Null means the path was never cached, so there is nothing to decrement.
				stateCounter.incAll(states, -1);
			}
		}

		// Duplicate paths in the input would decrement twice for one removal, so callers pass
		// distinct paths.
		uniformPaths.forEach(cachedMethodStates::remove);
	}

	/**
	 * Updates the internal state cache to hold the TestGap states out of {@link AssessedTgaData}. Replaces any
	 * TestGapStates with previously saved TestGap states if they save for the same method.
	 */
	public void addData(AssessedTgaData data) {
		for (AssessedTgaData.AssessedMethodData method : data.getMethods()) {
			ETestGapState oldState = cachedMethodStates.getValue(method.getLocation().getUniformPath(),
					method.getLocation().getRegion());
			ETestGapState newState = method.getTestGapState();

			// Decrement or increment the corresponding test gap count values
			if (oldState != null) {
				// A replaced method gives up its old count, so the total per method stays at one.
				stateCounter.inc(oldState, -1);
			}
			stateCounter.inc(newState);

			// (Over)write the cache value
			cachedMethodStates.putValue(method.getLocation().getUniformPath(), method.getLocation().getRegion(),
					newState);
		}
	}

	/** Returns a CounterSet containing the number of methods for each {@link ETestGapState}. */
	public CounterSet<ETestGapState> countStates() {
		// Returns the live counter, so later cache updates also change what the caller holds.
		return stateCounter;
	}

	/**
	 * @see TwoDimHashMap#getFirstKeys()
	 */
	public Set<String> getKnownUniformPaths() {
		return cachedMethodStates.getFirstKeys();
	}

	/**
	 * Marks newly covered methods with the provided {@code coveredState}, except for methods that are already cached
	 * as unchanged or tested. Those keep their previous state.
	 */
	public void methodsHaveBeenCovered(Collection<MethodLocation> newlyCoveredMethods, ETestGapState coveredState) {
		for (MethodLocation method : newlyCoveredMethods) {
			ETestGapState oldState = cachedMethodStates.getValue(method.getUniformPath(), method.getRegion());
			// A method missing from the cache has a null state, which the EnumSet lookup rejects,
			// so it is added as covered.
			if (UNCHANGED_AND_TESTED_STATES.contains(oldState)) {
				continue;
			}

			if (oldState != null) {
				stateCounter.inc(oldState, -1);
			}

			// Methods not in the cache are added here too, which raises the total method count.
			cachedMethodStates.putValue(method.getUniformPath(), method.getRegion(), coveredState);

			stateCounter.inc(coveredState);
		}
	}

}
