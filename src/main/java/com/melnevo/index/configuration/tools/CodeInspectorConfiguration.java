package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.parser.sap_code_inspector.CodePalFindings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * SAP Code Inspector finding descriptor aggregation.
 */
public class CodeInspectorConfiguration extends ToolConfigurationBase {

	/**
	 * Name for the generated quality indicator
	 */
	public static final String CATEGORY_NAME = "Code Inspector";

	private static final String CODE_PAL_DESCRIPTIONS_PATH = "code-inspector/descriptions/code-pal/";
	private static final String CHECK_MAPPINGS_TSV = "code-inspector/check-mappings.tsv";

	/** Constructor. */
	public CodeInspectorConfiguration() throws ProjectConfigurationException {
		// There is no descriptions path (null), so descriptions come only from the getDescription
		// override.
		super(EAnalysisTool.CODE_INSPECTOR, CATEGORY_NAME, null, CHECK_MAPPINGS_TSV, "");
	}

	@Override
	protected String getDescription(String checkId, String descriptionPath) {
		// Only Code Pal findings have descriptions. We therefore verify the checkID is a known Code Pal ID and use
		// the corresponding Code Pal descriptions.
		if (CodePalFindings.KNOWN_CODE_PAL_FINDING_IDS.contains(checkId)) {
			// The fixed Code Pal folder replaces the descriptionPath passed in, because only Code
			// Pal checks have description files.
			return super.getDescription(checkId, CODE_PAL_DESCRIPTIONS_PATH);
		}
		// Any check that is not a Code Pal check gets an empty description instead of a failed
		// file lookup.
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Quality indicators are registered only when Code Inspector is among the selected tools.
		// Otherwise the template stays unchanged.
		if (!tools.contains(EAnalysisTool.CODE_INSPECTOR)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);
	}

}
