/*
 * Links type references in a file to the file that defines the referenced type, using the stored
 * type-dependency and type indexes. registerLinks opens both indexes at the requested history
 * point, reads the dependencies recorded for this file's path and passes each type-to-locations
 * map to mapTokensToLocations. That helper resolves each type name to its defining files and links
 * each text-region occurrence, by raw start offset, to the first such file.
 */
package org.solmerio.engine.service.resource.code_links;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.commons.logging.ILogger;

/** Code link provider that links tokens to locations matching their types. */
public class TypeDependencyLinkProvider implements TokenElementService.ICodeLinkProvider {

	/** {@inheritDoc} */

	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {

		// Without the "type-dependencies" index there is nothing to resolve, so no links are
		// added.
		if (!projectStorageSystem.hasIndex("type-dependencies")) {
			return;
		}

		// Both indexes use the same history option so dependency data matches the version of the
		// file being shown.
		TypeIndex typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccessOption);

		TypeDependencyIndex typeDependencyIndex = projectStorageSystem.openProjectIndex(TypeDependencyIndex.class,
				historyAccessOption);

		List<TypeDependencies> dependencies = typeDependencyIndex.getValue(targetInfo.getUniformPath());

		// A file with no recorded dependencies gets no type links.
		if (dependencies == null) {
			return;
		}

		for (TypeDependencies typeDependencies : dependencies) {
			Map<String, List<ElementLocation>> dependencyLocations = typeDependencies.getDependencyLocations();
			mapTokensToLocations(typeIndex, dependencyLocations, targetInfo);
		}

	}

	/** Helper to map tokens to locations of types. */
	private static void mapTokensToLocations(TypeIndex typeIndex,
			Map<String, List<ElementLocation>> dependencyLocations, FormattedTokenElementInfo targetInfo)
			throws StorageException {

		for (Map.Entry<String, List<ElementLocation>> entry : dependencyLocations.entrySet()) {
			String type = entry.getKey();
			// The lookup returns one file list per requested name; with a single name, index 0
			// holds that type's files.
			List<List<String>> fileList = typeIndex.getFilesForTypes(Collections.singletonList(type));
			if (fileList.get(0).isEmpty()) {
				// Type not found in index.
				continue;
			}
			List<ElementLocation> locations = entry.getValue();

			for (ElementLocation elementLocation : locations) {
				// If several files define the type, only the first is linked; the target uses the
				// path for both constructor arguments.
				String uniformPath = fileList.get(0).get(0);
				// Only text-region locations carry an offset to attach the link to; other location
				// kinds are skipped.
				if (elementLocation instanceof TextRegionLocation) {
					targetInfo.mapTokenToLocation(((TextRegionLocation) elementLocation).getRawStartOffset(), new ElementLocation(uniformPath, uniformPath));
				}
			}
		}
	}

}
