package com.melnevo.service.findings.scenario;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Represents a test scenario for finding tracking.
 */
public class FindingTrackingTestScenario {

	/**
	 * The old, un-tracked files. Maps from their uniform path to their element
	 * info. Each map corresponds to files from a parent revision.
	 */
	@JsonProperty("oldFiles")
	final List<Map<String, TokenElementInfo>> oldFiles = new ArrayList<>();

	/**
	 * The new, un-tracked files. Maps from their uniform path to their element
	 * info.
	 */
	@JsonProperty("newFiles")
	final Map<String, TokenElementInfo> newFiles = new HashMap<>();

	/** The list of original tracked findings of all parents. */
	@JsonProperty("oldFindings")
	final List<List<TrackedFinding>> oldFindings = new ArrayList<>();

	/** The list of new tracked findings. */
	@JsonProperty("newFindings")
	final ArrayList<TrackedFinding> newFindings = new ArrayList<>();

	/** Creates an scenario with the given number of parents. */
	public FindingTrackingTestScenario(int numberOfParents) {
		// One empty map and one empty list are created per parent up front, so addOldFile can
		// index by parent number without growing the lists. A parent number of numberOfParents or
		// above throws IndexOutOfBoundsException.
		for (int i = 0; i < numberOfParents; i++) {
			oldFiles.add(new HashMap<>());
			oldFindings.add(new ArrayList<>());
		}
	}

	/** Adds a new old file. */
	public void addOldFile(TokenElementInfo info, ArrayList<TrackedFinding> findings, int parentNumber) {
		// A second file with the same uniform path for the same parent replaces the first in the
		// map. Its findings are still appended, though, so findings can be duplicated.
		oldFiles.get(parentNumber).put(info.getUniformPath(), info);
		oldFindings.get(parentNumber).addAll(findings);
	}

	/** Adds a new new file. */
	public void addNewFile(TokenElementInfo info, ArrayList<TrackedFinding> findings) {
		// The files are keyed by uniform path, so re-adding a path keeps the last info but appends
		// its findings again.
		newFiles.put(info.getUniformPath(), info);
		newFindings.addAll(findings);
	}

}
