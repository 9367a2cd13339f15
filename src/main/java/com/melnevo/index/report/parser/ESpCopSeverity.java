package com.melnevo.index.report.parser;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The severities of SPCop notifications and the assessment of their findings. */
public enum ESpCopSeverity {

	/** A critical error. */
	CriticalError(ETrafficLightColor.RED),

	/** An error. */
	Error(ETrafficLightColor.RED),

	/** A critical warning. */
	CriticalWarning(ETrafficLightColor.YELLOW),

	/** A warning. */
	Warning(ETrafficLightColor.YELLOW),

	/** An information. */
	Information(ETrafficLightColor.YELLOW);

	/** The assessment of findings of this severity. */
	private final ETrafficLightColor color;

	ESpCopSeverity(ETrafficLightColor color) {
		this.color = color;
	}

	/** Returns the assessment of findings of this severity. */
	public ETrafficLightColor getColor() {
		return color;
	}
}
