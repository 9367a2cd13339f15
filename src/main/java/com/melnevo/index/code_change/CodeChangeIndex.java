/*
 * Keeps only those tracked findings whose text region was changed at or after a given timestamp,
 * using the ChangeRegions stored in this index per uniform path. reduceToFindingsInChangedCode
 * first calls loadChangeRegions, which fetches regions for each distinct path in one batch, then
 * checks each finding with isInChangedCode. Paths with no stored regions are logged as errors and
 * get a ChangeRegions built with 0L instead, so a missing entry does not throw.
 */
package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Index for storing the {@link ChangeRegions} of the project's files by uniform path.
 */
@Index(name = CodeChangeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class CodeChangeIndex extends
		SerializationBasedValueIndexBase<ChangeRegions> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "code-change";

	/** Constructor. */
	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/** Reduces the given list of {@link TrackedFinding}s to those which are in changed code. */
	public List<TrackedFinding> reduceToFindingsInChangedCode(List<TrackedFinding> findings,
			long lastChangeTimestamp, ILogger logger) throws StorageException {
		Map<String, ChangeRegions> changeRegionsByPath = loadChangeRegions(findings, logger);

		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// The map lookup is never null here, because loadChangeRegions put an entry for the
			// path of every finding in the same list.
			if (isInChangedCode(finding,
					changeRegionsByPath.get(finding.getLocation().getUniformPath()),
					lastChangeTimestamp)) {
				findingsInChangedCode.add(finding);
			}
		}
		return findingsInChangedCode;
	}

	/** Loads the {@link ChangeRegions} for the paths in all given findings. */
	private Map<String, ChangeRegions> loadChangeRegions(List<TrackedFinding> findings, ILogger logger)
			throws StorageException {
		// A set removes duplicate paths, so each file is read from the store once even when it has
		// many findings.
		Set<String> uniformPaths = new HashSet<>();
		for (TrackedFinding finding : findings) {
			uniformPaths.add(finding.getLocation().getUniformPath());
		}
		// The set is copied to a list so that entry i of the batch result can be paired with path
		// i in the loop below.
		List<String> uniformPathsList = new ArrayList<>(uniformPaths);
		List<ChangeRegions> changeRegions = getValues(uniformPathsList);

		Map<String, ChangeRegions> changeRegionsByPath = new HashMap<>();
		for (int i = 0; i < uniformPathsList.size(); i++) {
			ChangeRegions regions = changeRegions.get(i);
			if (regions == null) {
				logger.error("Missing change regions for " + uniformPathsList.get(i)
						+ "! Probably code change tracking failed before?");
				regions = new ChangeRegions(0L);
			}
			changeRegionsByPath.put(uniformPathsList.get(i), regions);
		}
		return changeRegionsByPath;
	}

	/** Returns whether the finding is located in code that has been changed since the given time stamp. */
	private static boolean isInChangedCode(TrackedFinding finding, ChangeRegions changeRegions,
			long lastChangeTimestamp) {
		ElementLocation location = finding.getLocation();
		// Any location that is not a text region has no offsets to compare, so such findings are
		// always left out.
		if (!(location instanceof TextRegionLocation)) {
			return false;
		}

		TextRegionLocation textRegionLocation = (TextRegionLocation) location;
		// The comparison uses >=, so a change exactly at the timestamp counts: with a timestamp of
		// 100, a maximum of 100 keeps the finding and a maximum of 99 drops it.
		return changeRegions.getMaximalTimestamp(textRegionLocation.getRawStartOffset(),
				textRegionLocation.getRawEndOffset()) >= lastChangeTimestamp;
	}

}
