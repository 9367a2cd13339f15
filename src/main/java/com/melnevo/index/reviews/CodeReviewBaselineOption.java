/*
 * Holds an optional code review baseline date as a yyyy-MM-dd string. validate checks it by
 * calling getParsedDate and turning a parse failure into an error message. A null or empty value
 * counts as valid and parses to null.
 */
package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the option for the baseline date for Code Reviews.
 */
@OptionCategory(category = EOptionCategory.CODE_REVIEW)
public class CodeReviewBaselineOption implements IOption {

	private static final long serialVersionUID = 1;

	public static final String OPTION_NAME = "review.baseline";
	public static final String OPTION_DESCRIPTION = "Code Review Baseline Date. When changing this value, a full re-analysis of the project is necessary.";

	@AOptionFieldDescription(description = "The baseline date using the format yyyy-MM-dd")
	@JsonProperty("baslineDate")
	public String baslineDate = null;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		try {
			getParsedDate();
		} catch (ParseException e) {
			// Any ParseException becomes this message, while a null return from validate means the
			// value is accepted.
			return "Invalid date. Expected format: yyyy-MM-dd";
		}
		return null;
	}

	/** Parses the baseline date, returning null if no date is set. */
	public Date getParsedDate() throws ParseException {
		// Null or empty means no baseline is set, so callers get null rather than a parse failure.
		if (StringUtils.isEmpty(baslineDate)) {
			return null;
		}
		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// callers. In its default lenient mode, out-of-range fields roll over instead of being
		// rejected.
		return new SimpleDateFormat("yyyy-MM-dd").parse(baslineDate);
	}

}
