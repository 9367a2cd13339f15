/*
 * Turns configured nodes into process-step entries for external analysis import. Each call of
 * addProcessSteps wraps a root node, three value keys and a path prefix into a ProcessStepInput
 * and registers it with the base class. The base class later calls
 * generateExternalAnalysisImportInfo for a node of an input, which hands the node back to that
 * same input. The input reads the step's description, assessment and time from the node and builds
 * the artifact path. A key left at the "not-provided" default becomes null, so its value falls
 * back to a fixed default.
 */
package org.solmerio.engine.service.external;

import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Adds process steps to the data uploaded to Melnevo
 */
public class ProcessStepSupport
		extends
		ExternalAnalysisInfoProviderBase<ISolmeRioNode, ProcessStepSupport.ProcessStepInput> {

	/** The default */
	static final String NOT_PROVIDED = "not-provided";

	/** Adds the process steps */
	@ASolmeRioParameter(name = "process-steps", description = "Adds process steps to the uploaded data")
	public void addProcessSteps(
			@ASolmeRioAttribute(name = "nodes", description = "The nodes containing the process steps. Only the leaves are considered.") ISolmeRioNode root,
			@ASolmeRioAttribute(name = "description-key", defaultValue = NOT_PROVIDED, description = "The key containing the description of the step's result.") String descriptionKey,
			@ASolmeRioAttribute(name = "assessment-key", defaultValue = NOT_PROVIDED, description = "The key containing the assessment of the step.") String assessmentKey,
			@ASolmeRioAttribute(name = "time-key", defaultValue = NOT_PROVIDED, description = "The key containing the time of the step.") String timeKey,
			@ASolmeRioAttribute(name = "path-prefix", description = "A prefix to be put before the node IDs to create "
					+ "the final path of the artifact. May be empty.") String pathPrefix) {
		// Each call registers a separate input, so the parameter can be given several times with
		// different nodes and keys.
		addInput(new ProcessStepInput(root, descriptionKey, assessmentKey,
				timeKey, pathPrefix));
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfo generateExternalAnalysisImportInfo(
			ILogger logger, ProcessStepInput input, ISolmeRioNode node)
			throws SolmeRioException {
		// Delegating to the input means each node is read with the keys and prefix of the input it
		// came from.
		return input.createExternalAnalysisImportInfo(node);
	}



	/** An input for the processor */
	public class ProcessStepInput extends ExternalAnalysisInfoSolmeRioNodeInput {

		/** The key of the description of the step's result. */
		private final String descriptionKey;
		/** The key of the assessment of the step's result. */
		private final String assessmentKey;
		/** The key of the time of the step's result. */
		private final String timeKey;
		/** The path prefix. */
		private final String pathPrefix;

		/** Constructor */
		public ProcessStepInput(ISolmeRioNode root, String descriptionKey,
				String assessmentKey, String timeKey, String pathPrefix) {
			super(root);
			// The constructor turns the attribute default into null, which
			// createExternalAnalysisImportInfo checks to skip reading the value.
			this.descriptionKey = resolveKey(descriptionKey);
			this.assessmentKey = resolveKey(assessmentKey);
			this.timeKey = resolveKey(timeKey);
			this.pathPrefix = pathPrefix;
		}

		/** Creates the {@link ExternalAnalysisImportInfo} for the node. */
		public ExternalAnalysisImportInfo createExternalAnalysisImportInfo(
				ISolmeRioNode node) throws SolmeRioException {
			// Without a description key the step gets an empty description.
			String description = "";
			if (descriptionKey != null) {
				description = NodeUtils.getStringValue(node, descriptionKey);
			}
			// Without an assessment key a freshly constructed Assessment is used.
			Assessment assessment = new Assessment();
			if (assessmentKey != null) {
				assessment = (Assessment) NodeUtils.getValue(node, assessmentKey,
						Assessment.class);
			}
			// Without a time key the time stays 0.0.
			double time = 0.0d;
			if (timeKey != null) {
				time = NodeUtils.getDoubleValue(node, timeKey);
			}

			// The path is the process prefix, then pathPrefix, the separator and the node ID,
			// joined before cleaning, so an empty pathPrefix still leaves the separator between
			// the process prefix and the ID.
			String uniformPath = UniformPathUtils.cleanPath(
					ExternalProcessStepInfo.PROCESS_PATH_PREFIX
							+ pathPrefix + UniformPathUtils.SEPARATOR
							+ node.getId());
			// Only the process-step slot is filled; the other slots get an empty string or null.
			return new ExternalAnalysisImportInfo(uniformPath, "", null,
					null, new ExternalProcessStepInfo(description,
							assessment, time), null, null);
		}

		/** Resolves null markers to null. */
		private String resolveKey(String key) {
			// Calling equals on the constant keeps a null key from throwing, and a null key is
			// returned unchanged as null.
			if (NOT_PROVIDED.equals(key)) {
				return null;
			}
			return key;
		}
	}

}
