package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;

/**
 * Result of processing external dependency info.
 */
public class ExternalAnalysisResultDependencyInfo extends ExternalAnalysisResult<ExternalDependencyInfo> {

	/**
	 * Version used for serialization.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * The dependency info.
	 */
	private final ExternalDependencyInfo dependencyInfo;

	/**
	 * Stores the given info as is; when built from an adjusted import, this is whatever the
	 * dependency adjuster returned.
	 */
	public ExternalAnalysisResultDependencyInfo(ExternalDependencyInfo dependencyInfo) {
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}

}
