package org.solmerio.engine.core.driver.instance;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The state of a {@link ProcessorInstance}. */
public enum EInstanceState {

	/** The processor has not been run yet. */
	NOT_RUN,

	/** The processor ran and completed its work. */
	RUN_SUCCESSFULLY,

	/** The processor reported a failure (by a {@link org.solmerio.engine.core.core.SolmeRioException}). */
	FAILED_GRACEFULLY,

	/** The processor failed unexpectedly (by a runtime exception or error, or it could not be created). */
	FAILED_BADLY;

	/** The states of failed processors. */
	public static final Set<EInstanceState> FAILED_STATES = Collections.unmodifiableSet(EnumSet.of(FAILED_GRACEFULLY,
			FAILED_BADLY));
}
