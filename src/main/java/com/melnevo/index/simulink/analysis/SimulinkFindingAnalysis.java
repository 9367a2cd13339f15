package com.melnevo.index.simulink.analysis;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a {@link SimulinkFindingAnalysisBase}: the findings it creates. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SimulinkFindingAnalysis {

	/** The name of the findings (the finding group). */
	String name();

	/** The description of the findings. */
	String description();

	/** The analysis group the findings are shown in. */
	String group();

	/** The quality indicator the findings belong to. */
	String qualityIndicator();

	/** The enablement of the findings by default. */
	EFindingEnablement enablement() default EFindingEnablement.YELLOW;
}
