package org.solmerio.engine.index.code_clones.report;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.CloneClass;

/**
 * Clone class reporter that collects all reported clone classes.
 */
public class CollectingCloneClassReporter implements ICloneClassReporter {

	/** The list of potentially dependent clone classes. */
	private final List<CloneClass> cloneClasses = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void report(CloneClass cloneClass) throws SolmeRioException {
		// No filtering happens here; shouldReport decides what reaches this method.
		cloneClasses.add(cloneClass);
	}

	/**
	 * Returns the list of collected clone classes.
	 */
	public List<CloneClass> getCloneClasses() {
		// Returns the internal list itself, so classes reported later still show up in it, and
		// callers' changes alter this reporter's state.
		return cloneClasses;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldReport(int normalizedLength, int numberOfClones) {
		// we always report all clone classes
		return true;
	}

}
