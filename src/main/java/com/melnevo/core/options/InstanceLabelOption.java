package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Pattern;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An optional human readable label holding the Melnevo instances identifier in a human-readable form, such as
 * 'production' or 'staging'.
 */
@OptionCategory(category = EOptionCategory.SERVER, orderingHint = 1000)
public class InstanceLabelOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of this option. */
	public static final String OPTION_NAME = "instance-label";

	/** The description of this option. */
	public static final String OPTION_DESCRIPTION = "Melnevo instance label";

	/** The human-readable identifier. */
	@JsonProperty("label")
	@OptionFieldDescription(description = "A label for the Melnevo instance")
	public String label = "";

	/**
	 * The pattern requires lowercase letters or digits in groups separated by single hyphens.
	 * "prod-eu-2" and "" match. "Prod", "-a", "a-" and "a--b" do not.
	 */
	private static final String validationPatternString = "[a-z0-9]*(?:-[a-z0-9]+)*";

	/**
	 * The pattern is compiled once and reused. matches() below requires the whole label to match,
	 * not just a substring of it.
	 */
	private static final Pattern validationPattern = Pattern.compile(validationPatternString);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String validate() {
		// An empty label is accepted before the pattern is even consulted. The pattern would also
		// match the empty string anyway.
		if (!StringUtils.isEmpty(label) && !validationPattern.matcher(label).matches()) {
			// The raw pattern string is included in the message, so changing
			// validationPatternString also changes the text users see.
			return "Label format invalid. Melnevo instance labels must conform to this pattern: "
					+ validationPatternString + " For Example: instance-label-3";
		}
		return null;

	}

	/**
	 * Convenience method to open option index and get instance label from it.
	 */
	public static String getLabel(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		return getLabel(optionIndex);
	}

	/**
	 * Convenience method to get the instance label option from the given option index. Returns <code>null</code> if no
	 * option is configured yet.
	 */
	public static String getLabel(ServerOptionIndex optionIndex) throws StorageException {
		// The lookup uses the "server" scope and a null third argument. These must match the
		// arguments used wherever this option is stored.
		InstanceLabelOption option = ServerOptionRegistry.getInstance().getOption("server", OPTION_NAME,
				null, InstanceLabelOption.class, optionIndex);
		// Returns null when no option is stored. A stored empty label is returned as "", so
		// callers need to check for both.
		if (option == null) {
			return null;
		}
		return option.label;
	}
}
