package com.melnevo.index.repository.base;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.util.PropertyUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility for determining the latest revision for a trigger based on revision from current and previous configuration. */
class RevisionParameterProcessor {

	private static final Logger LOGGER = LogManager.getLogger();
	private final TriggerBuilder trigger;
	private final ProjectCreationProxy proxy;
	private final String repositoryIdentifier;

	/** Creates a new revision calculator for a given repository and its name in the trigger. */
	public RevisionParameterProcessor(TriggerBuilder trigger, ProjectCreationProxy proxy, String repositoryIdentifier) {
		this.trigger = trigger;
		this.proxy = proxy;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/**
	 * Calculate the revision value for a given repository parameter name, trigger parameter name and current
	 * revision value. Extracts old revision data from previous trigger if current revision is not new.
	 *
	 * @param descriptorParameterName The name of the revision parameter as defined in the descriptor
	 * @param triggerParameterName    The name of the revision parameter as defined in the trigger
	 * @param revisionValue           The currently selected revision value
	 * @return optional of the newly selected revision value, empty if no revision value (or "0") is given
	 */
	public Optional<String> calculateRevisionValue(String descriptorParameterName, String triggerParameterName,
												   String revisionValue) throws ProjectConfigurationException {
		// "0" is treated like an absent revision, so neither value yields a trigger parameter.
		if (StringUtils.isEmpty(revisionValue) || "0".equals(revisionValue)) {
			return Optional.empty();
		}
		// A new or changed value is used directly. An unchanged value reuses the previous
		// trigger's value, so a relative date resolved earlier is not resolved again against the
		// current time.
		if (parameterNewOrHasChanged(descriptorParameterName, revisionValue)) {
			return Optional.of(ConnectorUtils.replaceRelativeDate(revisionValue));
		} else {
			// Falls back to resolving the current value if the previous trigger or parameter
			// cannot be found.
			return extractPreviousValue(triggerParameterName)
					.or(() -> Optional.of(ConnectorUtils.replaceRelativeDate(revisionValue)));
		}
	}

	/** Reads the first value of the given parameter from the description of the previous trigger. */
	private Optional<String> extractPreviousValue(String parameterName) throws ProjectConfigurationException {
		List<AnalysisTrigger> previousTriggers = proxy.getPreviousTriggers();
		// Reaching here means a previous connector configuration existed, so missing previous
		// triggers count as a configuration error and not as a new repository.
		if (previousTriggers == null) {
			throw new ProjectConfigurationException(
					"Could not retrieve previous trigger, even though the parameter was present previously: "
							+ parameterName);
		}
		// Triggers are matched by the name built from repository identifier and block name; only
		// the first match is used.
		Optional<AnalysisTrigger> previousTrigger = previousTriggers.stream()
				.filter(analysisTrigger -> analysisTrigger.getName()
						.equals(TriggerBuilder.buildTriggerName(repositoryIdentifier, trigger.getSimpleBlockName())))
				.findFirst();
		if (previousTrigger.isEmpty()) {
			LOGGER.warn("Could not extract previous trigger, even though we expected to find it. Repository identifier: "
					+ repositoryIdentifier);
			return Optional.empty();
		}
		try {
			ListMap<String, String> result =
					PropertyUtils.parseProperties(StringUtils.splitLinesAsList(previousTrigger.get().getDescription()));
			List<String> parameterValues = result.getCollection(parameterName);
			if (parameterValues == null || parameterValues.isEmpty()) {
				LOGGER.warn("Could not extract previous value for parameter '" + parameterName
						+ "' even though we expected to find it on repository: " + repositoryIdentifier);
				return Optional.empty();
			}
			// Only the first value is used if the parameter occurs more than once in the
			// description.
			return Optional.of(parameterValues.get(0));
		} catch (IOException e) {
			throw new ProjectConfigurationException("Could not determine old trigger value for " + parameterName, e);
		}
	}

	/** Returns true if there is no previous connector configuration or its value for the parameter differs. */
	private boolean parameterNewOrHasChanged(String parameterName, String newValue) {
		// No previous connector counts as changed, so a new repository always uses its current
		// value.
		return proxy.getConnectorFromPreviousConfiguration(repositoryIdentifier)
				.map(oldConnectorConfig -> !Objects.equals(oldConnectorConfig.getOptionValue(parameterName), newValue))
				.orElse(true);
	}
}
