package org.solmerio.engine.commons.architecture;

/** The assessment of a dependency policy of an architecture against the dependencies found in the code. */
public enum EAssessmentType {

	/** The code keeps to the policy. */
	VALID,

	/** The code has dependencies that violate the policy. */
	INVALID;
}
