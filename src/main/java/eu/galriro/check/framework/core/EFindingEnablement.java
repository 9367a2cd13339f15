package eu.galriro.check.framework.core;

/** Whether findings of a check are reported, and with which assessment color. */
public enum EFindingEnablement {

	/** Findings are reported as red. */
	RED,

	/** Findings are reported as yellow. */
	YELLOW,

	/** Findings are reported with the color the analysis tool gives them. */
	AUTO,

	/** Findings are not reported. */
	OFF
}
