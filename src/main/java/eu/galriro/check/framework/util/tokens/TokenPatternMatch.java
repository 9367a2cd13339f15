package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A match of a {@link TokenPattern}: the matched range and the tokens matched by its groups. */
public class TokenPatternMatch {

	/** The tokens matched in. */
	private final List<IToken> tokens;

	/** The index of the first matched token. */
	private final int startIndex;

	/** The index after the last matched token. */
	private final int endIndex;

	/** The matches of the groups by group index, in match order. */
	private final Map<Integer, List<MatchGroupElement>> groups = new TreeMap<>();

	/** Constructor. */
	public TokenPatternMatch(List<IToken> tokens, int startIndex, int endIndex) {
		this.tokens = tokens;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	/** Records a match of the given group for the token range (end exclusive). */
	/* package */ void addGroupMatch(int group, int start, int end) {
		groups.computeIfAbsent(group, key -> new ArrayList<>())
				.add(new MatchGroupElement(tokens.subList(start, end), start));
	}

	/** Returns the index of the first matched token. */
	public int getStartIndex() {
		return startIndex;
	}

	/** Returns the index after the last matched token. */
	public int getEndIndex() {
		return endIndex;
	}

	/** Returns the matched tokens. */
	public List<IToken> getMatchedTokens() {
		return tokens.subList(startIndex, endIndex);
	}

	/** Returns whether the group matched (at least one token). */
	public boolean hasGroup(int group) {
		return !groupTokens(group).isEmpty();
	}

	/** Returns the matches of the group (empty if it did not match). */
	public List<MatchGroupElement> getMatchGroup(int group) {
		return groups.getOrDefault(group, Collections.emptyList());
	}

	/** Returns all tokens matched by the group. */
	public List<IToken> groupTokens(int group) {
		List<IToken> result = new ArrayList<>();
		for (MatchGroupElement element : getMatchGroup(group)) {
			result.addAll(element.getTokens());
		}
		return result;
	}

	/** Returns the indices (in the matched list) of all tokens matched by the group. */
	public List<Integer> groupIndices(int group) {
		List<Integer> result = new ArrayList<>();
		for (MatchGroupElement element : getMatchGroup(group)) {
			for (int i = 0; i < element.getTokens().size(); i++) {
				result.add(element.getStartIndex() + i);
			}
		}
		return result;
	}

	/** Returns the texts of the group's matches, each joined without separator. */
	public List<String> groupTexts(int group) {
		List<String> result = new ArrayList<>();
		for (MatchGroupElement element : getMatchGroup(group)) {
			result.add(element.concatTokenTexts());
		}
		return result;
	}

	/** Returns the texts of all tokens matched by the group, joined without separator. */
	public String groupString(int group) {
		return String.join("", groupTexts(group));
	}

	@Override
	public String toString() {
		return "Match [" + startIndex + ", " + endIndex + ") groups " + groups.keySet();
	}
}
