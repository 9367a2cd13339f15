package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index to store the descriptors of existing dashboards. The key is the
 * qualified name of the dashboard.
 */
@Index(name = DashboardIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "dashboards";

	/** Creates the index based on the given store. */
	public DashboardIndex(IStore store) {
		super(store);
	}

	/** Stores a dashboard in the index. */
	/* package */ void storeDashboard(String qualifiedName,
			DashboardDescriptor dashboard) throws StorageException {
		// The key is the UTF-8 bytes of the qualified name. A name that already exists is
		// overwritten.
		store.put(StringUtils.stringToBytes(qualifiedName), StorageUtils.serialize(dashboard));
	}

	/** Returns dashboards for a set of qualified dashboard names. */
	public List<DashboardDescriptor> getDashboards(Set<String> dashboardNames)
			throws StorageException {
		// The results are read back in the set's iteration order, so the order is not stable.
		List<byte[]> rawDashboards = store.get(CollectionUtils.map(dashboardNames,
				StringUtils::stringToBytes));
		List<DashboardDescriptor> result = new ArrayList<>();
		for (byte[] rawDashboard : rawDashboards) {
			// Any null entry returned for an unknown name is passed straight to deserialization.
			result.add(StorageUtils.deserialize(rawDashboard));
		}
		return result;
	}

	/** Returns a dashboard from the index. */
	public DashboardDescriptor getDashboard(String qualifiedName)
			throws StorageException {
		return StorageUtils.deserialize(store.get(StringUtils.stringToBytes(qualifiedName)));
	}

	/** Returns all dashboards from the index. */
	public PairList<String, DashboardDescriptor> getAllDashboards()
			throws StorageException {
		PairList<String, DashboardDescriptor> result = new PairList<>();

		for (Pair<String, byte[]> dashboardNameAndRawDashboard : StorageUtils
				.listStringKeysAndValues(store)) {
			// Each key is the stored qualified name. Its value is deserialized one entry at a
			// time.
			result.add(dashboardNameAndRawDashboard.getFirst(),
					StorageUtils.deserialize(dashboardNameAndRawDashboard
							.getSecond()));
		}
		return result;
	}

	/** Removes a dashboard from the index. */
	/* package */ void removeDashboard(String qualifiedDashboardName)
			throws StorageException {
		store.remove(StringUtils.stringToBytes(qualifiedDashboardName));
	}

}
