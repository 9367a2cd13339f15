package com.melnevo.index.tracking;

import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility class to set ids on findings and keep index of those up to date.
 */
public class FindingIdManager implements ISolmeRioParameterObject {

	// temporary ids should never make it to the index
	private static final String TEMP_ID_PREFIX = "TEMP_ID";

	/**
	 * A candidate id must match at least this many identification criteria to be reused.
	 */
	private static final int MIN_MATCHING_CRITERIA = 3;
	/** {@link FindingIdentificationIndex} used to find existing ids based on previously seen finding versions */
	@ASolmeRioFieldParameter(parameter = "finding-identification", attribute = "rw-index")
	public FindingIdentificationIndex identificationIndex;

	/** {@link BranchAgnosticFindingBlacklistIndex} used to get blacklists from other branches */
	@ASolmeRioFieldParameter(parameter = "x-finding-blacklist", attribute = "r-index")
	public BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	private String defaultBranchName;

	private int tempIdCounter = 0;

	/** Randomizer used for collision-handling ids */
	private final Random random = new Random();

	/**
	 * @param defaultBranchName
	 *            Must be the default branch the findings are generated for. This is needed to determine the logic how
	 *            ids should be generated.
	 */
	public void init(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/**
	 * Return a temporary id for creating findings based on the {@link TrackedElement}.
	 * <p>
	 * NOTE: the temporary id should not be set on the element before the ids have been assigned finally using
	 * {@link #determineIds(Collection, Collection, Map, CommitDescriptor, TrackedFindingsByIdIndex, FindingBlacklistIndex)}.
	 */
	public String getNextTempId() {
		// The counter only increases within this manager, so temporary ids are unique per
		// instance.
		return TEMP_ID_PREFIX + tempIdCounter++;
	}

	/**
	 * Cycle through all findings and set a id once a environment has no more findings with a temporary id.
	 * 
	 * @param findings
	 *            all findings with temp ids, which are within the environment
	 * @param findingsAddedInBranch
	 *            findings that were added in a branch (workaround until that signature is changed)
	 * @param trackedElementByUniformPath
	 *            mapping from uniform path string to tracked elements
	 * @param currentCommit
	 *            commit currently being processed
	 */
	public void determineIds(Collection<TrackedFinding> findings, Collection<TrackedFinding> findingsAddedInBranch,
			Map<String, TrackedElement> trackedElementByUniformPath, CommitDescriptor currentCommit,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingBlacklistIndex blacklistIndex)
			throws StorageException {

		// Branch-added ids are reserved up front so no finding in this batch can take one of them.
		Set<String> usedIds = CollectionUtils.mapToSet(findingsAddedInBranch,
				TrackedFinding::getId);
		for (TrackedFinding f : findings) {
			TrackedElement element = trackedElementByUniformPath.get(f.getLocation().getUniformPath());
			CCSMAssert.isNotNull(element,
					"Expected element to be present for " + f.getLocation().getUniformPath());
			// usedIds grows across the loop, so earlier findings claim their best id before later
			// ones.
			f.setId(determineBestId(f, element, trackedFindingsByIdIndex, blacklistIndex, currentCommit, usedIds));
		}
	}

	private String determineBestId(TrackedFinding f, TrackedElement element,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingBlacklistIndex blacklistIndex,
			CommitDescriptor currentCommit, Set<String> usedIds) throws StorageException {
		CounterSet<String> idCandidates = findIdCandidates(f, element);
		// Higher counts come first, so the id matching the most criteria is tried first.
		for (String candidate : idCandidates.getKeysByValueDescending()) {
			// Take the candidate with the greatest amount of matching criteria (and thereby the lowest amount of
			// differing).
			// If such a desired candidate was already used take the next possible, lower candidate (which is sorted by
			// the descending order).
			if (!usedIds.contains(candidate) && idCandidates.getValue(candidate) >= MIN_MATCHING_CRITERIA) {
				// The candidate is marked used before the alive check, so a rejected id is not
				// retried for later findings either.
				usedIds.add(candidate);
				TrackedFinding potentialOverwritingFinding = trackedFindingsByIdIndex.getValue(candidate);
				// Only ids of dead findings may be reused; an alive one would be overwritten.
				if (potentialOverwritingFinding != null && potentialOverwritingFinding.getDeathCommit() == null) {
					// if the new ID would overwrite an alive finding (for instance the current one) this ID is not
					// usable
					continue;
				}
				transferBlacklistIfNeeded(candidate, blacklistIndex);
				return candidate;
			}
		}

		// Falls back to a fresh hash when no candidate qualifies.
		return generateNewUnusedId(f, trackedFindingsByIdIndex, currentCommit, usedIds);
	}

	private CounterSet<String> findIdCandidates(TrackedFinding f, TrackedElement element) throws StorageException {
		CounterSet<String> idCandidates = new CounterSet<>();
		for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
			Optional<String> value = criterion.calculateCriterion(f, element);
			if (value.isPresent()) {
				List<String> candidateIdsWithMatchingCriterion = identificationIndex
						.getFindingIdsForCriterionValue(criterion, value.get());
				candidateIdsWithMatchingCriterion.forEach(idCandidates::inc);
			}
		}
		return idCandidates;
	}

