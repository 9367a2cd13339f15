package com.melnevo.index.commit_alert.clone;

import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.algorithm.UpdateableTokenListLookahead;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IStatementOracle;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Alerts on inconsistent changes between sibling clones. More precisely, if an existing clone is modified without
 * considering its siblings, a commit alert will be created.
 */
@ASolmeRioProcessor(description = "Creates commit alerts for potentially inconsistent clone changes.")
public class InconsistentCloneChangeAlerter extends SolmeRioProcessorBase {

	/**
	 * These tokens are dropped before statements are built, so changes to formatting or comments
	 * alone never raise an alert.
	 */
	private static final Set<ETokenClass> IGNORED_TOKEN_CLASSES = EnumSet.of(ETokenClass.COMMENT,
			ETokenClass.WHITESPACE, ETokenClass.SYNTHETIC);

	/**
	 * How many statements of a clone may be changed (absolute) until no alert is reported anymore.
	 */
	private static final int MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE = 5;

	/**
	 * How much in relative terms a clone may be changed until no alert is reported anymore.
	 */
	private static final double MAX_RELATIVE_STATEMENT_CHANGE_SIZE = 0.5;

	/**
	 * Minimum age of a removed clone for an alert to be created. Younger clones are skipped.
	 */
	private static final long AGE_THRESHOLD = DateUtils.daysToMilliseconds(7);

	/**
	 * Key stored in CommitAlerts.executedChecks; changing it makes commits that were already
	 * checked run this check again.
	 */
	private static final String CHECK_NAME = "clone change";

	/** The clone type ID used to identify clones and their location type. */
	private static final String CLONE_TYPE_ID = "Redundancy/Clones";

	private TokenElementIndex contentIndex;

	private TokenElementIndex prevContentIndex;

	/** Clone class index. */
	@ASolmeRioFieldParameter(parameter = "clone-classes", description = "The clone class index.", attribute = "r-index")
	public CloneClassIndex cloneClassIndex;

	/** Alert index to write to. */
	@ASolmeRioFieldParameter(parameter = "commit-alerts", description = "The alert index.", attribute = "rw-index")
	public CommitAlertIndex commitAlertIndex;

	/** The current commit. */
	@ASolmeRioFieldParameter(parameter = "commit", description = "The commit currently processed.", attribute = "value")
	public CommitDescriptor commit;

	private FindingChurnListIndex findingChurnListIndex;

	private TokenElementIndexCache previousCache;

	private TokenElementIndexCache currentCache;

	/**
	 * Sets the index holding information about the churn of findings in terms of removed and added findings per commit
	 */
	@ASolmeRioParameter(name = "finding-churn-list", minOccurrences = 1, maxOccurrences = 1, description = "The finding churn index.")
	public void setFindingChurn(@ASolmeRioAttribute(name = "r-index", description = "The index.") FindingChurnListIndex findingChurnListIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.findingChurnListIndex = findingChurnListIndex;
	}

	/**
	 * Set the content indexes.
	 */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index.")
	public void setContentIndexes(@ASolmeRioAttribute(name = "r-index", description = "The index") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous version's index") TokenElementIndex prevContentIndex) {
		this.contentIndex = contentIndex;
		this.prevContentIndex = prevContentIndex;
	}

	@Override
	public Object process() throws SolmeRioException {
		// Reuses existing alerts for the commit so alerts from other checks are kept when the
		// entry is written back.
		CommitAlerts alerts = commitAlertIndex.getEntry(commit);
		if (alerts == null) {
			alerts = new CommitAlerts(commit);
		}

		// The check is marked executed before the analysis runs, and the entry is only written
		// once afterwards.
		if (!alerts.hasBeenExecuted(CHECK_NAME)) {
			alerts.setExecuted(CHECK_NAME);
			runAnalysis(alerts);
			commitAlertIndex.setEntry(alerts);
		}
		return null;
	}

	/**
	 * Perform the actual check. This invokes {@link #checkForInconsistentCloneChange(TrackedFinding, CommitAlerts)} for
	 * each removed clone.
	 */
	private void runAnalysis(CommitAlerts alerts) throws StorageException {
		FindingChurnList churnList = findingChurnListIndex.getEntry(commit);
		// With no removed findings, the caches are never built and the entry is still written
		// unchanged.
		if (churnList == null || churnList.getRemovedFindings().isEmpty()) {
			return;
		}

		// Must run before the loop because checkForInconsistentCloneChange and createAlert read
		// both caches.
		prepareCaches(churnList);

		for (TrackedFinding removed : churnList.getRemovedFindings()) {
			if (CLONE_TYPE_ID.equals(removed.getTypeId())) {
				checkForInconsistentCloneChange(removed, alerts);
			}
		}
	}

