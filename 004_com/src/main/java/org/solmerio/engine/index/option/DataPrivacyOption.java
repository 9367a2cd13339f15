package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Options regarding the data privacy settings of this instance of Melnevo.
 */
@AOptionCategory(category = EOptionCategory.SERVER, orderingHint = 1000)
public class DataPrivacyOption implements IOption {

	/**
	 * Changing this value would make previously serialized instances of the option unreadable.
	 */
	private static final long serialVersionUID = 1;

	/** The option name used in the registries */
	public static final String OPTION_NAME = "ts.data-privacy";

	/** The description */
	public static final String OPTION_DESCRIPTION = "Data Privacy Settings";

	/** If true, the log of developers is limited to their own commits. */
	@JsonProperty("limitDevelopersLogToOwnCommits")
	@AOptionFieldDescription(description = "Limit log to own commits for developers")
	public boolean limitDevelopersLogToOwnCommits = false;

	/**
	 * Null means valid, so any stored flag value is accepted.
	 */
	@Override
	public String validate() {
		return null;
	}

	/**
	 * Fetches this option from the server option index of the given global
	 * storage system.
	 */
	public static DataPrivacyOption getDataPrivacyOption(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The returned option carries limitDevelopersLogToOwnCommits, which is false unless it has
		// been stored as true.
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME, DataPrivacyOption.class,
				IndexUtils.openServerOptionIndex(globalStorageSystem));
	}
}
