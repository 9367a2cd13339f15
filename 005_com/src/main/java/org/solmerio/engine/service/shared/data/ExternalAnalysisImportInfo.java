package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 *Base class for the imported data from external analyzers.
 */
public abstract class ExternalAnalysisImportInfo<ImportType> implements Serializable{

	/** Versioning. */
	private static final long serialVersionUID = 1;

	/** The related uniform path. */
	protected String uniformPath;

	/** This can be used to set a partition identifier for the import data. 
	 * This might be the version or the branch name of the data. */
	private @Nullable String partition = null;
	
	public ExternalAnalysisImportInfo(String uniformPath) {
		// The path must not be null at construction, though setUniformPath does not check this.
		CCSMAssert.isNotNull(uniformPath);
		this.uniformPath = uniformPath;
	}
	
	/** Returns the imported data. */
	public abstract ImportType getData();

	/** Returns the related uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Sets the related uniform path. */
	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Creates the analysis result */
	public abstract ExternalAnalysisResult<?> createAnalysisResult();

	/**
	 * Creates an adjusted analysis result. The adjusters are ignored here and
	 * the unadjusted analysis result is returned.
	 */
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(
			LocationAdjuster locationAdjuster, CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster, ILogger logger)
			throws SolmeRioException {
		// Subclasses that need location or findings adjustment must override this; the default
		// ignores every adjuster and the logger.
		return createAnalysisResult();
	}

	/** Sets the partition identifier */
	public void setPartition(String partition) {
		this.partition = partition;
	}

	/** Returns the partition identifier */
	public Optional<String> getPartition() {
		// Absence of a partition is expressed as an empty Optional; setting null through
		// setPartition clears it.
		return Optional.ofNullable(partition);
	}
}
