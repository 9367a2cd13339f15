/*
 * Configures Astree as a rule-based tool. The base class gets the Astree message manager, tool id
 * and display name, and the configuration is declared code-scope aware. Every rule maps to the
 * same C, C++ and MS CLI language group.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.AstreeMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.EnumSet;

/** Registers the Astree rules for C/C++/CLI. */
public class AstreeConfiguration extends RuleBasedToolConfigurationBase {

	/** Constructor */
	protected AstreeConfiguration() throws ProjectConfigurationException {
		super(AstreeMessageManager.getInstance(), EAnalysisTool.ASTREE, "Astree");
		declareCodeScopeAware();
	}

	@Override
	protected EnumSet<ELanguage> getSupportedLanguage(Rule rule) {
		// The rule argument is ignored, so no single rule can narrow or widen this group.
		return LanguageGroups.C_CPP_AND_MS_CLI;
	}

}
