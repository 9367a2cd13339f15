/*
 * Registers one Mypy finding per rule known to MypyMessageManager. The constructor passes the
 * tool, "Mypy" and "Python" to the base class and marks the configuration as code-scope aware.
 * Unlike configurations that check the requested tool set, registerQualityIndicators always
 * registers these findings before the base registration runs.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Sets;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.MypyMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An Configuration that registers findings for project using the Mypy analysis tool.
 */
public class MypyConfiguration extends ToolConfigurationBase {

	/**
	 * Constructor
	 */
	public MypyConfiguration() {
		super(EAnalysisTool.MYPY, "Mypy", "Python");
		declareCodeScopeAware();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		registerFindings(template.getCodeScope());
		super.registerQualityIndicators(template, languages, tools);
	}

	private void registerFindings(CodeScopeName codeScope) {
		MypyMessageManager messageManager = MypyMessageManager.getInstance();

		for (MypyMessageManager.MypyRule mypyRule : messageManager.getMypyRules()) {
			String findingsGroupName = messageManager.getFindingsGroupNameFor(mypyRule.errorCode);
			// A rule whose error code has no findings group stops registration with an assertion
			// failure.
			CCSMAssert.isNotNull(findingsGroupName);
			// The rule's error name is passed as both the first and the last argument, and Python
			// is the only language.
			FindingDescriptor descriptor = new FindingDescriptor(
					mypyRule.errorName,
					EAnalysisTool.MYPY,
					Sets.newHashSet(ELanguage.PYTHON),
					mypyRule.defaultEnablement,
					mypyRule.errorName
			);

			// Every rule uses the same analysis group, resolved from "Mypy".
			String analysisGroupName = getGroup("Mypy");
			registerFinding(descriptor, analysisGroupName, findingsGroupName, codeScope);
		}
	}

}
