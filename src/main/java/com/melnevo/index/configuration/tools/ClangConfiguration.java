/*
 * Builds the Clang static analyzer configuration. It registers one finding descriptor for each
 * category name that the report parser knows.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.parser.ClangReportParser;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/**
 * Finding group for the Clang static analyzer
 */
public class ClangConfiguration extends ToolConfigurationBase {

	/** The category name */
	public static final String CATEGORY_NAME = "Clang";

	/** Constructor */
	public ClangConfiguration() {
		super(EAnalysisTool.CLANG, CATEGORY_NAME, CATEGORY_NAME);
		// Each category becomes one finding, enabled as RED by default and valid for C and C++. A
		// category "X" gets the description "X checks performed by Clang static analyzer."
		for (String clangCategory : ClangReportParser.getClangCategoryNames()) {
			FindingDescriptor finding = new FindingDescriptor(clangCategory,
					EAnalysisTool.CLANG, EnumSet.of(ELanguage.CPP, ELanguage.C), EFindingEnablement.RED,
					clangCategory + " checks performed by Clang static analyzer.");
			// Puts every finding in the same "Static analysis" group, keyed by its category name.
			registerFinding(finding, getGroup("Static analysis"), clangCategory);
		}
	}

}
