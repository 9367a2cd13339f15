/*
 * Pairs an ExternalProcessStepInfo with a path and hands that same object to an
 * ExternalAnalysisResultProcessStepInfo.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/**
 * {@link ExternalAnalysisImportInfo} for process step info.
 */
public class ExternalAnalysisImportInfoProcessStepInfo
		extends ExternalAnalysisImportInfo<ExternalProcessStepInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	private final ExternalProcessStepInfo processInfo;

	public ExternalAnalysisImportInfoProcessStepInfo(String path,
			ExternalProcessStepInfo processInfo) {
		super(path);
		// Stored without copying or checks; getData and createAnalysisResult both expose this
		// exact instance.
		this.processInfo = processInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalProcessStepInfo getData() {
		return processInfo;
	}

	@Override
	public ExternalAnalysisResultProcessStepInfo createAnalysisResult() {
		// Only the unadjusted factory is overridden here, so the info reaches the result as it was
		// given.
		return new ExternalAnalysisResultProcessStepInfo(processInfo);
	}

}
