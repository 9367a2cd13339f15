package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Melnevo working directory option.
 */
@OptionCategory(category = EOptionCategory.SERVER, orderingHint = 500)
public class MelnevoWorkingDirectoryOption implements IOption {

	/** {@inheritDoc} */
	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "ts.working.directory";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "Melnevo Working Directory";

	/**
	 * The JSON key must stay "workingDirectory" so that stored option values still map onto this
	 * field.
	 */
	@JsonProperty("workingDirectory")
	@OptionFieldDescription(description = "Full path of the melnevo working directory")
	public String workingDirectory = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// The path is not checked for existence; an empty value is allowed and means the default
		// is used.
		return null;
	}

	/**
	 * Returns the working directory. If the option is not set it returns a
	 * "melnevo-tmp" directory within the temp directory.
	 */
	public static String getWorkingDirectory(IStorageSystemProvider rootStorageSystem) throws StorageException {
		// The fallback is resolved at call time from the system temp directory, for example a temp
		// dir of /tmp gives /tmp/melnevo-tmp.
		return getWorkingDirectory(rootStorageSystem,
				new File(FileSystemUtils.getTmpDir(), "melnevo-tmp").getAbsolutePath());
	}

	/**
	 * Returns the working directory. If the option is not set it returns the
	 * given default value.
	 */
	public static String getWorkingDirectory(IStorageSystemProvider rootStorageSystem, String defaultValue) throws StorageException {
		// The cast assumes openGlobalIndex returns a ServerOptionIndex when asked for that class.
		ServerOptionIndex serverOptionIndex = IndexUtils.getGlobalPartition(rootStorageSystem)
				.openGlobalIndex(ServerOptionIndex.class, null);
		MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry.getInstance().getServerOption(
				MelnevoWorkingDirectoryOption.OPTION_NAME, MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		// Both null and an empty string fall back to the default, so clearing the field restores
		// the default directory.
		if (StringUtils.isEmpty(workingDirectoryOption.workingDirectory)) {
			return defaultValue;
		}
		return workingDirectoryOption.workingDirectory;
	}
}
