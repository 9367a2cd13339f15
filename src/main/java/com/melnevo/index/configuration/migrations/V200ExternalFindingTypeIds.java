/*
 * Builds one ConfigurationOptionReplacement for each external findings description whose type id
 * belongs to a known group. The groups and descriptions are read from a global storage index. Each
 * replacement receives the description's name and its type id, with the matched group's name
 * beside each.
 */
package com.melnevo.index.configuration.migrations;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public final class V200ExternalFindingTypeIds {

	/**
	 * Returns a list with all migrations for external findings ids.
	 **/
	public static List<IJsonMigration> getMigrations(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// A StorageException from opening the index propagates to the caller.
		ExternalFindingsGroupDescriptionIndex groupDescription = globalStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		List<ExternalAnalysisGroup> allGroups = groupDescription.getAllGroups();
		List<ExternalFindingsDescription> allDescriptions = new ArrayList<>(groupDescription.getAllDescriptions());
		// With no groups or no descriptions nothing can match, so an empty list is returned early.
		if (allGroups.isEmpty() || allDescriptions.isEmpty()) {
			return Collections.emptyList();
		}

		// The capacity equals the number of descriptions; the result is smaller when some
		// descriptions match no group.
		List<IJsonMigration> migrations = new ArrayList<>(allDescriptions.size());

		for (ExternalFindingsDescription externalFindingsDescription : allDescriptions) {
			// Groups are checked in list order and the first one containing the type id wins, so a
			// later group holding the same id is ignored.
			Optional<ExternalAnalysisGroup> matchedGroup = allGroups.stream()
					.filter(g -> g.contains(externalFindingsDescription.getTypeId())).findFirst();
			if (matchedGroup.isEmpty()) {
				continue;
			}
			String groupName = matchedGroup.get().getGroupName();
			// For example, a description named "Foo" with type id "ext-1" in group "G" yields the
			// arguments ("Foo", "G", "ext-1", "G").
			migrations.add(new ConfigurationOptionReplacement(externalFindingsDescription.getName(),
					groupName,
					externalFindingsDescription.getTypeId(),
					groupName));
		}

		return migrations;
	}
}