	/** Prepare element caches to efficiently access previous and current state of the relevant elements. */
	private void prepareCaches(FindingChurnList churnList) throws StorageException {
		Set<String> preloadPaths = new HashSet<>();
		for (TrackedFinding removed : churnList.getRemovedFindings()) {
			if (CLONE_TYPE_ID.equals(removed.getTypeId())) {
				// Only clone files are preloaded. Sibling paths are not added, so createAlert may
				// read sibling files that were not preloaded.
				preloadPaths.add(removed.getLocation().getUniformPath());
			}
		}

		List<UniformPath> uniformPathsToPreload = UniformPathCompatibilityUtil.convertCollection(preloadPaths);
		previousCache = new TokenElementIndexCache(prevContentIndex, uniformPathsToPreload);
		currentCache = new TokenElementIndexCache(contentIndex, uniformPathsToPreload);
	}

	/**
	 * Checks whether the removed clone still exists in the current version and was changed inconsistently. If so, an
	 * alert is created.
	 */
	private void checkForInconsistentCloneChange(TrackedFinding removedClone, CommitAlerts alerts)
			throws StorageException {
		// Only text region locations can be adjusted into the new version. Clones that are younger
		// than AGE_THRESHOLD are skipped too.
		if (removedClone.getLocation() instanceof QualifiedNameLocation || isStillYoung(removedClone)) {
			// clones with qualified name locations and young clones are not considered
			return;
		}

		TextRegionLocation cloneLocation = CCSMAssert.checkedCast(removedClone.getLocation(),
				TextRegionLocation.class);

		// Old element for the removed clone
		TokenElementInfo oldElement = previousCache.getValue(cloneLocation.getUniformPath());
		// The clone was a finding in the previous version, so its file must exist in the previous
		// content index.
		CCSMAssert.isTrue(oldElement != null, "Expect element for clone to exist in previous version.");

		TokenElementInfo newElement = currentCache.getValue(cloneLocation.getUniformPath());
		if (newElement == null) {
			// Whole file was removed => not an inconsistent clone change, but only deletion of clone
			return;
		}

		// Assume a location within the previous version of the element has been modified,
		// but has not been removed. In that case we can extract the same offsets as before.
		LocationAdjuster adjuster = new LocationAdjuster(oldElement.getText(), newElement.getText());
		// Maps the old offsets into the new text; null means the region could not be mapped, which
		// is treated as the clone being gone.
		TextRegionLocation expectedLocation = adjuster.adjustLocation(cloneLocation);
		if (expectedLocation == null) {
			// There is no clone anymore
			// => Remove worked correctly or is handled elsewhere; do not alert.
			return;
		}

		if (isInconsistentChange(cloneLocation, oldElement, newElement, expectedLocation)) {
			createAlert(alerts, removedClone, cloneLocation, expectedLocation);
		}
	}

	/**
	 * Look-up the first sibling and its expected location in the current version. If it still exists, an alert is
	 * created.
	 */
	private void createAlert(CommitAlerts alerts, TrackedFinding removedClone, TextRegionLocation cloneLocation,
			TextRegionLocation expectedLocation) throws StorageException {
		// Only the first sibling is used; any other siblings are ignored.
		CCSMAssert.isFalse(removedClone.getSiblingLocations().isEmpty(), "Expect clone to have siblings!");
		TextRegionLocation sibling = CCSMAssert.checkedCast(
				removedClone.getSiblingLocations().get(0), TextRegionLocation.class);

		// Old element for the first sibling of the removed clone
		TokenElementInfo oldSiblingElement = previousCache.getValue(sibling.getUniformPath());
		// Like the clone itself, a sibling of a clone finding must exist in the previous version.
		CCSMAssert.isTrue(oldSiblingElement != null, "Expect element for sibling to exist in previous version.");

		TokenElementInfo newSiblingElement = currentCache.getValue(sibling.getUniformPath());
		if (newSiblingElement == null) {
			// Whole file was removed => not an inconsistent clone change, but only deletion of clone
			return;
		}

		// Also assume that the sibling location within the previous version of the element has been modified,
		// but has not been removed. In that case we can extract the same offsets as before.
		LocationAdjuster adjuster = new LocationAdjuster(oldSiblingElement.getText(), newSiblingElement.getText());
		TextRegionLocation expectedSiblingLocation = adjuster.adjustLocation(sibling);
		if (expectedSiblingLocation == null) {
			// There is no sibling anymore
			// => Remove worked correctly or is handled elsewhere; do not alert.
			return;
		}

		String message = "Found potential inconsistent clone change in "
				+ UniformPathUtils.getElementName(cloneLocation.getUniformPath());
		// An alert is only added when both the clone and its first sibling can still be located in
		// the current version.
		alerts.addAlert(new CommitAlert(message, new InconsistentCloneChangeContext(removedClone.getId(),
				cloneLocation, expectedLocation, expectedSiblingLocation)));
	}

