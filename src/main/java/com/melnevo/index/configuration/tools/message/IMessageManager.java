package com.melnevo.index.configuration.tools.message;

/**
 * Maps the rule ids reported by an analysis tool to the finding information shown in Melnevo
 * (finding category, findings group and readable name).
 */
public interface IMessageManager {

	/** Returns whether the rule with the given id is known. */
	boolean hasRule(String ruleId);

	/** Returns the name of the finding category of all findings of the tool. */
	String getFindingCategoryName();

	/** Returns the name of the findings group of the rule with the given id. */
	String getFindingsGroupNameFor(String ruleId);

	/** Returns the readable name of the rule with the given id. */
	String getReadableNameFor(String ruleId);
}