	private String generateNewUnusedId(TrackedFinding f, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			CommitDescriptor currentCommit, Set<String> usedIds) throws StorageException {
		String calculated;
		int salt = 0;
		// The first attempt uses salt 0 for a deterministic id; every retry adds a random salt
		// until an id is free in both the batch and the index.
		while (true) {
			calculated = calculateId(f, currentCommit, salt);
			salt = random.nextInt();
			// Make sure ID is not used in the same findings list again
			if (usedIds.contains(calculated)) {
				continue;
			}

			// Marked used even when the index already holds it, so the same hash is not checked
			// again.
			usedIds.add(calculated);
			// Make sure ID is unused in the whole index
			TrackedFinding potentialOverwritingFinding = trackedFindingsByIdIndex.getValue(calculated);
			if (potentialOverwritingFinding == null) {
				return calculated;
			}
		}
	}

	/**
	 * Transfers the blacklist information stored for the given id on other branches if necessary.
	 */
	private void transferBlacklistIfNeeded(String newId, FindingBlacklistIndex blacklistIndex)
			throws StorageException {
		FindingBlacklistInfo blacklistInfo = crossBranchBlacklistIndex.getExistingBlacklistInfo(newId);
		if (blacklistInfo != null) {
			blacklistIndex.setValue(newId, blacklistInfo);
		}
	}

	/**
	 * Create a finding id based on the alive time, a salt, type id and message.
	 * 
	 * @param finding
	 *            the finding the id should be assigned to
	 * @param birthCommit
	 *            The first commit the finding was seen in.
	 * @param salt
	 *            Additional ingredient for id generation. Must be {@code 0} as long as no collisions occur and must be
	 *            randomized once a collision occurs.
	 */
	private String calculateId(IndexFinding finding, CommitDescriptor birthCommit, int salt) {
		String birthMarker = birthCommit.toServiceCallFormat();
		// On the default branch only the timestamp marks the birth; other branches use the full
		// commit format including the branch name.
		if (defaultBranchName.equals(birthCommit.getBranchName())) {
			// we can use the timestamp as a birth marker on the default branch since it will not be reused
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}
		String md5Content = finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":"
				+ birthMarker + ":" + getFindingLocationDescription(finding);

		// Salt 0 leaves the hashed content unchanged, so unsalted ids stay reproducible.
		if (salt != 0) {
			md5Content += ":" + salt;
		}
		return Digester.createMD5Digest(md5Content);
	}

	/**
	 * Returns some string description of a finding's location used for hashing
	 */
	static String getFindingLocationDescription(IndexFinding finding) {

		ElementLocation location = finding.getLocation();
		StringBuilder description = new StringBuilder(location.getUniformPath());
		if (location instanceof TextRegionLocation) {
			// Text regions use raw offsets, e.g. "path:120-180".
			description.append(":").append(((TextRegionLocation) location).getRawStartOffset()).append("-")
					.append(((TextRegionLocation) location).getRawEndOffset());
		} else if (location instanceof QualifiedNameLocation) {
			description.append(":").append(((QualifiedNameLocation) location).getQualifiedName());
		}

		for (int i = 0; i < finding.getStatementPath().size(); i++) {
			StatementPathElement pathElement = finding.getStatementPath().get(i);
			// Statement path elements are assumed to have text region locations; any other type
			// throws ClassCastException.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			description.append(":").append(i).append("-").append(pathElement.getDescription()).append("-")
					.append(pathElementLocation.getUniformPath()).append("-")
					.append(pathElementLocation.getRawStartOffset()).append("-")
					.append(pathElementLocation.getRawEndOffset()).append("-")
					.append(StringUtils.concat(pathElement.getPredecessorPathElements()));
		}

		return description.toString();
	}

	/**
	 * Persists all characteristics of the given findings, based on which they can be matched with possible findings in
	 * the future commits.
	 * 
	 * @param findingsByUniformPath
	 *            the findings, grouped by their uniform path
	 * @param trackedElementByUniformPath
	 *            the elements to take finding characteristics from
	 */
	public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
			Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		List<byte[]> keys = new ArrayList<>();

		for (UniformPath uniformPath : findingsByUniformPath.getKeys()) {
			Set<TrackedFinding> findings = findingsByUniformPath.getCollection(uniformPath);
			if (CollectionUtils.isNullOrEmpty(findings)) {
				// if there are no findings of interest in this element, there is nothing to do
				continue;
			}
			TrackedElement element = trackedElementByUniformPath.get(uniformPath.toString());
			CCSMAssert.isNotNull(element, "No pre-loaded element found for " + uniformPath + ". Findings were: "
					+ StringUtils.concat(findings, "\n"));

			for (TrackedFinding finding : findings) {
				// Ids must be final here because they are decoded as hex below.
				CCSMAssert.isFalse(finding.getId().startsWith(TEMP_ID_PREFIX),
						"Not expected to encounter dummy IDs at this point!");
				byte[] binaryFindingId = StringUtils.decodeFromHex(finding.getId());
				for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
					// Criteria that yield no value for a finding are not persisted.
					criterion.calculateCriterion(finding, element).ifPresent(value -> keys
							.add(FindingIdentificationIndex.createKey(binaryFindingId, criterion, value)));
				}
			}
		}

		// All keys are written in one call after the loop.
		identificationIndex.persistCharacteristics(keys);
	}

}
