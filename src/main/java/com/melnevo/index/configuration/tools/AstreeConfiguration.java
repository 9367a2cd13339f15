/*
 * Configures Astree as a rule-based tool. Its rules come from a shared message manager, and it
 * applies only to C and C++ code.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.AstreeMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configuration for Astree. */
public class AstreeConfiguration extends RuleBasedToolConfigurationBase {

	/** Constructor. */
	protected AstreeConfiguration() throws ProjectConfigurationException {
		// Passes "Astree" as the display name, together with the tool enum and the singleton
		// message manager.
		super(AstreeMessageManager.getInstance(), EAnalysisTool.ASTREE, "Astree");
	}

	@Override
	protected EnumSet<ELanguage> getSupportedLanguages() {
		// Files in any other language are out of scope for this tool.
		return EnumSet.of(ELanguage.CPP, ELanguage.C);
	}
}
