package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.commons.findings.EFindingKeys;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Utility class to create reports from dependencies.
 */
public class DependencyReportUtils {

	/**
	 * Builds a {@link FindingReport} from the dependencies in the given
	 * {@link DependencyListIndex}. The uniform paths of the elements are
	 * used as {@link ElementLocation}s. Each dependency of each
	 * element is stored inside {@link EFindingKeys#DEPENDENCY_SOURCE} and
	 * {@link EFindingKeys#DEPENDENCY_TARGET} and a generic message for each
	 * finding.
	 */
	public static FindingReport buildDependencyReport(DependencyListIndex dependencyListIndex)
			throws StorageException {
		// Targets are collected into sets per source, so a target listed twice for one element
		// appears once in the report.
		SetMap<String, String> dependencies = new SetMap<>();
		PairList<String, ArrayList<String>> allEntries = dependencyListIndex.getAllEntries();

		for (int i = 0; i < allEntries.size(); i++) {
			dependencies.addAll(allEntries.getFirst(i), allEntries.getSecond(i));
		}
		return buildDependencyFindingReport(dependencies);
	}

	/**
	 * Builds a {@link FindingReport} from the given {@link TypeDependencyIndex}.
	 * 
	 * @see #buildDependencyReport(DependencyListIndex)
	 */
	public static FindingReport buildDependencyReport(TypeDependencyIndex typeDependencyIndex) throws StorageException {
		// Entries are grouped by type name rather than by file key. Dependencies of equally named
		// types from different files are merged.
		PairList<String, ArrayList<TypeDependencies>> allEntries = typeDependencyIndex.getAllEntries();
		SetMap<String, String> dependencyMap = new SetMap<>();

		for (int i = 0; i < allEntries.size(); i++) {
			for (TypeDependencies typeDependencies : allEntries.getSecond(i)) {
				dependencyMap.addAll(typeDependencies.getType(), typeDependencies.getDependencies());
			}
		}

		return buildDependencyFindingReport(dependencyMap);
	}

	/**
	 * Builds a {@link FindingReport} from the given {@link SetMap map} of
	 * dependencies.
	 */
	private static FindingReport buildDependencyFindingReport(SetMap<String, String> dependencies) {
		FindingReport report = new FindingReport();
		// Every source gets one finding under Types, even when it has no targets. Each
		// source-target pair gets one finding under Dependencies.
		FindingGroup dependencyGroup = report.getOrCreateCategory("Dependencies")
				.getOrCreateFindingGroup("Generic Dependencies");
		FindingGroup typesGroup = report.getOrCreateCategory("Types").getOrCreateFindingGroup(
				"All Types");
		for (String source : dependencies.getKeys()) {
			ElementLocation location = new ElementLocation(source, source);
			typesGroup.createFinding(location).setValue(EFindingKeys.MESSAGE.toString(), source);
			for (String target : dependencies.getCollection(source)) {
				insertDependency(source, location, target, dependencyGroup);
			}
		}

		return report;
	}

	/**
	 * Stores a dependency inside a {@link Finding} in the given
	 * {@link FindingGroup}.
	 */
	private static void insertDependency(String source, ElementLocation location, String target,
			FindingGroup dependencyGroup) {
		// All dependency findings of one source share that source's location. The message reads
		// like "a -> b".
		Finding dependency = dependencyGroup.createFinding(location);
		dependency.setValue(EFindingKeys.DEPENDENCY_SOURCE.toString(), source);
		dependency.setValue(EFindingKeys.DEPENDENCY_TARGET.toString(), target);
		dependency.setValue(EFindingKeys.MESSAGE.toString(), source + " -> " + target);
	}
}
