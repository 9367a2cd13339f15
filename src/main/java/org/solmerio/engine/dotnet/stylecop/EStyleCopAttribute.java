package org.solmerio.engine.dotnet.stylecop;

/**
 * Attributes in StyleCop XML files
 */
public enum EStyleCopAttribute {
	/** Line number. */
	LineNumber,

	/** Source (file). */
	Source,

	/** Rule (human readable). */
	Rule,

	/** Rule ID. */
	RuleId;
}
