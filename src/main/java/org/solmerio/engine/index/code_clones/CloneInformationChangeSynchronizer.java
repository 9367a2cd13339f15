package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.index.code_clones.report.SizeFilteringCollectingCloneClassReporter;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the CloneInformationChangeIndex with the information when the clones for
 * the element were last reported. This information is used to filter dependencies
 * that are reported twice because of the two direction edges in the CloneGraphIndex.
 * Updates the index from the delta retrieved by the ContentIndexInputProcessor.
 */
@ASolmeRioProcessor(description = "Updates the CloneInformationChangeIndex with the information when "
		+ "the clones for this element changed the last time. "
		+ "This is used to deduplicate information from the CloneGraphIndex, "
		+ "which manages edges and thus may report files multiple times.")
public class CloneInformationChangeSynchronizer extends ContentIndexInputProcessorBase {

	/**
	 * The clone pre change index.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-pre-change", attribute = "rw-index", description = "The index to manage changes in clone information.")
	public CloneInformationPreChangeIndex cloneInformationChangeIndex;
	
	/**
	 * The commit of the current revision.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision "
			+ "currently processed.")
	public CommitDescriptor commit;

	/**
	 * Minimum length of clones for them to be considered at all.
	 */
	@ASolmeRioFieldParameter(parameter = "clone", attribute = "minlength", description = "Minimum length of clones.")
	public int cloneLength;
	
	/**
	 * Maximum number of clones inside a reported clone class. Clone classes with
	 * more clones inside will not be reported.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-class-size", attribute = "limit", description = "Size limit for clone classes. "
			+ "Classes with more clone instances will not be reported.")
	public int cloneClassSizeLimit;
	
	/**
	 * Whether to allow gaps in the detected clones.
	 */
	@ASolmeRioFieldParameter(parameter = "allow-gaps", attribute = "value", optional = true, description = "Whether to allow gaps in the detected clones.")
	public boolean allowGaps = false;
	
	/**
	 * The clone list index is necessary to determine the clone classes of changed files.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-list", attribute = "rw-index", description = "Index for the clone lists.")
	public CloneListIndex cloneListIndex;
	
	/**
	 * To determine which classes were changed previously.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-classes", attribute = "rw-index", description = "Index for the clone classes.")
	public CloneClassIndex cloneClassIndex;
	
	/**
	 * The clone chunk index is needed to detect the clones of changed files.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-path", attribute = "r-index", description = "Index for the clone chunks.")
	public CloneChunkByPathIndex byPathChunkIndex;
	
	/**
	 * The clone chunk index is needed to detect the clones of changed files.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-hash", attribute = "r-index", description = "Index for the clone chunks.")
	public CloneChunkByHashIndex byHashChunkIndex;
	
	/**
	 * This contains all paths that need to be updated in the end.
	 */
	private final Set<String> changedPaths = new HashSet<>();

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Changed paths accumulate in a field, so entries from an earlier call on the same
		// instance would be persisted again.
		changedPaths.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
		// This must run before the clone class index entries are gone, because it reads the old
		// clone lists and classes and then removes those classes.
		addFilesOfChangedCloneClasses();
		addFilesWithClonesToChangedFiles();
		// Persisting happens before deletions are removed, so a deleted path written here as a
		// former clone partner is removed again right after.
		persistChangedPaths();
		
		// then, we remove all deleted elements from the index and we are done for this run
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			cloneInformationChangeIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		}
		return null;
	}

	/**
	 * Add all files to the changed paths that may have received updated clone in the class.
	 * To do so we get all files that are in deleted files and all files that were previously in
	 * clone classes that changed.
	 * We also delete all clone classes that may be deleted from the clone class index.
	 */
	private void addFilesOfChangedCloneClasses() throws StorageException {
		// first, we get all pre and post change paths
		List<String> filesFromDelta = new ArrayList<>();
		filesFromDelta.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
		// Deleted paths are included so that clone partners of removed files are also marked as
		// changed.
		filesFromDelta.addAll(contentDelta.getDeletedKeysAsStrings());
		
		// now, we get the clone lists of these elements to retrieve all clone classes
		// which are contained in the previous versions of the files
		Set<String> cloneClassIds = new HashSet<>();
		for (ArrayList<CloneInfo> cloneInfos : cloneListIndex.getValues(filesFromDelta)) {
			// Paths without a clone list entry come back as null and contribute no clone classes.
			if (cloneInfos == null) {
				continue;
			}
			for (CloneInfo cloneInfo : cloneInfos) {
				cloneClassIds.add(cloneInfo.getCloneClassId());
			}
		}
		// The set removes duplicates, since two changed files sharing a clone class would
		// otherwise list its id twice.
		List<String> cloneClassIdList = new ArrayList<>(cloneClassIds);
		
		// to propagate the clone list information for changed files
		// we need even to update those files that were part of a clone class
		// which is not contained in a changed file, but which index entry
		// gets removed, too
		for (CloneClassInfo cloneClass : cloneClassIndex.getValues(cloneClassIdList)) {
			// An id may no longer exist in the class index; such entries are skipped.
			if (cloneClass == null) {
				continue;
			}
			for (CloneInfo clone : cloneClass.getClones()) {
				changedPaths.add(clone.getUniformPath());
			}
		}
		
		// get rid of the clone classes that are no longer needed
		cloneClassIndex.removeValues(cloneClassIdList);
	}

	/**
	 * This method enhances the list of changed paths with the list of all paths in
	 * a changed file that have clones. This method is necessary to correctly
	 * change all relevant elements in the clone graph index.
	 */
	private void addFilesWithClonesToChangedFiles() throws StorageException, SolmeRioException {
		// the reporter adds all paths that have clones to the changed paths
		ICloneClassReporter cloneClassReporter = new SizeFilteringCollectingCloneClassReporter(cloneClassSizeLimit,
				getLogger()) {
			// Overrides the collecting behaviour: classes are not stored, only the paths of their
			// clones are recorded.
			@Override
			public void report(CloneClass cloneClass) {
				for (Clone clone : cloneClass.getClones()) {
					changedPaths.add(clone.getUniformPath());
				}
			}
		};
		
		// initialize the clone detector
		CloneDetector cloneDetector = new CloneDetector(byPathChunkIndex, byHashChunkIndex);
		
		// detect the clones of the added or changed paths
		cloneDetector.reportClones(contentDelta.getAddedOrChangedKeysAsStrings(), cloneClassReporter, cloneLength,
				allowGaps);
	}

	/** Persist help method that changes and adds all paths in the changed paths set. **/
	private void persistChangedPaths() throws StorageException {
		// persist the changed paths
		PairList<String, Long> values = new PairList<>();
		// Only paths still present in the content index get a timestamp, which drops deleted files
		// collected from old clone classes.
		for (String path : contentIndex.getContainedKeys(new ArrayList<>(changedPaths))) {
			values.add(path, commit.getTimestamp());
		}
		
		if (!values.isEmpty()) {
			cloneInformationChangeIndex.setValues(values);
		}
	}
}
