package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * A message manager for C# compiler warnings.
 *
 * The message texts are stored in {@link #COMPILER_WARNIGNS_JSON_FILE}.
 */
public class CSCompilerWarningsMessageManager extends RulePrefixMessageManagerBase {

	/**
	 * Resource path of the rules JSON. Every rule in it is indexed by its id in the base class.
	 */
	private static final String COMPILER_WARNIGNS_JSON_FILE = "cs-compiler/cscompiler-rules.json";

	/** Name of analysis the generated findings belong to. */
	public static final String CATEGORY_NAME = "CSCompiler";

	/** All C# compiler warning IDs start with this. */
	private static final String RULE_PREFIX = "CS";

	private static CSCompilerWarningsMessageManager instance;

	/** Singleton constructor. */
	private CSCompilerWarningsMessageManager() throws ProjectConfigurationException {
		super(COMPILER_WARNIGNS_JSON_FILE, CATEGORY_NAME, RULE_PREFIX);
	}

	/** Returns the singleton instance of this class. */
	public static CSCompilerWarningsMessageManager getInstance() throws ProjectConfigurationException {
		// Lazy creation with no synchronization. Concurrent first calls may each load the rules
		// file.
		if (instance == null) {
			instance = new CSCompilerWarningsMessageManager();
		}
		return instance;
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		// A category "Style" becomes the analysis group "Compiler warning Style".
		return "Compiler warning " + rule.category;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// The bare warning id serves as the group name, so each warning id forms a group of its
		// own.
		return rule.id;
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Every C# compiler warning is enabled as YELLOW, whatever its category.
		return EFindingEnablement.YELLOW;
	}
}
