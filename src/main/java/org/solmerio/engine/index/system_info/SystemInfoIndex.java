package org.solmerio.engine.index.system_info;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/** Global key-value index that stores information on the system configuration for debugging and reporting purposes. */
@Index(name = SystemInfoIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class SystemInfoIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "system-info";

	/** Separator between process ID and fragment type in key strings. */
	private static final String SEPARATOR = "#" + "##";

	/**
	 * Constructor calls super.
	 */
	public SystemInfoIndex(IStore store) {
		super(store);
	}

	/** Inserts a system info fragment into the index. */
	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		// The key is process ID plus class name, so a newer fragment of the same type from the
		// same process overwrites the previous one.
		store.putWithString(makeKey(fragment), StorageUtils.serialize(fragment));
	}

	/** Returns all system info fragments in the index that are valid at the current time. */
	public List<SystemInfoFragmentBase> getAllValidFragments() throws StorageException {
		long timestamp = DateUtils.getNow().getTime();

		// Deserializes every stored value, including those of processes filtered out below.
		List<SystemInfoFragmentBase> fragments = StorageUtils.deserializeValues(
				StorageUtils.listStringKeysAndValues(store).extractSecondList());

		// A process counts as alive only if it has at least one fresh, frequently updated
		// fragment. Its never-expiring fragments are kept only while that holds.
		Set<String> processesWithUpdatedFragment = fragments.stream()
				.filter(SystemInfoFragmentBase::isUpdatedAtLeastDaily).filter(info -> info.isUpToDate(timestamp))
				.map(SystemInfoFragmentBase::getProcessId).collect(Collectors.toSet());

		// Remove all fragments from dead processes and outdated entries.
		return CollectionUtils.filter(fragments, fragment -> processesWithUpdatedFragment.contains(fragment.getProcessId())
				&& fragment.isUpToDate(timestamp));
	}

	/** Constructs a key for the index */
	private static String makeKey(SystemInfoFragmentBase fragment) {
		// Example key: process ID, then "###", then "SystemLoadFragment".
		return fragment.getProcessId() + SEPARATOR + fragment.getClass().getSimpleName();
	}

}
