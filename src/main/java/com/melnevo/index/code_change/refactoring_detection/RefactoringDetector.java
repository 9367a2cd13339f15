package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MethodMatchRegion;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Facade to provide refactoring detection functionality to the outside world.
 */
public class RefactoringDetector implements Serializable {

	/** Timestamp assigned as last change timestamp to regions detected as changed. */
	private final long timestamp;

	/**
	 * Shared with every strategy built below, so renamings found here feed later refactoring
	 * checks.
	 */
	private final RenameDetector renameDetector;

	/**
	 * Regions in the new commit that changed, paired with their matches. These regions are returned by the next call
	 * to {@link #detectRenamingsAndLoadChangedRegions} that detects new renamings.
	 */
	private final PairList<MatchRegion, MatchRegion> changedRegions;

	/** Cache keyed by {@link ELanguage}. */
	private transient Map<ELanguage, IRefactoringDetectorStrategy<? extends MatchRegion>> refactoringDetectorCache;

	private static final Logger LOGGER = LogManager.getLogger();

	public RefactoringDetector(long currentAnalysisTimestamp) {
		// One strategy per language is kept for this detector's lifetime, so method lists given at
		// creation are not refreshed for later calls.
		refactoringDetectorCache = new HashMap<>();
		this.timestamp = currentAnalysisTimestamp;
		this.renameDetector = new RenameDetector();
		this.changedRegions = new PairList<>();
	}

	/**
	 * Detects renamings and, if new ones were found, adds the previously collected changed regions to the given list.
	 */
	public void detectRenamingsAndLoadChangedRegions(List<MatchRegion> regions) {
		boolean newRenamingsDetected = renameDetector.detectRenames(regions);
		if (newRenamingsDetected) {
			// Regions marked changed earlier are checked again once new renamings might explain
			// their change.
			regions.addAll(popAllChangedRegions());
		}
	}

	/**
	 * Sets the last change timestamp of each matched new region, using the current timestamp for regions that changed
	 * beyond pure refactorings.
	 */
	public void markIfRefactoredAndSetLastChangeTimestamp(List<MatchRegion> newRegions) {
		for (MatchRegion newRegion : newRegions) {
			// Unmatched regions have no predecessor to compare with, so their timestamp stays
			// untouched.
			if (!newRegion.isMatched()) {
				continue;
			}

			try {
				long changeTimestamp;
				if (isChangedRegion(newRegion, newRegions)) {
					changeTimestamp = timestamp;
					// Kept so the region can be rechecked if a later renaming turns the change
					// into a pure refactoring.
					changedRegions.add(newRegion.getMatch(), newRegion);
				} else {
					changeTimestamp = newRegion.getLastChangeTimestampOfMatch();
				}
				newRegion.setLastChangeTimestamp(changeTimestamp);
			} catch (Exception e) {
				// One failing region is logged and skipped; its timestamp stays unset while the
				// others continue.
				LOGGER.error("Error during refactoring detection, skipping region '" + newRegion + "'", e);
			}
		}
	}

	/** Returns the new regions of all changed regions and clears the list of changed regions. */
	private List<MatchRegion> popAllChangedRegions() {
		List<MatchRegion> list = new ArrayList<>();
		for (int i = 0; i < changedRegions.size(); i++) {
			MatchRegion newRegion = changedRegions.getSecond(i);
			list.add(newRegion);
		}

		// Cleared so each changed region is handed back at most once until it is marked changed
		// again.
		changedRegions.clear();
		return list;
	}

