package eu.galriro.check.sqlscript;

/**
 * This is the list of groups that will be added to the created findings to
 * group the checks. Note that we can't easily use enumerations here, since the
 * parameter inside the annotation must be a constant value.
 */
public interface ISqlScriptCheckGroups {

	/**
	 * Group name for checks which search for SQL statements that should be
	 * avoided. E.g. cursors.
	 */
	public static final String UNWANTED_SQL_SCRIPT_STATEMENTS = "Unwanted SQLScript Statements";

	/**
	 * Group name for checks which search bad practice. E.g. LANGUAGE definition
	 * missing in procedures.
	 */
	public static final String BAD_PRACTICE = "Bad Practice (SQLScript)";

	/** Group name for checks which search for complex parts in statements. */
	public static final String COMPLEX_STATEMENT = "Complex statement (SQLScript)";

	/** Group name for checks which search for specific statements. */
	public static final String SEARCH_SPECIFIC_STATEMENTS = "Search SQLScript Statements";

}
