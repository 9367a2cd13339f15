package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Contains enable or disable option for the shadow mode.
 * When this mode is enabled we will not send email notifications, export any imported data or post
 * any comments to merge requests.
 */
@OptionCategory(category = EOptionCategory.SERVER, orderingHint = 600)
public class ShadowModeOption implements IOption {

	/** {@inheritDoc} */
	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "ts.shadow-mode";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "Shadow Mode";

	/**
	 * When true: We will not send email notifications, export any imported data
	 * or post any comments to merge requests.
	 */
	@JsonProperty("enabled")
	@OptionFieldDescription(description = "Disable all notifications and data export of this Melnevo instance." +
			" This includes email notifications, merge request annotations, and ABAP imports." +
			" Use this option to setup a shadow instance of a running instance.")
	public boolean enabled = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// No field to check: any boolean value is accepted.
		return null;
	}

	/** Returns whether the shadow mode is enabled from the {@link SchemaAwareStorageSystem}. */
	public static boolean isShadowModeEnabled(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		return isShadowModeEnabled(serverOptionIndex);
	}

	/** Returns whether the shadow mode is enabled from the {@link ServerOptionIndex}. */
	public static boolean isShadowModeEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Relies on getServerOption returning an option object; reading enabled directly would
		// throw if it returned null.
		return ServerOptionRegistry.getInstance()
				.getServerOption(ShadowModeOption.OPTION_NAME, ShadowModeOption.class, serverOptionIndex).enabled;
	}

}
