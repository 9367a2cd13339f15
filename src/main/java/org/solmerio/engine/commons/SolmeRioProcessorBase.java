package org.solmerio.engine.commons;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Base class for processors. It keeps the {@link ISolmeRioProcessorInfo} given on initialization
 * and offers the processor's logger.
 */
public abstract class SolmeRioProcessorBase implements ISolmeRioProcessor {

	/** The processor info; set by {@link #init(ISolmeRioProcessorInfo)}. */
	private ISolmeRioProcessorInfo processorInfo;

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) throws SolmeRioException {
		this.processorInfo = processorInfo;
	}

	/** Returns the processor info given on initialization. */
	protected ISolmeRioProcessorInfo getProcessorInfo() {
		return processorInfo;
	}

	/** Returns the logger of this processor. */
	protected ISolmeRioLogger getLogger() {
		return processorInfo.getLogger();
	}
}
