/*
 * Holds one ExternalDependencyInfo under a path and turns it into an
 * ExternalAnalysisResultDependencyInfo, either as given or after passing it through a
 * caller-supplied adjuster.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link ExternalAnalysisImportInfo} for dependency info.
 */
public class ExternalAnalysisImportInfoDependencyInfo
		extends ExternalAnalysisImportInfo<ExternalDependencyInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Set once in the constructor; both result factories read it and neither changes it.
	 */
	private final ExternalDependencyInfo dependencyInfo;

	public ExternalAnalysisImportInfoDependencyInfo(String path,
			ExternalDependencyInfo dependencyInfo) {
		// The path is handed to the superclass unchanged, with no check or normalisation here.
		super(path);
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}

	@Override
	public ExternalAnalysisResultDependencyInfo createAnalysisResult() {
		// Wraps the stored info without any adjustment.
		return new ExternalAnalysisResultDependencyInfo(dependencyInfo);
	}

	@Override
	public ExternalAnalysisResultDependencyInfo createAdjustedAnalysisResult(
			LocationAdjuster locationAdjuster, String uniformPath,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster,
			ILogger logger) {
		// Of all the arguments only dependencyAdjuster is used; the location adjuster, path,
		// findings adjuster and logger are ignored, and whatever the adjuster returns, null
		// included, becomes the result's data.
		return new ExternalAnalysisResultDependencyInfo(dependencyAdjuster.apply(dependencyInfo));
	}
}
