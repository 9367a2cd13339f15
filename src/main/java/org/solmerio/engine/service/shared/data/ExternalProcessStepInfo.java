package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * This class holds all the information coming from non-code metric imports about
 * the metric for a concrete thing (resource/entity).
 */
public class ExternalProcessStepInfo implements Serializable {

	/** Description of single items for html exports. */
	public static final String PROCESS_PATH_NAME = ExternalProcessConstants.PROCESS_PATH_NAME;

	/**
	 * The prefix for uniform paths that are associated with process artifacts
	 * instead of code uniform paths.
	 */
	public static final String PROCESS_PATH_PREFIX = ExternalProcessConstants.PROCESS_PATH_PREFIX;

	/** Version of this class for serializability. */
	private static final long serialVersionUID = 1L;

	/** Default value for count (e.g. number of defects, tasks, or acknowledgements). */
	private static final int COUNT_DEFAULT_VALUE = 1;

	/**
	 * A single finding of a non-code metric. Either used to describe different types
	 * of defects, tasks, strengths, etc or as items of a single type.
	 */
	private final String description;

	/**
	 * The count of a defect or task type, the number of grouped items within a
	 * single group or the number of review defects, tasks, strengths, etc.
	 */
	@Nullable
	private final Integer count;

	/**
	 * The assessment of the file/resource concerning the current defect type (or
	 * strength, task type, or metric value).
	 */
	private final Assessment assessment;

	/**
	 * Time for process effort for this defect type (or strength, task type, or
	 * metric value).
	 */
	private final double time;

	/** Constructor */
	public ExternalProcessStepInfo(String description, Integer count, Assessment assessment,
			double time) {
		// No argument is checked for null. Only count is meant to be nullable, and it stands for
		// no explicit count.
		this.description = description;
		this.count = count;
		this.assessment = assessment;
		this.time = time;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #assessment */
	public Assessment getAssessment() {
		return assessment;
	}

	/** @see #time */
	public double getTime() {
		return time;
	}

	/** @see #count */
	public int getCountOrDefault() {
		// A missing count means the entry stands for a single item. That is why the default is 1
		// and not 0.
		if (count == null) {
			return COUNT_DEFAULT_VALUE;
		}
		return count;
	}

	/**
	 * Checks whether the given uniform path is referencing non code facts like
	 * defects or tasks.
	 */
	public static boolean isProcessArtifactPath(String uniformPath) {
		// The decision rests entirely on the converted uniform path's isNonCodePath, not on
		// PROCESS_PATH_PREFIX directly.
		return UniformPathCompatibilityUtil.convert(uniformPath).isNonCodePath();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Prints the raw field, so a missing count appears as "null" rather than as the default 1.
		return "Non-code metric: " + count + "; " + description;
	}
}
