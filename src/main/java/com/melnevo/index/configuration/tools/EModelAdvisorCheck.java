package com.melnevo.index.configuration.tools;

/**
 * The Simulink Model Advisor checks for which Melnevo creates findings. Checks of a Model Advisor report that Melnevo
 * does not know are reported through {@link #MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK}.
 */
public enum EModelAdvisorCheck {

	/** Collects the findings of all checks that Melnevo does not support specifically. */
	MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK(null, "Unsupported Model Advisor check", "Unsupported checks");

	/** The ID of the check in Model Advisor reports (null for the collecting constant). */
	private final String checkId;

	/** The name of the finding type of the check. */
	private final String name;

	/** The analysis group of the check. */
	private final String group;

	/** Constructor. */
	EModelAdvisorCheck(String checkId, String name, String group) {
		this.checkId = checkId;
		this.name = name;
		this.group = group;
	}

	/** Returns the name of the finding type of the check. */
	public String getName() {
		return name;
	}

	/** Returns the analysis group of the check. */
	public String getGroup() {
		return group;
	}

	/**
	 * Returns the check with the given Model Advisor check ID, or {@link #MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK} if
	 * there is none.
	 */
	public static EModelAdvisorCheck getCheck(String checkId) {
		for (EModelAdvisorCheck check : values()) {
			if (check.checkId != null && check.checkId.equals(checkId)) {
				return check;
			}
		}
		return MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK;
	}
}
