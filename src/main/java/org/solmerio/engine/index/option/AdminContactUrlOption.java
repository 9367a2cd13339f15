package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An option storing a URL (e.g. website or mail address) that can be use to contact the administrator(s) of this
 * server installation.
 * 
 */
public class AdminContactUrlOption implements IOption {

	/** Serialization Version UID */
	private static final long serialVersionUID = 1L;

	/** The name of the option */
	public static final String OPTION_NAME = "admin.contact.url";

	/** Description of the option */
	public static final String OPTION_DESCRIPTION = "Admin Contact URL";

	/** Administrator contact URL */
	@AOptionFieldDescription(description = "The admin contact URL, e.g. a website (http://support.acme.com) or the admin's mail address (mailto:admin@acme.com)")
	@JsonProperty("url")
	public String url = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Always null: any URL text, including the empty default, passes.
		return null;
	}

	/**
	 * Returns the administrator contact information.
	 */
	public static String getAdministratorContactInformation(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The server options live in the index opened from the given global storage system.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		// When nothing is stored, getOption yields a freshly constructed instance, so the result
		// is then the empty string. An unregistered OPTION_NAME makes getOption return null.
		AdminContactUrlOption adminContactUrlOption = ServerOptionRegistry.getInstance().getServerOption(
				OPTION_NAME, AdminContactUrlOption.class, optionIndex);
		return adminContactUrlOption.url;
	}

}
