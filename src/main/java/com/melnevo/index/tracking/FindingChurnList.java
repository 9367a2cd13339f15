package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * List of {@link IndexFinding IndexFindings} that were added and changed in a commit.
 * 
 * Findings are tracked between commits using the qualified name of the enclosing element, the finding message and the
 * store id of the parent element. Since an element can contain only one finding with the same message, the aggregation
 * (addition) of this object works as follows:
 * <ol>
 * <li>Get all finding ids of all elements of both lists</li>
 * <li>If an element is only contained in the first list, but not in the second list, keep it</li>
 * <li>If an element is contained in both lists, keep the latest changed list</li>
 * </ol>
 * Whether an element is keeped or removed, is determined by combining the previous kept states using the following
 * rules:
 * <ul>
 * <li>Kept + No change => Kept</li>
 * <li>Kept + Changed => Changed</li>
 * <li>Kept + Removed => Removed</li>
 * <li>Changed + No change => Changed</li>
 * <li>Changed + Removed => Removed</li>
 * <li>Removed + No change => Removed</li>
 * <li>Added in branch + Added => Added</li>
 * <li>Added in branch + Removed => No change</li>
 * <li>Added + No change => Added</li>
 * <li>Added + Changed => Added</li>
 * <li>Added + Removed => No change</li>
 * <li>Removed + Added => Changed</li>
 * <li>Removed in branch + Changed - => Removed in branch</li>
 * <li>No change + No change => No change</li>
 * </ul>
 */
