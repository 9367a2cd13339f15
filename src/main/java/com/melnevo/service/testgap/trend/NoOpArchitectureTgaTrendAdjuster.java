/*
 * Passes newly covered methods and touched files through unchanged and does nothing on
 * invalidation, so plain path trends recalculate exactly what each commit reports.
 */
package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;

class NoOpArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {
	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
	}

	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		return methods;
	}

	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) {
		return touchedFiles;
	}
}
