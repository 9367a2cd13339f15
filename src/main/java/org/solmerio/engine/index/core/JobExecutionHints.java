package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Hints that influence job execution. */
public class JobExecutionHints implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** Set of required job delta identifiers. */
	private final Set<String> requiredDeltas;

	/** Constructor. */
	public JobExecutionHints(Collection<String> requiredDeltas) {
		// Copies into a set, so duplicates collapse and later changes to the passed collection are
		// not seen; a null collection throws.
		this.requiredDeltas = new HashSet<>(requiredDeltas);
	}

	/** Returns true if the named delta is required. */
	public boolean isDeltaRequired(String storeName) {
		return requiredDeltas.contains(storeName);
	}
}
