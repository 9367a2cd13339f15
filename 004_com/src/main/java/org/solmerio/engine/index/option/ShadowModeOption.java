package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * If a Melnevo instance is in shadow mode, it will disable all notifications
 * and data export of this Melnevo instance. This includes email
 * notifications, merge request annotations, and ABAP imports. Use this option
 * to setup a shadow instance of a running instance.
 */
@AOptionCategory(category = EOptionCategory.SERVER, orderingHint = 600)
public class ShadowModeOption implements IOption {

	/**
	 * Changing this value would break deserialization of stored instances.
	 */
	private static final long serialVersionUID = 1;

	/** The option name used in the registries */
	public static final String OPTION_NAME = "ts.shadow-mode";

	/** The description */
	public static final String OPTION_DESCRIPTION = "Shadow Mode";

	/**
	 * Whether the shadow mode is enabled
	 */
	@JsonProperty("enabled")
	@AOptionFieldDescription(description = "Disable all notifications and data export of this Melnevo instance. This "
			+ "includes email notifications, merge request annotations, and ABAP imports. "
			+ "Use this option to setup a shadow instance of a running instance.")
	public boolean enabled = false;

	@Override
	public String validate() {
		return null;
	}

	/** Returns true if the shadow mode is enabled */
	public static boolean isShadowModeEnabled(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// This opens the server option index of the global storage system and then delegates to
		// the index-based overload.
		return isShadowModeEnabled(IndexUtils.openServerOptionIndex(globalStorageSystem));
	}

	/**
	 * Returns true if the shadow mode option stored in the given index is enabled.
	 */
	public static boolean isShadowModeEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		// The option object is read fresh from the index on every call, so a change to shadow mode
		// applies from the next call on.
		ShadowModeOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				ShadowModeOption.class, serverOptionIndex);
		// The field defaults to false, so shadow mode is off when it has never been stored.
		return option.enabled;
	}
}
