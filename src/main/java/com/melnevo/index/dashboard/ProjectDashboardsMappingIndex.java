package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps a project to all dashboards that reference it. Each key consists of the project name and the qualified
 * dashboard name; the stored values are not used.
 */
@Index(name = ProjectDashboardsMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
        EStorageOption.NO_ROLLBACK })
public class ProjectDashboardsMappingIndex extends IndexBase implements IGlobalIndex {

	/** Name of this index. */
	protected static final String INDEX_NAME = "dashboard-project-mappings";

	/** Separator between the project name and the dashboard name in a key. */
	private static final String KEY_SEPARATOR = "#!#";

	/** The index only needs the keys, not values. */
	private static final byte[] DUMMY_VALUE = new byte[0];

	/** Constructor. */
	public ProjectDashboardsMappingIndex(IStore store) {
		super(store);
	}

	/** Adds a collection of dashboard-to-projects mappings. */
	public void addProjectDashboardMappings(SetMap<String, String> dashboardNamesToProjects) throws StorageException {
		List<String> keys = new ArrayList<>();
		// Each dashboard produces one key per referenced project; a dashboard with an empty
		// project set adds nothing.
		for (Map.Entry<String, Set<String>> dashboardNameToProjects : dashboardNamesToProjects) {
			keys.addAll(getKeysForDashboardAndProjects(dashboardNameToProjects.getKey(),
					dashboardNameToProjects.getValue()));
		}
		storeKeysWithDummyValues(keys);
	}

	/**
	 * Stores a list of keys into this index, where the keys are strings and for values a constant byte array is used.
	 */
	private void storeKeysWithDummyValues(List<String> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// Exactly one value is added per key, so the zipped lists always have the same length.
		keys.forEach(key -> values.add(DUMMY_VALUE));
		store.putWithStrings(PairList.zip(keys, values));
	}

	/** Adds a list of project-dashboard mappings for the given dashboard. */
	void addProjectDashboardMappings(String dashboardQualifiedName, Set<String> projectsInDashboard)
			throws StorageException {

		List<String> keys = getKeysForDashboardAndProjects(dashboardQualifiedName, projectsInDashboard);
		storeKeysWithDummyValues(keys);
	}

	/** Adds a new mapping between a single project, to a dashboard it is referenced in. */
	void addProjectDashboardMapping(String projectName, String fullDashboardName) throws StorageException {
		addProjectDashboardMappings(fullDashboardName, Collections.singleton(projectName));
	}

	/** Returns the names of all dashboards that reference the specified project. */
	public Set<String> getDashboardsForProject(String projectName) throws StorageException {
		// The separator is appended to the prefix so that project "a" does not match keys of
		// project "ab". A project name that itself contains the separator could still match other
		// keys.
		List<byte[]> keys = StorageUtils.listKeysStartingWith(projectName + KEY_SEPARATOR, store);
		return keys.stream().map(binaryKey -> extractDashboardFromKey(binaryKey, projectName))
				.collect(Collectors.toSet());
	}

	/**
	 * Key consists of project name, followed by {@link #KEY_SEPARATOR}, followed by dashboard key. This method extracts
	 * the dashboard part from a given key.
	 */
	private static String extractDashboardFromKey(byte[] bytesKey, String projectName) {
		String completeKey = StringUtils.bytesToString(bytesKey);
		// Skips the project name and separator; for example "p#!#user/dash" with project "p" gives
		// 1 + 3 = 4, leaving "user/dash".
		int projectEndIndex = projectName.length() + KEY_SEPARATOR.length();
		return completeKey.substring(projectEndIndex);
	}

	/** Removes a collection of mappings related to a dashboard. */
	void removeMappings(String dashboardQualifiedName, Set<String> referencedProjects) throws StorageException {
		// Only keys for the listed projects are removed; mappings to other projects remain.
		store.removeWithStrings(getKeysForDashboardAndProjects(dashboardQualifiedName, referencedProjects));
	}

	/** Returns a list of keys combining the passed project names with the given qualified dashboard name. */
	private static List<String> getKeysForDashboardAndProjects(String dashboardQualifiedName, Set<String> projects) {
		return CollectionUtils.map(projects, projectName -> buildKey(projectName, dashboardQualifiedName));
	}

	/** Combines the project name and the qualified dashboard name to a new key. */
	private static String buildKey(String projectName, String dashboardQualifiedName) {
		// Example: project "p" and dashboard "user/dash" give the key "p#!#user/dash".
		return projectName + KEY_SEPARATOR + dashboardQualifiedName;
	}

	/** Removes all dashboard-project mappings for the given qualified dashboard name. */
	void removeMappingsForDashboard(String qualifiedDashboardName) throws StorageException {
		// Scans every key in the index, so the cost grows with the total number of mappings, not
		// with the number belonging to this dashboard.
		List<String> allKeys = StorageUtils.listStringKeys(store);
		List<String> keysToRemove = allKeys.stream()
				.filter(key -> key.endsWith(KEY_SEPARATOR + qualifiedDashboardName)).collect(Collectors.toList());
		store.removeWithStrings(keysToRemove);
	}

	/** Lists all mapping keys. */
	public List<String> listKeys() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

}