@ExportToJavaScript
public class FindingChurnList extends CommitAssociatedObjectBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Findings added on a default branch or in existing files on non-default branch.
	 */
	@JsonProperty("addedFindings")
	private List<TrackedFinding> addedFindings;

	/**
	 * Findings added in newly added files on a non default branch.
	 */
	@JsonProperty("findingsAddedInBranch")
	private List<TrackedFinding> findingsAddedInBranch = new ArrayList<>();

	/**
	 * Findings that were changed (line or message changes).
	 */
	@JsonProperty("findingsInChangedCode")
	private List<TrackedFinding> findingsInChangedCode;

	/**
	 * Findings that were removed (via removed files or via findings that no longer exist in existing files on
	 * default branch)
	 */
	@JsonProperty("removedFindings")
	private List<TrackedFinding> removedFindings;

	/**
	 * Findings that were removed in removed files on a non-default branch.
	 */
	@JsonProperty("findingsRemovedInBranch")
	private List<TrackedFinding> findingsRemovedInBranch = new ArrayList<>();

	/** Constructor for deserializing. */
	@JsonCreator
	public FindingChurnList(@JsonProperty("commit") CommitDescriptor commit) {
		// Mutable lists are used so the add methods and register methods can change them after
		// deserialization.
		this(commit, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}

	/**
	 * Constructor.
	 */
	FindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
			List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings) {
		// The given lists are stored directly, so callers passing unmodifiable lists make the add
		// methods fail.
		super(commit);
		this.addedFindings = addedFindings;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
	}

	/**
	 * Returns the findings added, i.e., only contained in the current revision, in a previous file or a removed file.
	 * <p>
	 * <b>Caution:</b> Retrieving this list in an early stage might yield an unmodifiable list.
	 */
	public UnmodifiableList<TrackedFinding> getAddedFindings() {
		return CollectionUtils.asUnmodifiable(addedFindings);
	}

	private UnmodifiableSet<String> getAddedFindingIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(addedFindings, TrackedFinding::getId));
	}

	/**
	 * Returns the findings added that were added in a newly added file in a non-default branch. Note that there is
	 * no rename detection between branches, as renames in newly added files are tricky.
	 * <p>
	 * <b>Caution:</b> Retrieving this list in an early stage might yield an unmodifiable list.
	 */
	public UnmodifiableList<TrackedFinding> getFindingsAddedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsAddedInBranch);
	}

	/**
	 * Returns the findings changed, i.e., in changed elements or which were changed in a file rename from a file that
	 * did not contain them in the previous revision.
	 * <p>
	 * <b>Caution:</b> Retrieving this list in an early stage might yield an unmodifiable list.
	 */
	public UnmodifiableList<TrackedFinding> getFindingsInChangedCode() {
		return CollectionUtils.asUnmodifiable(findingsInChangedCode);
	}

	private UnmodifiableSet<String> getFindingInChangedCodeIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(findingsInChangedCode, TrackedFinding::getId));
	}

	/**
	 * Returns the findings removed, i.e., previously contained elements in the old revision, and in removed files.
	 * <p>
	 * <b>Caution:</b> Retrieving this list in an early stage might yield an unmodifiable list.
	 */
	public UnmodifiableList<TrackedFinding> getRemovedFindings() {
		return CollectionUtils.asUnmodifiable(removedFindings);
	}

	private UnmodifiableSet<String> getRemovedFindingIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(removedFindings, TrackedFinding::getId));
	}

	/**
	 * Returns the findings removed in removed files on a non-default branch. This excludes existing files since we
	 * can not safely document removal of findings outside of files in a branch.
	 * <p>
	 * <b>Caution:</b> Retrieving this list in an early stage might yield an unmodifiable list.
	 */
	public UnmodifiableList<TrackedFinding> getFindingsRemovedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsRemovedInBranch);
	}

	/**
	 * Adds list of added findings
	 */
	public void addAddedFindings(Collection<TrackedFinding> findings) {
		addedFindings.addAll(findings);
	}

	/**
	 * Adds list of findings in changed code
	 */
	public void addFindingsInChangedCode(Collection<TrackedFinding> findingsInChangedCode) {
		this.findingsInChangedCode.addAll(findingsInChangedCode);
	}

	/**
	 * Adds a single removed finding
	 */
	public void addRemovedFinding(TrackedFinding finding) {
		this.removedFindings.add(finding);
	}

	/**
	 * Adds a list of removed findings
	 */
	public void addRemovedFindings(Collection<TrackedFinding> removedFindings) {
		this.removedFindings.addAll(removedFindings);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		appendFindingsList(builder, addedFindings, "Added");
		appendFindingsList(builder, findingsInChangedCode, "Changed");
		appendFindingsList(builder, removedFindings, "Removed");
		appendFindingsList(builder, findingsAddedInBranch, "Added in branch");
		appendFindingsList(builder, findingsRemovedInBranch, "Removed in branch");

		return builder.toString();
	}

	/**
	 * Appends a human readable string describing the content of the given findings list.
	 */
	private static void appendFindingsList(StringBuilder builder, Collection<TrackedFinding> findings, String name) {
		builder.append(name + " findings (" + findings.size() + "):" + StringUtils.LINE_SEPARATOR);

		for (TrackedFinding f : findings) {
			builder.append("  " + f + StringUtils.LINE_SEPARATOR);
		}
	}

	/**
	 * Take findings from {@link #addedFindings} and move them to {@link #findingsAddedInBranch}.
	 */
	public void registerFindingsAddedInBranch(PairList<TrackedFinding, TrackedFinding> findingsTrackedFromBranch) {
		// Nothing to move; also avoids rebuilding addedFindings for an empty input.
		if (findingsTrackedFromBranch.isEmpty()) {
			return;
		}

		// First elements are the branch-side findings; second elements name the entries to drop
		// from addedFindings.
		findingsAddedInBranch.addAll(findingsTrackedFromBranch.extractFirstList());

		// Now remove the respective findings from addedFindings
		Set<String> idsToRemove = new HashSet<>(
				CollectionUtils.map(findingsTrackedFromBranch.extractSecondList(), TrackedFinding::getId));
		int oldSize = addedFindings.size();
		// Replaces the field with a new list rather than mutating it, so lists handed out earlier
		// are not changed.
		addedFindings = CollectionUtils.filter(addedFindings, f -> !idsToRemove.contains(f.getId()));
		// Every pair must have removed exactly one entry; a duplicate id in addedFindings or an
		// unknown id breaks this count.
		CCSMAssert.isTrue(findingsTrackedFromBranch.size() == oldSize - addedFindings.size(),
				"Tried to remove non-existent element!");
	}

	/**
	 * Take findings from {@link #removedFindings} and move them to {@link #findingsRemovedInBranch}.
	 */
	public void registerFindingsRemovedInBranch(PairList<TrackedFinding, TrackedFinding> findingsTrackedFromBranch) {
		if (findingsTrackedFromBranch.isEmpty()) {
			return;
		}

		// First elements are the branch-side findings; second elements name the entries to drop
		// from removedFindings.
		findingsRemovedInBranch.addAll(findingsTrackedFromBranch.extractFirstList());

		// Now remove the respective findings from removedFindings
		Set<String> idsToRemove = new HashSet<>(
				CollectionUtils.map(findingsTrackedFromBranch.extractSecondList(), TrackedFinding::getId));
		int oldSize = removedFindings.size();
		// Replaces the field with a new list, so lists handed out earlier are not changed.
		removedFindings = CollectionUtils.filter(removedFindings, f -> !idsToRemove.contains(f.getId()));
		// Every pair must have removed exactly one entry; duplicates or unknown ids break this
		// count.
		CCSMAssert.isTrue(findingsTrackedFromBranch.size() == oldSize - removedFindings.size(),
				"Tried to remove non-existent element!");
	}

	/**
	 * Returns a map containing all distinct findings by their ID.
	 */
	public Map<String, TrackedFinding> getAllFindings() {
		// Later puts win on equal ids, so removed findings take precedence over changed, and
		// changed over added.
		Map<String, TrackedFinding> findings = new HashMap<>();

		getAddedFindings().forEach(f -> findings.put(f.getId(), f));
		getFindingsAddedInBranch().forEach(f -> findings.put(f.getId(), f));
		getFindingsRemovedInBranch().forEach(f -> findings.put(f.getId(), f));
		getFindingsInChangedCode().forEach(f -> findings.put(f.getId(), f));
		getRemovedFindings().forEach(f -> findings.put(f.getId(), f));
		return findings;
	}

	/**
	 * Sums up all the given lists into one single list.
	 * 
	 * @param findingChurnLists
	 *            All lists for all commits that must be summed up. May contain {@code null} values which will be
	 *            ignored.
	 */
	public static Optional<FindingChurnList> aggregate(Collection<FindingChurnList> findingChurnLists) {
		// Nulls are dropped and duplicates collapsed before sorting, because the pairwise
		// aggregate asserts strictly ascending order and would fail on two equal lists.
		return findingChurnLists.stream().filter(Objects::nonNull).distinct().sorted()
				.reduce(FindingChurnList::aggregate);
	}

	/**
	 * Aggregates (adds) this list with the other list.
	 * <p>
	 * <b>Caution:</b> We can only aggregate pairs of finding lists for the <b>same</b> branch.
	 * 
	 * @param other
	 *            Must have a larger {@linkplain #compareTo(ITimestamped) timestamp}
	 * @return A completely new findings list with the aggregated results. The input lists are <b>not</b> modified.
	 */
	public FindingChurnList aggregate(FindingChurnList other) {
		// Equal timestamps fail this check as well, so each commit may be folded in only once.
		CCSMAssert.isTrue(compareTo(other) < 0,
				"Sum of finding churn lists must be done in strictly ascending order defined "
						+ "by the compareTo function.");

		// Load all findings (with all info)
		Map<String, TrackedFinding> trackedFindingsById = getAllFindings();
		// Entries from the later list overwrite earlier ones with the same id, so the resolved
		// findings carry the newest data.
		trackedFindingsById.putAll(other.getAllFindings());

		// Id-sets of the existing elements for both lists
		Set<String> thisAddedIds = getAddedFindingIds();
		Set<String> thisChangedIds = getFindingInChangedCodeIds();
		Set<String> thisRemovedIds = getRemovedFindingIds();
		Set<String> otherAddedIds = other.getAddedFindingIds();
		Set<String> otherChangedIds = other.getFindingInChangedCodeIds();
		Set<String> otherRemovedIds = other.getRemovedFindingIds();

		// Actually perform the addition
		Set<String> sumAddedIds = CollectionUtils.unionSet(
				/* Kept + Add => Added, Added in branch + Add => Added, Removed + Add => Changed */
				CollectionUtils.subtract(thisAddedIds, otherRemovedIds),
				/* Add => Kept */
				CollectionUtils.subtract(otherAddedIds, thisRemovedIds));
		// Changes to findings added earlier stay counted as added, and anything removed later
		// drops out of changed.
		Set<String> sumChangedIds = CollectionUtils.subtract(
				CollectionUtils.unionSet(
						/* Add + Changed => Changed, No change + Changed => Changed */
						CollectionUtils.subtract(otherChangedIds, thisAddedIds),
						/* Changed => Changed, Removed + Added => Changed */
						CollectionUtils.unionSet(thisChangedIds,
								otherAddedIds.stream().filter(thisRemovedIds::contains).collect(Collectors.toSet()))),
				/* Removed + No change => Removed, Removed + Added => Changed, Added in branch + Removed => No change,
				* Added + Removed => No change */
				otherRemovedIds);
		// A removal cancelled by a later re-add, or an addition cancelled by a later removal,
		// leaves the id in neither set.
		Set<String> sumRemovedIds = CollectionUtils.unionSet(
				/* Changed + Removed => Removed, Kept + Removed => Removed */
				CollectionUtils.subtract(thisRemovedIds, otherAddedIds),
				/* Removed => Removed, Add + Removed => No change */
				CollectionUtils.subtract(otherRemovedIds, thisAddedIds));
		/* No change + No change => No change, Changed + No change => Changed */

		// Map back to element ids (which are unique)
		return new FindingChurnList(other.getCommit(),
				resolveTrackedFindings(sumAddedIds, trackedFindingsById),
				resolveTrackedFindings(sumChangedIds, trackedFindingsById),
				resolveTrackedFindings(sumRemovedIds, trackedFindingsById));
	}

	/**
	 * Resolved the TrackedFinding instances for the given IDs. Uses the given trackedFindingsById to resolve the IDs.
	 * Thus findingIds must be a subset of the key set of the trackedFindingsById.
	 */
	private static List<TrackedFinding> resolveTrackedFindings(Set<String> findingIds,
			Map<String, TrackedFinding> trackedFindingsById) {

		// An id missing from the map would yield a null entry, so every id must come from one of
		// the two inputs.
		return findingIds.stream().map(trackedFindingsById::get).collect(Collectors.toList());
	}
}