	/**
	 * Checks if the content hash or the parameter hash of the region changed and, if so, whether the change consists
	 * of more than refactorings.
	 */
	private boolean isChangedRegion(MatchRegion region, List<MatchRegion> allNewRegionsInCommit) {
		CCSMAssert.isTrue(region.hasContent() && region.getMatch().hasContent(), "Region must have content to investigate changes!");
		if (!isChangedRegionHash(region)) {
			// With equal content hashes, only methods on both sides can still differ through their
			// parameter hash.
			if (!(region instanceof MethodMatchRegion) || !(region.getMatch() instanceof MethodMatchRegion)) {
				return false;
			} else if (!isChangedMethodParameterHash((MethodMatchRegion) region)) {
				return false;
			}
		}

		IRefactoringDetectorStrategy<? extends MatchRegion> refactoringDetectorStrategy = getRefactorDetectionStrategy(region.getContent().getLanguage(), allNewRegionsInCommit);

		if (refactoringDetectorStrategy instanceof IMethodRefactoringDetectorStrategy) {
			// Cast assumes a method strategy only receives method regions.
			return !((IMethodRefactoringDetectorStrategy) refactoringDetectorStrategy).containsRefactoringsOnly((MethodMatchRegion) region);
		} else if (refactoringDetectorStrategy instanceof IRegionRefactoringDetectorStrategy) {
			return !((IRegionRefactoringDetectorStrategy) refactoringDetectorStrategy).containsRefactoringsOnly(region);
		} else {
			CCSMAssert.fail("Unknown implementation of IRefactoringDetectorStrategy!");
			return false;
		}
	}

	private IRefactoringDetectorStrategy<? extends MatchRegion> getRefactorDetectionStrategy(ELanguage
																									 language, List<MatchRegion> allNewRegionsInCommit) {
		// Guards against a cleared cache, although the constructor always sets one.
		if (refactoringDetectorCache == null) {
			refactoringDetectorCache = new HashMap<>();
		}

		// The region list is only used the first time a language is seen.
		return refactoringDetectorCache.computeIfAbsent(language, l -> buildRefactoringDetectorStrategy(allNewRegionsInCommit, l));
	}

	private IRefactoringDetectorStrategy<? extends MatchRegion> buildRefactoringDetectorStrategy(List<MatchRegion> allNewRegionsInCommit, ELanguage l) {
		IRefactoringDetectorStrategy<? extends MatchRegion> strategy =
				RefactoringDetectorStrategyFactory.createRefactoringDetectorStrategy(l, renameDetector, new Log4jLoggerBridge(LOGGER));
		if (strategy instanceof IMethodRefactoringDetectorStrategy) {
			IMethodRefactoringDetectorStrategy refactoringDetectorStrategy = (IMethodRefactoringDetectorStrategy) strategy;

			List<MethodMatchRegion> newMethodRegions = new ArrayList<>();
			allNewRegionsInCommit.stream().filter(matchedRegion -> matchedRegion instanceof MethodMatchRegion)
					.forEach(matchedRegion -> newMethodRegions.add((MethodMatchRegion) matchedRegion));
			refactoringDetectorStrategy.addAllMatchedMethods(newMethodRegions);
		}
		return strategy;
	}

	/**
	 * @return true, if the content hash of the region and of its match are different.
	 */
	private static boolean isChangedRegionHash(MatchRegion region) {
		return !region.getContentHash().equals(region.getMatch().getContentHash());
	}

	/**
	 * @return true, if the parameter hash of the method and its match are different.
	 */
	private static boolean isChangedMethodParameterHash(MethodMatchRegion region) {
		MethodMatchRegion match = region.getMatch();

		// A parameter hash change from an ABAP exporter upgrade does not count as a change.
		if (isAbapExporterUpgrade(region, match)) {
			return false;
		}

		return !region.getParameterHash().equals(match.getParameterHash());
	}

	/**
	 * Checks whether a parameter hash change of an ABAP function stems from an exporter upgrade. This is detected by
	 * the starting tokens of the old function.
	 */
	private static boolean isAbapExporterUpgrade(MethodMatchRegion newRegion, MethodMatchRegion oldRegion) {
		if (newRegion.getLanguage() != ELanguage.ABAP) {
			return false;
		}

		ShallowEntity oldEntity = oldRegion.getContent().getEntity();
		ShallowEntity newEntity = newRegion.getContent().getEntity();

		// Only ABAP function entities on both sides are checked.
		if (!(oldEntity.getSubtype().equals("function") && newEntity.getSubtype().equals("function"))) {
			return false;
		}

		List<IToken> oldFunctionTokens = oldRegion.getContent().getEntity().ownStartTokens();
		// True when the old function opens with a FUNCTION, IDENTIFIER, DOT token sequence.
		return TokenStreamUtils.hasTypes(oldFunctionTokens, ETokenType.FUNCTION, ETokenType.IDENTIFIER, ETokenType.DOT);
	}

}
