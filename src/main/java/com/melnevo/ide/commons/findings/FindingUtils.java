package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Converts the findings that the Melnevo server sends into the plug-in's {@link Finding}s.
 */
public final class FindingUtils {

	private FindingUtils() {
		// utility class
	}

	/**
	 * Creates the plug-in finding for the given server finding, located in the given local and remote resources.
	 * Findings with a text region get its lines; other locations (e.g. a whole file) get line 0. A red finding is
	 * {@link EAssessment#RED}, every other one {@link EAssessment#YELLOW}.
	 *
	 * @return empty if the server finding has no id or no location
	 */
	public static Optional<Finding> extractFinding(TrackedFinding trackedFinding, String baseBranch,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		ElementLocation location = trackedFinding.getLocation();
		if (trackedFinding.getId() == null || location == null) {
			return Optional.empty();
		}

		int firstLine = 0;
		int lastLine = 0;
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegion = (TextRegionLocation) location;
			firstLine = textRegion.getRawStartLine();
			lastLine = textRegion.getRawEndLine();
		}

		EAssessment assessment = EAssessment.YELLOW;
		if (trackedFinding.getAssessment() == ETrafficLightColor.RED) {
			assessment = EAssessment.RED;
		}

		return Optional.of(new Finding(trackedFinding.getId(), trackedFinding.getMessage(),
				trackedFinding.getCategoryName(), trackedFinding.getGroupName(), firstLine, lastLine, assessment,
				baseBranch, localResource, remoteResource));
	}
}
