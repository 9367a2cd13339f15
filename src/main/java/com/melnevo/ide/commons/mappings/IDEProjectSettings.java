package com.melnevo.ide.commons.mappings;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.plugin.services.MelnevoPersistenceException;
import com.melnevo.ide.commons.plugin.util.PluginLogger;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents the settings for an IDE project, including Melnevo server details and mappings.
 */
public class IDEProjectSettings {
	/**
	 * Whether the Melnevo integration is enabled for the project
	 */
	private boolean melnevoEnabled = true;

	@Nullable
	private String melnevoServer;
	@Nullable
	private String melnevoProject;

	/**
	 * Mapping from Melnevo prefix to {@link PrefixMapping}
	 */
	private final Map<String, PrefixMapping> melnevoToLocalMap = new HashMap<>();

	/**
	 * Mapping from local prefix to {@link PrefixMapping}
	 */
	private final Map<String, PrefixMapping> localToMelnevoMap = new HashMap<>();

	public boolean isMelnevoEnabled() {
		return melnevoEnabled;
	}

	public void setMelnevoEnabled(boolean enabled) {
		this.melnevoEnabled = enabled;
	}

	public String getMelnevoServer() {
		return melnevoServer;
	}

	public void setMelnevoServer(String melnevoServer) {
		this.melnevoServer = melnevoServer;
	}

	public String getMelnevoProject() {
		// Normalizing on read means isConfigured and isEmpty treat "" the same as null.
		if (this.melnevoProject != null && this.melnevoProject.isEmpty()) {
			// an empty project name is treated as unset
			this.melnevoProject = null;
		}
		return melnevoProject;
	}

	public void setMelnevoProject(String melnevoProject) {
		this.melnevoProject = melnevoProject;
	}

	public boolean hasMappings() {
		return !localToMelnevoMap.isEmpty();
	}

	public UnmodifiableList<PrefixMapping> getMappings() {
		return new UnmodifiableList<>(
				CollectionUtils.sort(localToMelnevoMap.values(), Comparator.comparing(PrefixMapping::getLocalPrefix)));
	}

	/**
	 * Both maps are rebuilt together so that lookups in either direction see the same set.
	 * Duplicate local or Melnevo prefixes keep the last mapping given.
	 */
	public void setMappings(Collection<PrefixMapping> mappings) {
		localToMelnevoMap.clear();
		melnevoToLocalMap.clear();
		for (PrefixMapping mapping : mappings) {
			localToMelnevoMap.put(mapping.getLocalPrefix(), mapping);
			melnevoToLocalMap.put(mapping.getMelnevoPrefix(), mapping);
		}
	}

	/**
	 * Adds mapping to mapping list, if it doesn't already exist.
	 */
	public void addMapping(PrefixMapping mapping) {
		PrefixMapping existingMapping = localToMelnevoMap.get(mapping.getLocalPrefix());
		// Only an equal mapping is skipped; a different mapping for the same local prefix replaces
		// the old one. Its old Melnevo prefix entry stays in melnevoToLocalMap, so the two
		// maps can then differ.
		if (existingMapping != null && existingMapping.equals(mapping)) {
			PluginLogger.getLogger().warn("Mapping already exists: " + mapping); //$NON-NLS-1$
			return;
		}
		localToMelnevoMap.put(mapping.getLocalPrefix(), mapping);
		melnevoToLocalMap.put(mapping.getMelnevoPrefix(), mapping);
	}

	/**
	 * Finds the {@link PrefixMapping} whose local prefix matches the given local path or one of its parent paths.
	 */
	public PrefixMapping findMelnevoPrefixMapping(String relativePath) {
		return findMapping(localToMelnevoMap, relativePath);
	}

	/**
	 * Finds the {@link PrefixMapping} whose Melnevo prefix matches the given uniform path or one of its parent
	 * paths.
	 */
	public PrefixMapping findLocalPrefixMapping(String uniformPath) {
		return findMapping(melnevoToLocalMap, uniformPath);
	}

	/**
	 * Exact path first, then the longest matching parent, dropping one segment at a time down to
	 * the empty prefix, e.g. "src/a/B.java" tries "src/a", "src", then "". An empty-prefix mapping
	 * therefore catches every path.
	 */
	private static PrefixMapping findMapping(Map<String, PrefixMapping> mapping, String relativePath) {
		if (mapping.isEmpty()) {
			return null;
		}
		if (mapping.containsKey(relativePath)) {
			return mapping.get(relativePath);
		}
		String path = relativePath;
		do {
			path = UniformPathUtils.removeLastSegments(path, 1);
			if (mapping.containsKey(path)) {
				return mapping.get(path);
			}
		} while (!path.isEmpty());

		return null;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	public boolean isEmpty() {
		// An empty project name counts as unset through getMelnevoProject.
		return StringUtils.isEmpty(getMelnevoProject()) && StringUtils.isEmpty(getMelnevoServer()) &&
				!hasMappings();
	}

	/**
	 * Returns whether the given {@link IDEProjectSettings} are present and have both the Melnevo server and project
	 * set.
	 */
	public static boolean isConfigured(IDEProjectSettings settings) {
		return settings != null && settings.getMelnevoServer() != null && settings.getMelnevoProject() != null;
	}

	/**
	 * Loads the mappings from a given XML string and turns them into a list of {@link PrefixMapping}s.
	 */
	public static List<PrefixMapping> loadMappingsFromXml(String xml) throws MelnevoPersistenceException {
		// A null xml yields an empty list rather than an error.
		List<PrefixMapping> mappings = CollectionUtils.emptyList();

		try {
			if (xml != null) {
				mappings = PrefixMapping.deserialize(xml);
			}
		} catch (IOException e) {
			throw new MelnevoPersistenceException("Could not load mappings. Store could be malformed", e);
		}

		return mappings;
	}
}
