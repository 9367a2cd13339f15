package com.melnevo.index.code_change.refactoring_detection.other;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MatchRegionContent;
import com.melnevo.index.code_change.refactoring_detection.IRegionRefactoringDetectorStrategy;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.ArrayList;
import java.util.List;

/**
 * Refactoring detector for languages without a dedicated strategy: a region differs from its match by refactorings
 * only if their tokens are equal when comments (and delimiters) are left out.
 */
public class CommentFilteringOnlyRefectoringDetector implements IRegionRefactoringDetectorStrategy {

	@Override
	public boolean containsRefactoringsOnly(MatchRegion newRegion) {
		MatchRegionContent newContent = newRegion.getContent();
		MatchRegionContent oldContent = newRegion.getMatch().getContent();
		return getNonCommentTokens(oldContent).equals(getNonCommentTokens(newContent));
	}

	/** Returns the types and texts of the filtered tokens of the content that are no comments. */
	private static List<String> getNonCommentTokens(MatchRegionContent content) {
		List<String> result = new ArrayList<>();
		List<ETokenType> types = content.getFilteredTokenTypes();
		List<String> texts = content.getFilteredTokenTexts();
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				result.add(types.get(i).name() + ":" + texts.get(i));
			}
		}
		return result;
	}
}
