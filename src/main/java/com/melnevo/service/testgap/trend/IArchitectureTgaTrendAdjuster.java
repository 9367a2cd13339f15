package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;

/** Helper class to wrap handling of potential underlying architecture. */
interface IArchitectureTgaTrendAdjuster {

	/**
	 * If we calculate an architecture TGA trend, paths could get added or removed from the architecture in contrast to
	 * the branch. This method handles this by removing cached data from removed paths.
	 */
	void invalidateFilesRemovedFromTheArchitecture();

	/** Removes any methods that need no update because they are not part of the architecture. */
	Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods);

	/**
	 * Removes any files that need no update because they are not part of the architecture. Additionally, adds any
	 * source paths that were newly added to the architecture.
	 */
	List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles);
}
