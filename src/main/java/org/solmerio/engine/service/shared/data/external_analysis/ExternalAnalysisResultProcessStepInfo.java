package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/**
 * Result containing an {@link ExternalProcessStepInfo}.
 */
public class ExternalAnalysisResultProcessStepInfo extends ExternalAnalysisResult<ExternalProcessStepInfo> {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given and returned unchanged by getData.
	 */
	private final ExternalProcessStepInfo processInfo;

	/**
	 * Creates a external analysis result that adds the {@link ExternalProcessStepInfo}.
	 */
	public ExternalAnalysisResultProcessStepInfo(ExternalProcessStepInfo processInfo) {
		this.processInfo = processInfo;
	}

	@Override
	public ExternalProcessStepInfo getData() {
		// Returns the same instance passed to the constructor.
		return processInfo;
	}

}
