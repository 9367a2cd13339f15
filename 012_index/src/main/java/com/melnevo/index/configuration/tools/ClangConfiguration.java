/*
 * Registers one finding descriptor for each Clang category name supplied by the report parser.
 * Each descriptor applies to the C, C++ and MS CLI group, is RED-enabled by default, and is filed
 * under the "Static analysis" group for the template's code scope. The base class registration
 * runs after all of these.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.parser.ClangReportParser;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Set;

/** Creates finding groups and finding categories for Clang. */
public class ClangConfiguration extends ToolConfigurationBase {

	public static final String CATEGORY_NAME = "Clang";

	/** Constructor called by Java configuration framework */
	public ClangConfiguration() {
		super(EAnalysisTool.CLANG, "Clang", CATEGORY_NAME);
		declareCodeScopeAware();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// The registered findings follow whatever category names the parser returns, so a new
		// parser category gets a finding here with no change to this class.
		for (String clangCategory : ClangReportParser.getClangCategoryNames()) {
			FindingDescriptor finding = new FindingDescriptor(clangCategory, EAnalysisTool.CLANG,
					LanguageGroups.C_CPP_AND_MS_CLI, EFindingEnablement.RED,
					clangCategory + " checks performed by Clang static analyzer.");

			// The category name is used both as the descriptor's id and as the name passed here.
			registerFinding(finding, getGroup("Static analysis"), clangCategory, template.getCodeScope());
		}
		super.registerQualityIndicators(template, languages, tools);
	}

}
