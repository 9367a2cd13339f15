/*
 * Configures the C# compiler as a rule-based tool. The base class gets the compiler's message
 * manager, tool id and display name, the configuration is declared code-scope aware, and every
 * rule maps to C# only.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

/** Creates findings for C# compiler warnings. */
public class CSCompilerWarningsConfiguration extends RuleBasedToolConfigurationBase {

	/** Constructor called by Java configuration framework */
	public CSCompilerWarningsConfiguration() throws ProjectConfigurationException {
		super(CSCompilerWarningsMessageManager.getInstance(), EAnalysisTool.CS_COMPILER, "C# Compiler");
		declareCodeScopeAware();
	}

	@Override
	protected EnumSet<ELanguage> getSupportedLanguage(Rule rule) {
		// A new single-element set is built on each call, regardless of the rule passed in.
		return EnumSet.of(ELanguage.CS);
	}

}
