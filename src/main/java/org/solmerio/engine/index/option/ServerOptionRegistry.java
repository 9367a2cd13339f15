package org.solmerio.engine.index.option;

import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A registry (singleton) of server options which are stored within the global
 * store (see {@link ServerOptionIndex}).
 */
public class ServerOptionRegistry extends OptionRegistryBase {

	/** Category name for server options. */
	public static final String SERVER_OPTION_CATEGORY = "server";

	/** Singleton instance. */
	private static ServerOptionRegistry instance;

	/** Returns the singleton instance. */
	public static synchronized ServerOptionRegistry getInstance() {
		// Lazy creation is guarded by the synchronized method, so concurrent callers always get
		// the same instance.
		if (instance == null) {
			instance = new ServerOptionRegistry();
		}
		return instance;
	}

	/**
	 * Retrieves a single server option described by a multi-option.
	 * 
	 * @param optionName
	 *            Multi-option name of the option.
	 * @param multiOptionSelector
	 *            Selection key for the multi option.
	 * @param expectedClass
	 *            The expected option class.
	 * @param index
	 *            The server option index which stores all the options.
	 * @return The requested option.
	 */
	public <T extends IOption> T getServerMultiOption(String optionName, String multiOptionSelector,
			Class<T> expectedClass, ServerOptionIndex index) throws StorageException {
		// Uses the server category so that keys do not clash with options from other categories in
		// the same index.
		return super.getOption(SERVER_OPTION_CATEGORY, optionName, multiOptionSelector, expectedClass, index);
	}

	/** Returns all multi server options for a given multi option name. */
	public Map<String, IOption> getServerMultiOptionAll(String optionName, ServerOptionIndex index)
			throws StorageException {
		// Matching is by key prefix "server:" plus the name, so every selector stored under this
		// multi-option is returned; a name that is itself a prefix of another option name also
		// picks up that option.
		PairList<String, IOption> optionList = index.getEntriesStartingWith(SERVER_OPTION_CATEGORY + ":" + optionName);
		return optionList.toMap();
	}

	/**
	 * Returns all server options starting with the given name prefix.
	 * 
	 * @param optionNamePrefix
	 *            The option name prefix.
	 * @param index
	 *            Index containing the options.
	 */
	public Map<String, IOption> getServerOptions(String optionNamePrefix, ServerOptionIndex index)
			throws StorageException {
		// The final false is passed through to the base class unchanged; its meaning is defined
		// there.
		return super.getOptions(SERVER_OPTION_CATEGORY + ":" + optionNamePrefix, index, false);
	}

	/**
	 * Returns the server option with the given name.
	 * 
	 * @param optionName
	 *            The option name.
	 * @param expectedClass
	 *            The expected option class.
	 * @param serverOptionIndex
	 *            Index containing the options.
	 */
	public <T extends IOption> T getServerOption(String optionName, Class<T> expectedClass,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// A null selector asks for the plain single option rather than one entry of a
		// multi-option.
		return super.getOption(SERVER_OPTION_CATEGORY, optionName, null, expectedClass, serverOptionIndex);
	}

	/** Retrieve all server options in a map. Key is option key. */
	public static Map<String, IOption> getAllServerOptions(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		// Opens the server option index from the global partition on every call, since this method
		// is static and holds no index.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(IndexUtils.getGlobalPartition(storageSystemProvider));
		return getInstance().getOptions(SERVER_OPTION_CATEGORY, optionIndex);
	}
}
