package eu.galriro.check.framework.core.ruleset;

/** Coding guidelines whose rules checks can implement. */
public enum ERuleset {

	/** MISRA C / C++. */
	MISRA
}
