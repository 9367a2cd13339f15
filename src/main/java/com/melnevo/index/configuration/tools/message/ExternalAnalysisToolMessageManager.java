package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Message manager for an external analysis tool whose finding types are given by
 * {@link ExternalFindingsDescription}s: each type id is a rule, registered as findings group of
 * its own in the finding category named after the tool. One manager is kept per tool; it is
 * rebuilt when the descriptions of the tool change.
 */
public class ExternalAnalysisToolMessageManager implements IMessageManager {

	/** The managers by tool. */
	private static final Map<EAnalysisTool, ExternalAnalysisToolMessageManager> INSTANCES = new EnumMap<>(
			EAnalysisTool.class);

	/** The finding category (the name of the tool). */
	private final String findingCategory;

	/** The descriptions by type id. */
	private final Map<String, ExternalFindingsDescription> descriptionsByTypeId = new HashMap<>();

	/** Constructor. */
	private ExternalAnalysisToolMessageManager(EAnalysisTool tool, List<ExternalFindingsDescription> descriptions) {
		findingCategory = tool.getName();
		for (ExternalFindingsDescription description : descriptions) {
			descriptionsByTypeId.put(description.getTypeId(), description);
		}
	}

	/**
	 * Returns the manager of the given tool. If there is none yet, it is created from the given
	 * descriptions.
	 */
	public static synchronized ExternalAnalysisToolMessageManager getInstance(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		ExternalAnalysisToolMessageManager manager = INSTANCES.get(tool);
		if (manager == null) {
			manager = initializeMessageManagerFor(tool, descriptions);
		}
		return manager;
	}

	/** (Re-)creates the manager of the given tool from the given descriptions. */
	public static synchronized ExternalAnalysisToolMessageManager initializeMessageManagerFor(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		ExternalAnalysisToolMessageManager manager = new ExternalAnalysisToolMessageManager(tool, descriptions);
		INSTANCES.put(tool, manager);
		return manager;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasRule(String ruleId) {
		return descriptionsByTypeId.containsKey(ruleId);
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingCategoryName() {
		return findingCategory;
	}

	/** {@inheritDoc} The findings group of an external finding type is its type id. */
	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		return ruleId;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableNameFor(String ruleId) {
		ExternalFindingsDescription description = descriptionsByTypeId.get(ruleId);
		if (description == null) {
			return ruleId;
		}
		return description.getName();
	}
}
