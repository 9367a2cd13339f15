/*
 * Registers one Simulink finding type per Model Advisor check, placing each in the analysis group
 * named by the check. The check for reports the parser cannot handle is registered as OFF with a
 * fixed description. All other checks are registered as AUTO with an empty description. Every
 * group maps to the single "Model Advisor" quality indicator.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/**
 * Configures all the model advisor checks.
 */
public class ModelAdvisorConfiguration extends ToolConfigurationBase {

	/** External group name for the ModelAdvisor. */
	public static final String MODEL_ADVISOR_FINDING_CATEGORY = "Model Advisor";

	/** Constructor */
	public ModelAdvisorConfiguration() {
		super(EAnalysisTool.MODEL_ADVISOR,
				"Model Advisor",
				EAnalysisTool.MODEL_ADVISOR.getName());
		for (EModelAdvisorCheck check : EModelAdvisorCheck.values()) {
			// This branch gives that check a description and starts it disabled, unlike the AUTO
			// default used for the others.
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				registerCheck(EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.getName(),
						EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.getGroup(),
						"Generates findings for checks that are not supported by Melnevo's report parser.",
						EFindingEnablement.OFF);
			} else {
				// Ordinary checks carry no description text and default to AUTO.
				registerCheck(check.getName(), check.getGroup(), "", EFindingEnablement.AUTO);
			}
		}
	}

	/** Registers a model advisor check as a finding type */
	private void registerCheck(String descriptorName, String groupName, String description,
							   EFindingEnablement defaultFindingEnablement) {
		FindingDescriptor finding = new FindingDescriptor(
				descriptorName,
				EAnalysisTool.MODEL_ADVISOR, EnumSet.of(ELanguage.SIMULINK),
				defaultFindingEnablement, description);
		// The descriptor name is also passed as the finding id, and getGroup looks up the group by
		// the check's group name.
		registerFinding(finding, getGroup(groupName), descriptorName);
	}

	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template,
																 String groupName) {
		// The group name is ignored, so all Model Advisor groups feed the same quality indicator.
		return template.getOrCreateQualityIndicatorTemplate(MODEL_ADVISOR_FINDING_CATEGORY);
	}

}
