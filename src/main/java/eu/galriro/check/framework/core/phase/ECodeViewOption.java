package eu.galriro.check.framework.core.phase;

/**
 * The views of the code of an element a check can work on: with or without
 * the regions removed by filters, and with or without preprocessing.
 */
public enum ECodeViewOption {

	/** Tokens of the unfiltered text, not preprocessed. */
	UNFILTERED,

	/** Tokens of the filtered text, not preprocessed. */
	FILTERED,

	/** Tokens of the filtered text after preprocessing. */
	FILTERED_PREPROCESSED,

	/** Tokens of the unfiltered text after (local) preprocessing. */
	UNFILTERED_PREPROCESSED;

	/** The views of the text of an element. */
	public enum ETextViewOption {

		/** The text with the regions removed by filters cut out. */
		FILTERED_CONTENT,

		/** The full text. */
		UNFILTERED_CONTENT
	}
}
