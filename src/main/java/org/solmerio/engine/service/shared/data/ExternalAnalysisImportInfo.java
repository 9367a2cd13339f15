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
 * Data class that contains information about the data that shall be imported
 * within the resources service. For most types, the information is the same as
 * the access information transferred in
 * {@link ExternalAnalysisUpdateRequest}.
 * 
 * @param <ImportType>
 *            the type of the data container to be imported.
 */
public abstract class ExternalAnalysisImportInfo<ImportType> implements Serializable {

	/** Version of this class for serializability. */
	private static final long serialVersionUID = 1;

	/**
	 * The id of the repository-relative path (in a uniform path format) for
	 * which the given data is relevant.
	 */
	protected String uniformPath;

	/** Tags for the external upload. */
	@Nullable
	private String partition = null;

	/** Constructor. */
	public ExternalAnalysisImportInfo(String uniformPath) {
		// A null path is rejected only here. setUniformPath performs no such check.
		CCSMAssert.isNotNull(uniformPath);
		this.uniformPath = uniformPath;
	}

	/**
	 * Returns the data for this importer. Implementation classes will make the
	 * data available here
	 */
	public abstract ImportType getData();

	/**
	 * Returns the id of the repository-relative path (in a uniform format) for
	 * which this data is relevant.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Sets the uniform path for which this data is relevant. This method can
	 * not be final, because of the handling of import infos during the import
	 * information (e.g. LOC importer) but will not be adapted to take all
	 * potential changes to uniform path into account. These customizations have
	 * to take care of updated uniform paths themselves.
	 */
	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/**
	 * Creates an analysis result from the data collected in this info class.
	 */
	public abstract ExternalAnalysisResult<?> createAnalysisResult();

	/**
	 * Returns an analysis result {@link ExternalAnalysisResult} for this data
	 * with adjusted paths and findings based on the given
	 * {@link LocationAdjuster}. Data without locations may simply return the
	 * result of {@link #createAnalysisResult()}.
	 * 
	 * @param locationAdjuster
	 *            the adjuster to use
	 * @param uniformPath
	 *            the path of the adjusted resource. This is passed explicitly
	 *            because adjusting paths isn't always applicable and therefore
	 *            {@link LocationAdjuster} no supported that functionality.
	 * @param findingsAdjuster
	 *            a function to adjust findings. This may dropped findings etc.
	 * @param dependencyAdjuster
	 *            a function to adjust dependencies. This can e.g. change the
	 *            UniformPath and drop dependencies if needed.
	 * @param logger
	 *            the logger
	 */
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(LocationAdjuster locationAdjuster,
			String uniformPath, CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster, ILogger logger)
			throws SolmeRioException {

		// This default ignores the adjuster, the given path and both adjustment functions, and
		// returns the unadjusted result. Subclasses whose data carries locations must override it,
		// or their findings and paths stay unmapped.
		return createAnalysisResult();
	}

	/** Sets the partition */
	public void setPartition(String partition) {
		this.partition = partition;
	}

	/** Returns the partition for this upload. */
	public Optional<String> getPartition() {
		// Empty until a partition is set. Calling setPartition(null) makes it empty again.
		return Optional.ofNullable(partition);
	}
}
