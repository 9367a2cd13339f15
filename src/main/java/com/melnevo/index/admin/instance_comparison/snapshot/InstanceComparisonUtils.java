package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationCollector;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;
import com.melnevo.index.migration.finding.DataDrivenFindingMigration;
import com.melnevo.index.migration.finding.GlobalOptionDeletion;
import com.melnevo.index.migration.finding.GlobalOptionReplacement;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Static helpers for comparing project configurations across instances, mainly to learn which
 * options migrations renamed or deleted.
 */
public class InstanceComparisonUtils {

	/**
	 * Collects all migrations that apply to the given analysis profile and fills a {@link MigrationChanges} object
	 * with the option renames and deletions they cause. Returns an empty {@link MigrationChanges} if no analysis
	 * profile is given.
	 *
	 * @param analysisProfileJson the analysis profile as JSON, before migrations were run
	 */
	public static MigrationChanges collectChangesCausedByMigrations(@Nullable String analysisProfileJson,
																	@Nullable EAnalysisProfileVersion version, GlobalStorageSystem globalStorageSystem) {

		// This instance is filled in only when a profile is given; a missing profile returns a
		// separate empty instance, which is equivalent.
		MigrationChanges migrationChanges = MigrationChanges.create();
		if (analysisProfileJson == null) {
			return MigrationChanges.create();
		}

		AnalysisProfileMigrationCollector collector = new AnalysisProfileMigrationCollector(globalStorageSystem);
		// Migrations come grouped per version step; all groups are flattened, and the order only
		// matters where a later rename overwrites an earlier one with the same key.
		List<List<? extends IJsonMigration>> allMigrations = collector.collectMigrations(analysisProfileJson, version);

		for (List<? extends IJsonMigration> migrationsInVersion : allMigrations) {
			for (IJsonMigration migration : migrationsInVersion) {
				addMigrationIfSuited(migration, migrationChanges);
			}
		}

		return migrationChanges;
	}

	/**
	 * Gets the analysis profile represented as an {@link ObjectNode} for each of the code scopes. If code scopes are
	 * set up analysis profiles may be set per code scope. If that is not the case, this returns a list of size 1
	 * containing the only analysis profile.
	 */
	public static List<ObjectNode> getAnalysisProfilesCopeScopeAware(ObjectNode projectConfiguration) {
		// Callers get either one profile, from the project level, or one entry per code scope,
		// never a mix.
		List<ObjectNode> analysisProfileNodes = new ArrayList<>();

		// A project-level embedded profile takes precedence, and the code scopes are not read at
		// all when it exists.
		ObjectNode embeddedProfile = (ObjectNode) projectConfiguration.get("embeddedProfile");
		if (embeddedProfile != null) {
			analysisProfileNodes.add(embeddedProfile);

			return analysisProfileNodes;
		}

		ArrayNode codeScopes = (ArrayNode) projectConfiguration.get("codeScopes");
		// Without an embedded profile the configuration must have code scopes; a missing node
		// fails the assertion.
		CCSMAssert.isNotNull(codeScopes, "expected at least one code scope, found none");

		for (JsonNode codeScope : codeScopes) {
			// A code scope without an embedded profile adds a null entry, so the list can contain
			// nulls.
			analysisProfileNodes.add((ObjectNode) codeScope.get("embeddedProfile"));
		}
		return analysisProfileNodes;
	}

	/**
	 * Records the given migration in migrationChangesToFill if it is an option replacement (with the old option
	 * removed), a global option replacement, or an option deletion. Data-driven migrations are handled by recursing
	 * into their inner migrations. All other migrations are ignored.
	 */
	private static void addMigrationIfSuited(IJsonMigration migration, MigrationChanges migrationChangesToFill) {
		// A replacement that keeps the old option is not recorded, because the old option is still
		// present and nothing disappears from the comparison.
		if (migration instanceof ConfigurationOptionReplacement replacement && replacement.removeOldOption) {
			migrationChangesToFill.addConfigurationOptionRename(replacement);
		} else if (migration instanceof GlobalOptionReplacement globalOptionReplacement) {
			migrationChangesToFill.addGlobalOptionReplacement(globalOptionReplacement);
		} else if (migration instanceof ConfigurationOptionDeletion configurationDeletion) {
			migrationChangesToFill.addOptionDeletion(configurationDeletion.getOldGroupName(),
					configurationDeletion.getOldOptionName());
		} else if (migration instanceof GlobalOptionDeletion optionDeletion) {
			migrationChangesToFill.addGlobalOptionDeletion(optionDeletion.getOptionName());
		} else if (migration instanceof DataDrivenFindingMigration dataDrivenMigration) {
			// Data-driven migrations only wrap other migrations, so their inner migrations are
			// classified recursively with the same rules.
			dataDrivenMigration.getInnerMigrations()
					.forEach(innerMigration -> addMigrationIfSuited(innerMigration, migrationChangesToFill));
		}
	}
}
