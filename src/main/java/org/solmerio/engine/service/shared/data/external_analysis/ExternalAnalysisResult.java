package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

/**
 * Base class for results of processing external analysis data.
 */
public abstract class ExternalAnalysisResult<ResultType> implements
		Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Returns the data */
	public abstract ResultType getData();
}
