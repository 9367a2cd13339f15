package com.melnevo.index.admin.instance_comparison.snapshot;

import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;
import com.melnevo.index.migration.finding.GlobalOptionReplacement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * A class to hold all changes done by migrations, as collected by
 * {@link InstanceComparisonUtils#collectChangesCausedByMigrations(String, com.melnevo.index.configuration.EAnalysisProfileVersion, org.solmerio.engine.persistence.index.schema.GlobalStorageSystem)}
 * to get a complete list of renames and deletions.
 */
public class MigrationChanges implements Serializable {


	/**
	 * Serializable so the collected changes can be stored or transferred along with comparison
	 * data.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Option replacements keyed by old group name and old option name.
	 */
	private final TwoDimHashMap<String, String, ConfigurationOptionReplacement> renamesByGroupAndOptionName = new TwoDimHashMap<>();

	/**
	 * Keyed by old and then new global option name; unlike the other collections it is not filled
	 * by the constructor.
	 */
	private final TwoDimHashMap<String, String, GlobalOptionReplacement> renamedGlobalOptions = new TwoDimHashMap<>();

	/**
	 * A string with a group name and one with the option name (in this order).
	 */
	private final List<Pair<String, String>> groupsWithDeletedOptions = new ArrayList<>();

	/**
	 * A set containing every global option name that was deleted.
	 */
	private final Set<String> globalOptionDeletions = new HashSet<>();

	/**
	 * The constructor copies the given collections, so callers cannot change this object through
	 * the arguments they passed.
	 */
	private MigrationChanges(
			TwoDimHashMap<String, String, ConfigurationOptionReplacement> renamesByGroupAndNewOptionName,
			List<Pair<String, String>> groupsWithDeletedOptions, Set<String> globalOptionDeletions) {
		// The parameter name mentions the new option name, but entries here are keyed by old group
		// and old option name.
		this.renamesByGroupAndOptionName.putAll(renamesByGroupAndNewOptionName);
		this.globalOptionDeletions.addAll(globalOptionDeletions);
		this.groupsWithDeletedOptions.addAll(groupsWithDeletedOptions);
	}

	public static MigrationChanges create() {
		// Every instance starts empty; entries are added only through the add methods or
		// addChanges.
		return new MigrationChanges(new TwoDimHashMap<>(), new ArrayList<>(), new HashSet<>());
	}

	/**
	 * A map with all entries keyed by group and old option name, with the migration that performed the rename as
	 * value.
	 */
	public TwoDimHashMap<String, String, ConfigurationOptionReplacement> getRenamesByGroupAndOptionName() {
		// Returned without wrapping, so callers can change the stored renames directly.
		return renamesByGroupAndOptionName;
	}

	/**
	 * A set containing every global option name that was deleted.
	 */
	public Set<String> getDeletedOptions() {
		// Same contents as getGlobalOptionDeletions, but read-only.
		return CollectionUtils.asUnmodifiable(globalOptionDeletions);
	}

	/**
	 *
	 * @return All deleted global options.
	 */
	public Set<String> getGlobalOptionDeletions() {
		// Unlike getDeletedOptions, this returns the modifiable set itself.
		return globalOptionDeletions;
	}

	/**
	 * A list with all entries comprised of a group name and an old option name per entry.
	 */
	public List<Pair<String, String>> getGroupsWithDeletedOptions() {
		// Duplicates are possible because entries are kept in a list, for example when two
		// migrations delete the same option.
		return CollectionUtils.asUnmodifiable(groupsWithDeletedOptions);
	}

	/**
	 * @return true if no option renames, global option renames, option deletions or global option deletions are
	 *         recorded
	 */
	public boolean isEmpty() {
		return renamesByGroupAndOptionName.isEmpty() && globalOptionDeletions.isEmpty()
				&& groupsWithDeletedOptions.isEmpty() && renamedGlobalOptions.isEmpty();
	}

	public MigrationChanges addConfigurationOptionRename(ConfigurationOptionReplacement replacement) {
		// A second rename for the same old group and option replaces the first, so the last
		// migration applied wins.
		renamesByGroupAndOptionName.putValue(replacement.getOldGroupName(), replacement.getOldOptionName(), replacement);
		return this;
	}

	public MigrationChanges addGlobalOptionReplacement(GlobalOptionReplacement globalOptionReplacement) {
		// Keyed by both old and new name, so two replacements of one old option to different new
		// names are both kept.
		renamedGlobalOptions.putValue(globalOptionReplacement.getOldOptionName(),
				globalOptionReplacement.getNewOptionName(), globalOptionReplacement);
		return this;
	}

	public MigrationChanges addOptionDeletion(String oldGroupName, String oldOptionName) {
		// Duplicate pairs are not filtered out.
		groupsWithDeletedOptions.add(Pair.createPair(oldGroupName, oldOptionName));
		return this;
	}

	public MigrationChanges addGlobalOptionDeletion(String optionName) {
		// A set, so deleting the same global option twice is recorded once.
		globalOptionDeletions.add(optionName);
		return this;
	}

	public TwoDimHashMap<String, String, GlobalOptionReplacement> getRenamedGlobalOptions() {
		return renamedGlobalOptions;
	}

	/**
	 * Combines all fields of this {@link MigrationChanges} with the fields of otherChanges. Entries of the
	 * renamedGlobalOptions and renamesByGroupAndOptionName maps with equal keys are overridden by those of
	 * otherChanges.
	 */
	public void addChanges(MigrationChanges otherChanges) {
		// The maps are merged with the other side winning on equal keys; deletions are combined,
		// and list entries may repeat.
		renamesByGroupAndOptionName.putAll(otherChanges.renamesByGroupAndOptionName);
		globalOptionDeletions.addAll(otherChanges.globalOptionDeletions);
		groupsWithDeletedOptions.addAll(otherChanges.groupsWithDeletedOptions);
		renamedGlobalOptions.putAll(otherChanges.renamedGlobalOptions);
	}

}
