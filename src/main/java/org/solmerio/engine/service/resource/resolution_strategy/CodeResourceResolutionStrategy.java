/*
 * Resolves code resources through the "dir" project index while hiding architecture files and work
 * item paths. The container lookup and the child-type lookup both run the base class logic first.
 * They then drop any child matched by ArchitectureDefinition.isArchitectureFile or
 * WiaUtils.isWorkItemPath, so the two views list the same children.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.wia.WiaUtils;

import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Resource resolution strategy providing the dir system view of the index for
 * resolving code resources and filtering out architecture and WI resources.
 */

public class CodeResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	/** System providing access to the project indexes. */
	private final ProjectStorageSystem projectStorageSystem;

	/** Constructor */
	public CodeResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The base lookup returns null for an unknown path, but returns an empty container for the
		// empty root path.
		ContainerInfo result = super.getContainerInfoForPath(uniformPath, historyAccessOption);
		if (result != null) {
			// Both filters change the returned object itself and run only when a container was
			// found, so a null result is passed through unchanged.
			result.removeMatchingChildren(ArchitectureDefinition::isArchitectureFile);
			result.removeMatchingChildren(WiaUtils::isWorkItemPath);
		}
		return result;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// Opens the same "dir" index as the architecture strategy; the filtering in this class is
		// what separates the two views.
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
	}

	@Override
	protected Map<String, EResourceType> getChildTypes(String uniformPath, ContainerIndex index)
			throws StorageException {
		// The child names are filtered with the same two predicates. The keys come from a map, so
		// toMap never meets a duplicate.
		return super.getChildTypes(uniformPath, index).entrySet().stream()
				.filter(child -> !ArchitectureDefinition.isArchitectureFile(child.getKey()))
				.filter(child -> !WiaUtils.isWorkItemPath(child.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
}
