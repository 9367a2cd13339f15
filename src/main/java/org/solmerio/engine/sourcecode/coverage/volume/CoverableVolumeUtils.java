package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/** Utils to decide when to use the coverable volume filter for different languages/features. */
public class CoverableVolumeUtils {

	/**
	 * Returns true if the coverable volume filter should be used for the given file path
	 * and feature toggle.
	 */
	public static boolean useCoverableVolumeFilterForCpp(String uniformPath) {
		// Both the feature toggle and a C++ path are needed; any other language yields false even
		// with the toggle on.
		return EFeatureToggle.BMW_COVERABLE_VOLUME_FILTER.isEnabled()
				&& ELanguage.fromPath(uniformPath) == ELanguage.CPP;
	}

	/**
	 * Returns true if the coverable volume filter should get the coverable lines from
	 * coverage report.
	 */
	public static boolean useCoverableLinesFromCoverageReports() {
		return EFeatureToggle.USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS.isEnabled();
	}
}
