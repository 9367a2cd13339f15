/*
 * Holds description texts that service annotations, such as those on TgaPercentageService,
 * reference for parameters and return values.
 */
package com.melnevo.service.testgap;

/**
 * Every field is a static final String built only from literals, which makes it a compile-time
 * constant; annotation attributes accept nothing else, so computing any of them at run time breaks
 * each annotation that uses it.
 */
public class TgaServiceDoc {

	public static final String EXECUTION_ONLY_PARAMETER_DOC = "If this parameter is given, the service disregards code " +
			"changes and only assesses execution of methods.";

	public static final String CHURN_PARAMETER_DOC = "Whether we want to view only the churn";

	public static final String PARTITIONS_PARAMETER_DOC = "This parameter may be given multiple times. " +
			"Specifies the test coverage partitions to consider.";

	public static final String ALL_PARTITIONS_PARAMETER_DOC = "If this is true, all available test coverage " +
			"partitions are considered.";

	public static final String CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC = "This parameter may be given multiple times. " +
			"Specifies further Melnevo projects from which to consider test coverage.";

	/**
	 * Describes [no-issue] as a special value and says a given issue ID makes the baseline be
	 * ignored; the text only documents this and enforces nothing.
	 */
	public static final String ISSUE_ID_PARAMETER_DOC = "If this parameter is given and is a valid issue ID, " +
			"information about all methods changed in the context of this issue ID will be returned. " +
			"In this case, the baseline parameter is ignored (the baseline is determined automatically for the " +
			"issue instead). " +
			"If the special value [no-issue] is given, instead all methods that were changed in commits without " +
			"an issue link between the baseline and end date are returned.";

	/**
	 * TgaPercentageService appends this text to its return value description, so it reads as a
	 * following sentence.
	 */
	public static final String CROSS_ANNOTATION_SERVICE_ERROR_DOC = "Returns a serialized error string " +
			"if one of the referenced cross-annotation projects is not accessible for the requester";

	/** Branch selection documentation for end timestamp parameter. */
	public static final String END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC = "If this is given, all issues are shown on " +
			"this branch. Otherwise, the branch is auto-determined for each issue separately.";
}
