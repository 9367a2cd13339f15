package eu.galriro.solmerio.engine.testgap.analysis.feature;

import java.util.Objects;

/**
 * Base class for feature classes that have a single key which is unique.
 */
public abstract class UniqueSingleKeyFeatureBase {

	/** The method for which the line is recorded. The structure of the ID is technology specific. */
	protected final String methodKey;

	/** Creates a new feature object from the technology specific method key. */
	public UniqueSingleKeyFeatureBase(String methodKey) {
		this.methodKey = methodKey;
	}

	/** Returns the technology specific method key. */
	public String getMethodKey() {
		return methodKey;
	}

	@Override
	public boolean equals(Object obj) {
		// Any subclass instance with the same key is equal, even across different subclasses, for
		// example an SCOV and a profiler feature with identical keys.
		if (!(obj instanceof UniqueSingleKeyFeatureBase)) {
			return false;
		}

		return Objects.equals(getMethodKey(), ((UniqueSingleKeyFeatureBase) obj).getMethodKey());
	}

	@Override
	public int hashCode() {
		// Objects.hashCode keeps a null key hashable, matching the null-tolerant Objects.equals
		// comparison.
		return Objects.hashCode(getMethodKey());
	}

	/** Uses the methodKey in the string representation. */
	@Override
	public String toString() {
		return getMethodKey();
	}
}
