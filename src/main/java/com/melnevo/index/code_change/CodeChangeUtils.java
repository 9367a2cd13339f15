package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Utility methods for {@link ChangeRegions}.
 */
public class CodeChangeUtils {

	/** Filters the {@link ChangeRegion}s by the given timestamp and converts them to line regions. */
	public static List<ChangeRegion> filterAndConvertToLineRegions(ChangeRegions changes, String text,
			long baselineTimestamp) {
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(text);
		List<ChangeRegion> result = new ArrayList<>();

		// we only return change regions that are newer than the baseline timestamp (-1 means no baseline)
		for (ChangeRegion change : changes.getRegions()) {
			// Here the comparison is strict. With a baseline of 100, a region stamped 100 is
			// dropped and one stamped 101 is kept. A baseline of -1 keeps every region.
			if (baselineTimestamp != -1 && baselineTimestamp >= change.getLastChangeTimestamp()) {
				continue;
			}
			result.add(convertToLineRegion(change, lineOffsetConverter));
		}

		return result;
	}

	/** Converts a {@link ChangeRegion} to a line region using a {@link LineOffsetConverter}. */
	private static ChangeRegion convertToLineRegion(ChangeRegion changeRegion,
			LineOffsetConverter lineOffsetConverter) {
		// The start and end offsets are mapped to lines, and the returned ChangeRegion stores
		// these line numbers in its offset fields.
		int startLine = lineOffsetConverter.getLine(changeRegion.getStart());
		int endLine = lineOffsetConverter.getLine(changeRegion.getEnd());

		// The last-change timestamp is carried over unchanged.
		return new ChangeRegion(startLine, endLine, changeRegion.getLastChangeTimestamp());
	}

	/**
	 * Returns the shallow entities without preprocessor tokens for ABAP, those with preprocessor tokens for C++ and
	 * the raw shallow entities for all other languages.
	 */
	public static List<ShallowEntity> getRawOrShallowEntities(TokenElementInfo element) {
		// The two language checks come before the general case. Every language other than ABAP and
		// C++ falls through to the raw shallow entities.
		if (element.getLanguage() == ELanguage.ABAP) {
			return element.getShallowEntitiesWithoutPreprocessorTokens();
		}
		if (element.getLanguage() == ELanguage.CPP) {
			return element.getShallowEntitiesWithPreprocessorTokens();
		}
		return element.getRawShallowEntities();
	}

}
