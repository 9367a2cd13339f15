package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The URL which will be used to allow each user to contact the administrator
 * via mail or web.
 */
@AOptionCategory(category = EOptionCategory.SERVER, orderingHint = 300)
public class AdminContactUrlOption implements IOption {

	private static final long serialVersionUID = 1;

	/** The option name used in the registries */
	public static final String OPTION_NAME = "admin.contact.url";

	/** The description */
	public static final String OPTION_DESCRIPTION = "Admin Contact URL";

	/** Url to contact admin */
	@JsonProperty("url")
	@AOptionFieldDescription(description = "The admin contact URL, e.g. a website (http://support.acme.com) or the admin's mail address (mailto:admin@acme.com)")
	public String url = "";

	/**
	 * Returning null tells the option framework that the value is valid.
	 */
	@Override
	public String validate() {
		// There is nothing in the admin contact option that could be invalid.
		return null;
	}

	/**
	 * Returns the administrator contact information which might be a URL or a
	 * free-text field.
	 */
	public static String getAdministratorContactInformation(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// Opens the server option index of the global storage system on every call and does not
		// cache it, so each call reads the stored option again.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		AdminContactUrlOption adminContactUrlOption = ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_NAME, AdminContactUrlOption.class, optionIndex);
		// The field defaults to the empty string, so callers get an empty string rather than null
		// when no contact has been configured.
		return adminContactUrlOption.url;
	}

}
