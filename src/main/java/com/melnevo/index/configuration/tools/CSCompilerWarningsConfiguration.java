/*
 * Configures C# compiler warnings as a rule-based tool. Its rules come from a shared message
 * manager, and it applies only to C# sources.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configuration for C# compiler warnings */
public class CSCompilerWarningsConfiguration extends RuleBasedToolConfigurationBase {

	/** Constructor */
	public CSCompilerWarningsConfiguration() throws ProjectConfigurationException {
		// Uses "C# Compiler" as the display name. The constructor may fail with
		// ProjectConfigurationException, which it inherits from the base constructor.
		super(CSCompilerWarningsMessageManager.getInstance(), EAnalysisTool.CS_COMPILER, "C# Compiler");
	}

	@Override
	protected EnumSet<ELanguage> getSupportedLanguages() {
		return EnumSet.of(ELanguage.CS);
	}
}
