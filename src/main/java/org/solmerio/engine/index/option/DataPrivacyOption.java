package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Settings regarding data privacy: e.g whether developers may see all log entries or only of commits they
 * participated in
 * 
 */
public class DataPrivacyOption implements IOption {

	/** Serialization Version UID */
	private static final long serialVersionUID = 1L;

	/** The name of the option */
	public static final String OPTION_NAME = "ts.data-privacy";

	/** Description of the option */
	public static final String OPTION_DESCRIPTION = "Data Privacy Settings";

	/** If true, limit developers to only see the logs of the commits they participated in */
	@AOptionFieldDescription(description = "Limit log to own commits for developers")
	@JsonProperty("limitDevelopersLogToOwnCommits")
	public boolean limitDevelopersLogToOwnCommits = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Always null: both boolean values are valid.
		return null;
	}

	/**
	 * Returns the {@link DataPrivacyOption} data privacy option.
	 */
	public static DataPrivacyOption getDataPrivacyOption(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// A stored value of another class, or none at all, yields a new default instance, so the
		// limit is then off.
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME, DataPrivacyOption.class,
				IndexUtils.openServerOptionIndex(globalStorageSystem));
	}
}
