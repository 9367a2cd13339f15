package eu.galriro.check.framework.core.option;

/** The type of the value of an option of an external tool's check, as written in the check options TSV files. */
public enum EToolCheckOptionType {

	/** A single-line string. */
	STRING,

	/** A string that may span several lines. */
	MULTILINE_STRING,

	/** A boolean flag. */
	BOOLEAN,

	/** An integer number. */
	INTEGER,

	/** A list of strings. */
	STRING_LIST;

	/** Returns the name of the type as passed on to the tool's runner, e.g. "STRING_LIST". */
	public String getTypeName() {
		return name();
	}
}
