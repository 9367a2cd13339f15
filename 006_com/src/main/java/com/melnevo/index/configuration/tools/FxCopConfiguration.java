package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Class that generates the FxCop quality indicator
 */
public class FxCopConfiguration extends ToolConfigurationBase {

	/**
	 * Quality indicator all FxCop findings are assigned to.
	 */
	private static final String QUALITY_INDICATOR_NAME = "Code Anomalies";
	private static final String DESCRIPTIONS_PATH = "message/fxcop/descriptions";
	/**
	 * file with check ids and their impacts.
	 */
	public static final String FXCOP_RULES_MAPPINGS_TSV = "message/fxcop/check-mappings.tsv";
	public static final String CATEGORY_NAME = "FxCop";
	public static final String RULE_PREFIX = "CA";
	/**
	 * The group captures the text inside the first pair of parentheses. For example,
	 * "CA1234(DecimalConstantLowerCase) msg" becomes "DecimalConstantLowerCase".
	 */
	private static final Pattern CHECK_ID_EXTRACTION_PATTERN = Pattern.compile(".*?\\(([^)]*)\\).*");

	/**
	 * @see #CATEGORY_NAME
	 */
	public FxCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.FXCOP, CATEGORY_NAME, DESCRIPTIONS_PATH, FXCOP_RULES_MAPPINGS_TSV, "");
		autoExpose();
	}

	@Override
	protected Set<ELanguage> determineLanguages(String checkId) {
		// All FxCop findings are C# findings
		return Set.of(ELanguage.CS);
	}

	@Override
	protected String determineQualityIndicator(String categoryName) {
		// Every FxCop group maps to the same single indicator, whatever the category name is.
		return QUALITY_INDICATOR_NAME;
	}

	@Override
	protected String getDescriptionFileName(String checkId) {
		// Get the ID from CAXYXY(RULE_ID) Check Message. We need the Rule ID e.g. DecimalConstantLowerCase
		return super.getDescriptionFileName(CHECK_ID_EXTRACTION_PATTERN.matcher(checkId).replaceFirst("$1"));
	}

}