	/**
	 * Extracts all statements for the old and new clone region. The intuition is that any inconsistent clone change of
	 * a small size will lead to differing statements within the clone. As the inconsistent clone detection is supposed
	 * to catch small non-refactored changes, we use a diff of the statements to detect the size of the changes.
	 */
	private boolean isInconsistentChange(TextRegionLocation oldLocation, TokenElementInfo oldElement,
			TokenElementInfo newElement, TextRegionLocation newLocation) {
		List<String> oldStatements = extractCloneStatements(oldElement, oldLocation, "old");
		List<String> newStatements = extractCloneStatements(newElement, newLocation, "new");
		// Empty lists include invalid offsets as well as regions that hold no complete statement.
		// Both mean no alert.
		if (oldStatements.isEmpty() || newStatements.isEmpty()) {
			return false;
		}

		// Size filter, for example 8 old and 11 new statements: absolute 3 is within 5, but
		// relative 3/8 = 0.375 is within 0.5, so the check continues. 4 and 7 give 0.75 and are
		// rejected.
		int absoluteChangeSize = Math.abs(oldStatements.size() - newStatements.size());
		// The divisor is at least 1 because both lists were checked to be non-empty.
		double relativeChangeSize = (double) absoluteChangeSize / Math.min(oldStatements.size(), newStatements.size());
		if (relativeChangeSize > MAX_RELATIVE_STATEMENT_CHANGE_SIZE
				|| absoluteChangeSize > MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE) {
			// really large size change, only small changes lead to inconsistent clone changes
			return false;
		}

		// diffSize 0 means the statement lists are equal and the clone's statements did not
		// change, so there is nothing inconsistent to report.
		int diffSize = Diff.computeDelta(oldStatements, newStatements).getSize();
		if (diffSize == 0 || diffSize > MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE) {
			return false;
		}

		return true;
	}

	/**
	 * Checks whether the removed clone is younger than {@link #AGE_THRESHOLD} relative to the current commit.
	 */
	private boolean isStillYoung(TrackedFinding removedClone) {
		// Age is measured from the clone's birth commit to the current commit. With a 7-day
		// threshold, a clone born 6 days earlier is skipped.
		long age = commit.getTimestamp() - removedClone.getBirthCommit().getTimestamp();
		return age < AGE_THRESHOLD;
	}

	/**
	 * Extract all statements from element by removing all whitespace, comment and synthetic tokens, and creating a new
	 * statement after all statement-ending tokens. Those statements are then used for the diff in
	 * {@link #isInconsistentChange(TextRegionLocation, TokenElementInfo, TokenElementInfo, TextRegionLocation)}.
	 */
	private List<String> extractCloneStatements(TokenElementInfo element, TextRegionLocation location,
			String locationDescription) {
		int startOffset = location.getRawStartOffset();
		// The raw end offset is inclusive. Adding 1 gives the exclusive end that substring
		// expects.
		int endOffset = location.getRawEndOffset() + 1;

		String elementText = element.getText();
		// Invalid offsets are logged and produce an empty list, which isInconsistentChange treats
		// as no alert.
		if (endOffset <= startOffset || endOffset > elementText.length()) {
			// this should never happen
			getLogger().warn("Received invalid offsets ["
					+ startOffset + "-" + endOffset + "] for " + locationDescription
					+ " element " + element.getUniformPath() + ", which has length " + elementText.length());
			return Collections.emptyList();
		}

		String textContent = elementText.substring(startOffset, endOffset);
		// Only the clone region is scanned, so tokens at its edges may differ from a scan of the
		// whole file.
		List<IToken> tokens = ScannerUtils.getTokens(textContent, element.getLanguage());
		List<String> result = new ArrayList<>();

		StringBuilder currentStatement = new StringBuilder();
		IStatementOracle statementOracle = element.getLanguage().getStatementOracle();
		UpdateableTokenListLookahead lookahead = new UpdateableTokenListLookahead(tokens, 0);
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (IGNORED_TOKEN_CLASSES.contains(tokenClass)) {
				continue;
			}
			// The lookahead index must point at the current token before the oracle is asked,
			// since it may look at the following tokens.
			lookahead.setCurrentIndex(i);
			if (statementOracle.isEndOfStatementToken(token.getType(), lookahead)) {
				// End tokens are not added to any statement. Empty statements are skipped, so ';;'
				// gives no extra entries.
				if (currentStatement.length() > 0) {
					result.add(currentStatement.toString());
					currentStatement.setLength(0);
				}
			} else {
				currentStatement.append(token.getText());
			}
		}
		// Tokens after the last end of statement are dropped, so an unfinished trailing statement
		// never takes part in the diff.
		return result;
	}
}
