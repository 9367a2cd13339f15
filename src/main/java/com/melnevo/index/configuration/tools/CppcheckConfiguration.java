package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Cppcheck rule aggregation to generate a quality model
 */
public class CppcheckConfiguration extends RuleBasedToolConfigurationBase {

	/**
	 * The supported languages are the same for every rule: C and C++, whatever the message is.
	 */
	protected CppcheckConfiguration() throws ProjectConfigurationException {
		// The quality indicator name
		super(CppcheckMessageManager.getInstance(), EAnalysisTool.CPPCHECK, "Cppcheck");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected EnumSet<ELanguage> getSupportedLanguages() {
		// cppcheck messages refer to C!
		return EnumSet.of(ELanguage.CPP, ELanguage.C);
	}
}
