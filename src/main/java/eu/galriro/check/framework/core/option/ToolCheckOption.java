package eu.galriro.check.framework.core.option;

/**
 * An option of a check of an external tool (e.g. clang-tidy or SonarLint), as listed in the tool's check options
 * TSV file: the check it belongs to, its ID, a readable name, a description, its type and its default value.
 */
public class ToolCheckOption {

	/** Separates check ID and option ID in {@link #fullQualifiedID}. */
	public static final String FULL_ID_SEPARATOR = "#";

	/** The ID of the check the option belongs to. */
	public final String checkId;

	/** The ID of the option, as the tool knows it. */
	public final String optionId;

	/** The ID that is unique among all options of the tool: check ID and option ID joined by "#". */
	public final String fullQualifiedID;

	/** The type of the option's value. */
	public final EToolCheckOptionType type;

	/** The default value of the option in its textual form; may be null. */
	public final String defaultValue;

	/** The readable name shown to users. */
	private String readableName;

	/** The description shown to users. */
	private String description;

	/** Constructor. */
	public ToolCheckOption(String checkId, String optionId, String readableName, String description,
			EToolCheckOptionType type, String defaultValue) {
		this.checkId = checkId;
		this.optionId = optionId;
		this.fullQualifiedID = checkId + FULL_ID_SEPARATOR + optionId;
		this.readableName = readableName;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/** Returns the readable name. */
	public String getReadableName() {
		return readableName;
	}

	/** Sets the readable name. */
	public void setReadableName(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return fullQualifiedID;
	}
}
