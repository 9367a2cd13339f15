package org.solmerio.engine.text.identifier;

import java.util.Locale;
import java.util.Set;

/**
 * Lists of stop words: words so frequent in a language that they carry no meaning of their own and
 * are left out when indexing or searching text.
 */
public enum EStopWords {

	/** English stop words. */
	ENGLISH(Set.of("a", "about", "above", "after", "again", "against", "all", "am", "an", "and", "any", "are", "as",
			"at", "be", "because", "been", "before", "being", "below", "between", "both", "but", "by", "can", "could",
			"did", "do", "does", "doing", "down", "during", "each", "few", "for", "from", "further", "had", "has",
			"have", "having", "he", "her", "here", "hers", "herself", "him", "himself", "his", "how", "i", "if", "in",
			"into", "is", "it", "its", "itself", "me", "more", "most", "my", "myself", "no", "nor", "not", "of", "off",
			"on", "once", "only", "or", "other", "our", "ours", "ourselves", "out", "over", "own", "same", "she",
			"should", "so", "some", "such", "than", "that", "the", "their", "theirs", "them", "themselves", "then",
			"there", "these", "they", "this", "those", "through", "to", "too", "under", "until", "up", "very", "was",
			"we", "were", "what", "when", "where", "which", "while", "who", "whom", "why", "will", "with", "would",
			"you", "your", "yours", "yourself", "yourselves"));

	/** The stop words, in lower case. */
	private final Set<String> words;

	/** Constructor. */
	EStopWords(Set<String> words) {
		this.words = words;
	}

	/** Returns whether the given word (in any case) is a stop word of this list. */
	public boolean isStopWord(String word) {
		return words.contains(word.toLowerCase(Locale.ROOT));
	}

	/** Returns whether the given word (in any case) is a stop word of any list. */
	public static boolean isAnyStopWord(String word) {
		for (EStopWords stopWords : values()) {
			if (stopWords.isStopWord(word)) {
				return true;
			}
		}
		return false;
	}
}
