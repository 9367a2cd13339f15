package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The working directory that should be used by the engine, e.g. for temporary
 * repository clones.
 */
@AOptionCategory(category = EOptionCategory.SERVER, orderingHint = 500)
public class MelnevoWorkingDirectoryOption implements IOption {

	private static final long serialVersionUID = 1;

	/** The option name used in the registries */
	public static final String OPTION_NAME = "ts.working.directory";

	/** The description */
	public static final String OPTION_DESCRIPTION = "Melnevo Working Directory";

	/**
	 * Directory used by the engine to create for example temporary repository
	 * clones
	 **/
	@JsonProperty("workingDirectory")
	@AOptionFieldDescription(description = "Full path of the melnevo working directory")
	public String workingDirectory = "";

	/**
	 * No check is made that the directory exists or can be written.
	 */
	@Override
	public String validate() {
		// There is nothing in the working directory option that could be invalid.
		return null;
	}

	/**
	 * Returns the working directory that should be used by the engine. If the
	 * option is empty, "melnevo-tmp" in the temporary directory is used.
	 * 
	 * @param rootStorageSystem    The Melnevo storage system that needs to be
	 *                             read from, to get the {@link #workingDirectory}
	 *                             option's value
	 * @return The working directory option value
	 * @throws StorageException If the option cannot be read.
	 */
	public static String getWorkingDirectory(IStorageSystemProvider rootStorageSystem) throws StorageException {
		// For example, with a temporary directory of /tmp the default is /tmp/melnevo-tmp, given
		// as an absolute path.
		String defaultValue = new File(FileSystemUtils.getTmpDir(), "melnevo-tmp").getAbsolutePath();
		return getWorkingDirectory(rootStorageSystem, defaultValue);
	}


	/**
	 * Returns the working directory that should be used by the engine. If the option value is empty it returns the
	 * provided default value.
	 * 
	 * @param rootStorageSystem Provider to read from which tries to get the option value.
	 * @param defaultValue      The value to use as default if the option value is empty.
	 * @return The melnevo working directory to use.
	 * @throws StorageException If the option cannot be read.
	 */
	public static String getWorkingDirectory(IStorageSystemProvider rootStorageSystem, String defaultValue) throws StorageException {
		// The cast relies on openGlobalIndex returning the index type that was requested.
		ServerOptionIndex serverOptionIndex = (ServerOptionIndex) IndexUtils.getGlobalPartition(rootStorageSystem)
				.openGlobalIndex(ServerOptionIndex.class, null);
		MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry.getInstance().getServerOption(
				MelnevoWorkingDirectoryOption.OPTION_NAME, MelnevoWorkingDirectoryOption.class,
				serverOptionIndex);
		// Both null and the empty string count as unset, so the default is used in either case; a
		// value with only whitespace is returned as it stands.
		if (StringUtils.isEmpty(workingDirectoryOption.workingDirectory)) {
			return defaultValue;
		}
		return workingDirectoryOption.workingDirectory;
	}
}
