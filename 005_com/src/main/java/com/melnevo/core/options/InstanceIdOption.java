package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/** Unique id of the Melnevo instance. Generated if it is missing. */
public class InstanceIdOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The option name. */
	public static final String OPTION_NAME = "instance-id";

	/** The option description. */
	public static final String OPTION_DESCRIPTION = "Melnevo instance id";

	/** The instance id. */
	@JsonProperty("id")
	@AOptionFieldDescription(description = "The unique id of the Melnevo instance.")
	public String id = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Any value is accepted, including an empty one; ensureIdPresent replaces an empty id.
		return null;
	}

	/** Convenience method for accessing the instance id. */
	public static String getId(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		return getId(optionIndex);
	}

	/** Convenience method for accessing the instance id. */
	public static String getId(ServerOptionIndex optionIndex) throws StorageException {
		InstanceIdOption option = ServerOptionRegistry.getInstance().getOption("server", OPTION_NAME, null,
				InstanceIdOption.class, optionIndex);
		if (option == null) {
			// Null only when the option was never stored; a stored option may still carry an empty
			// id.
			return null;
		}
		return option.id;
	}

	/** Ensures that the instance id is present, creates a new one if it is missing. */
	public static void ensureIdPresent(IStorageSystemProvider storageSystemProvider) throws StorageException {
		// The index is opened through the storage system provider here, not through the global
		// storage system that getId takes.
		ServerOptionIndex optionIndex = IndexUtils.openGlobalIndex(storageSystemProvider, ServerOptionIndex.class);

		// Null and empty are both treated as missing. An existing id is never overwritten, so
		// repeated calls keep the same id.
		if (StringUtils.isEmpty(getId(optionIndex))) {
			InstanceIdOption idOption = new InstanceIdOption();
			// A random UUID string, 36 characters with hyphens.
			idOption.id = UUID.randomUUID().toString();
			ServerOptionRegistry.getInstance().putOption("server", OPTION_NAME, null, idOption, optionIndex);
		}
	}

}
